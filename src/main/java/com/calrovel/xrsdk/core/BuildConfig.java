package com.calrovel.xrsdk.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.calrovel.xrsdk.core";
  public static final String LIBRARY_PACKAGE_NAME = "com.calrovel.xrsdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v8a";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  // Fields from product flavor: v8a
}
