package com.free.videocalling.live;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
