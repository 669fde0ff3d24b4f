package com.gardevo.hunterbtt;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gardevo.hunterbtt";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.1.49";
  public static final int VERSION_CODE = 7100002;
  public static final boolean DISABLED_DEBUG = false;
}
