package com.calranor.webview;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.calranor.webview";

}
