package com.example;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.aistudio.ls9web.pknmda";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
  public static final String GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";
  public static final String NODE_ENV = "production";
  public static final String SITE_URL = "http://127.0.0.1:8000/";
  public static final String UPDATE_URL = "http://127.0.0.1:8000/update.json";
}
