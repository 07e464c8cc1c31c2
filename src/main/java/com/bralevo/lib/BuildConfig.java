package com.bralevo.lib;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
