package com.melbevio.uhf.c5000.thingmagic.thingMagicJar;

public final class BuildConfig {
  
  public static final boolean DEBUG = true;
}
