package com.valdavan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.valdavan";
  public static final String BUILD_TYPE = "debug";
  public static final String SDK_VERSION = "0.1";
}
