package com.mideto.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mideto.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleRvparks";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "4.3.9";
  // Fields from product flavor: googleRvparks
  public static final String FLAVOR_type = "rvparks";
  public static final String FLAVOR_store = "google";
}
