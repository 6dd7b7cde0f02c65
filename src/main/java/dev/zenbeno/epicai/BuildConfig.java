package dev.zenbeno.epicai;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.zenbeno.epicai";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 418840;
  public static final String VERSION_NAME = "1.0.38";
}
