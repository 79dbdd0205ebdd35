package com.eldevex.envy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eldevex.envy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod_";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.17";
  public static final String wsBase = "http://api.sample-app.example";
}
