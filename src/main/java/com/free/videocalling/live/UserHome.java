package com.free.videocalling.live;

/**
 * The friend picker screen that MainActivity opens.
 */
public class UserHome extends PickFriendsActivity {
}
