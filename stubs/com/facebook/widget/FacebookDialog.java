package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for Facebook SDK's message dialog (a sign-in service, not rebuilt here): it hands the
 * message to Facebook's Messenger app, and can be shown only when that app is installed.
 */
public class FacebookDialog {

	private static final String MESSENGER = "com.facebook.orca";

	private final Activity activity;
	private final Intent message;

	private FacebookDialog(Activity activity, Intent message) {
		this.activity = activity;
		this.message = message;
	}

	/**
	 * Only starts ACTION_SEND aimed at Messenger, with the builder's values as extras; the SDK's
	 * present returns a pending call for the result.
	 */
	public void present() {
		activity.startActivity(message);
	}

	public static class MessageDialogBuilder {

		private final Activity activity;
		private final Intent message = new Intent(Intent.ACTION_SEND).setPackage(MESSENGER).setType("text/plain");

		public MessageDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public MessageDialogBuilder setLink(String link) {
			message.putExtra(Intent.EXTRA_TEXT, link);
			return this;
		}

		public MessageDialogBuilder setName(String name) {
			message.putExtra(Intent.EXTRA_SUBJECT, name);
			return this;
		}

		public MessageDialogBuilder setCaption(String caption) {
			message.putExtra("caption", caption);
			return this;
		}

		public MessageDialogBuilder setPicture(String picture) {
			message.putExtra("picture", picture);
			return this;
		}

		public MessageDialogBuilder setDescription(String description) {
			message.putExtra("description", description);
			return this;
		}

		public boolean canPresent() {
			try {
				activity.getPackageManager().getPackageInfo(MESSENGER, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, message);
		}
	}
}
