package ru.brinetia.ktotam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.brinetia.ktotam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brinetia";
  public static final int VERSION_CODE = 1337;
  public static final String VERSION_NAME = "1.0.8.1337";
  public static final String AUTHORITY = "ru.brinetia.ktotam.provider";
}
