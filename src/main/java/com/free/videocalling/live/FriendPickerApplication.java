/*
 * Holds one process-wide collection of picked friends. PickFriendsActivity clears it on start and
 * sets it on a tap, so a reader gets null when nothing was picked.
 */
package com.free.videocalling.live;

import android.app.Application;

import com.facebook.model.GraphUser;

import java.util.Collection;

/**
 * The app's Application: keeps the friends picked on UserHome for MainActivity to read back.
 */
public class FriendPickerApplication extends Application {

	private Collection<GraphUser> selectedUsers;

	public Collection<GraphUser> getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectedUsers(Collection<GraphUser> selectedUsers) {
		this.selectedUsers = selectedUsers;
	}
}
