package com.lannenex.mati_kyc_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.lannenex.mati_kyc_sdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.lannenex.mati_kyc_sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 248;
  public static final String VERSION_NAME = "2.4.8";
  public static final int API_VERSION = 1;
  public static final String BASE_URL = "https://api.verification.example/";
}
