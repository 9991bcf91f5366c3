package org.evnebex.p2ptalk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.evnebex.p2ptalk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 800;
  public static final String VERSION_NAME = "f7417c6";
  public static final String PROD_URL = "https://p2ptalk.example/";
  public static final boolean HAS_FCM_CONFIG = false;
}
