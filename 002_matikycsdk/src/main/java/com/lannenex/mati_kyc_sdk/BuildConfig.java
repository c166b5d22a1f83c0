package com.lannenex.mati_kyc_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lannenex.mati_kyc_sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int API_VERSION = 1;
  public static final String BASE_URL = "https://api.vendor.example/";
  public static final String MEDIA_URL = "https://media.vendor.example/";
  public static final String SOCKET_URL = "wss://api.vendor.example";
  public static final String VERSION_NAME = "3.0.3";
}
