package com.bramerex.checkbook.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bramerex.checkbook.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.52";
  public static final int VERSION_CODE = 162;
}
