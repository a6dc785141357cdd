package com.solraren.android.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.solraren.android.core";
  public static final String BUILD_TYPE = "release";
  public static final String PROJECT_CONFIG_URL = "https://mobile-production.config.example/android/config/v2/";
  public static final String SESSION_REPLAY_QUICK_LINK = "https://app.dashboard.example";
  public static final int VERSION_CODE = 1043802;
  public static final String VERSION_NAME = "4.38.2";
  public static final String COMMIT_HASH = "a01bf8e";
  public static final String BRANCH_NAME = "HEAD";
}
