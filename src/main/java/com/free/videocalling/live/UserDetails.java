/*
 * Static fields that share the signed-in user id and current callee id.
 */
package com.free.videocalling.live;

public class UserDetails{
	public static String userId;
	public static String friendId;
}
