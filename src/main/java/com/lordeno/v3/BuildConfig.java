package com.lordeno.v3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordeno.player";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "v2.0.4";
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final String API_BASE_URL = "https://backend.example/v3/api/";
  public static final int API_CONNECT_TIMEOUT_SECONDS = 30;
  public static final int API_READ_TIMEOUT_SECONDS = 30;
}
