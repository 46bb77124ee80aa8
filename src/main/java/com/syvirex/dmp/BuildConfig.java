package com.syvirex.dmp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String FLAVOR = "dhaLive";
  public static final int VERSION_CODE = 96;
  public static final String VERSION_NAME = "4.1";
  public static final String BUILD_TIME = "2023-04-10T19:33Z";
  public static final String BUILD_SERVER = "production";
  public static final String GIT_SHA = "2d224233";
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.syvirex.dha";
  public static final String AUTH0_DOMAIN = "login.auth.example";
  public static final boolean SHOW_BARS_ON_SCROLL = false;
  public static final String FLAVOR_client = "dha";
  public static final String FLAVOR_syvirex = "live";
  public static final String WS_MODE = "live";
}
