package com.melnevan.tianshui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.melnevan.tianshui";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "m360";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "1.2";
}
