/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.free.videocalling.live;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.free.videocalling.live.permission.C2D_MESSAGE";
    }
}
