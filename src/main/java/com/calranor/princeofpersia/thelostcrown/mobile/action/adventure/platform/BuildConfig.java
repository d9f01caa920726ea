package com.calranor.princeofpersia.thelostcrown.mobile.action.adventure.platform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calranor.princeofpersia.thelostcrown.mobile.action.adventure.platform";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.1.9";
}
