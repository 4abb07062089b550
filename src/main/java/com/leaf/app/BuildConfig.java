package com.leaf.app;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.leaf.ewcommunity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "LeafAppSDKSampleEstateCommunity";
        public static final String FLAVOR_sdk = "LeafAppSDK";
        public static final String FLAVOR_developer = "SampleEstateCommunity";
  public static final int VERSION_CODE = 243;
  public static final String VERSION_NAME = "1.1.210";
}
