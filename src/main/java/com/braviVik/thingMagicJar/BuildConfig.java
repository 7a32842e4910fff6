package com.braviVik.thingMagicJar;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
