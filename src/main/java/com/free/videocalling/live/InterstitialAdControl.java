/*
 * Holds one shared static counter, starting at zero, with no logic of its own.
 */
package com.free.videocalling.live;

public class InterstitialAdControl {
	public static int count=0;
}
