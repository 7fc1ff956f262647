package com.taltabex.tuner.pro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
