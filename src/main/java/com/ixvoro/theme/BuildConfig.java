package com.ixvoro.theme;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvoro.blue.texture";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "BlueTexture";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
