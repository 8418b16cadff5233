package com.peldavia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.documentnavigator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "documentNavigator";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.5.5";
  public static final String APP_NAME = "Document Navigator";
  public static final String TAG = "DocumentNavigatorMobile";
}
