package ma.dawud.connect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ma.dawud.connect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";
  public static final String API_PREFIX = "/api/connect";
  public static final String APP_VERSION = "0.1.2";
  public static final boolean CONNECTION_ENABLED = true;
  public static final String GATEWAY_HOSTS = "gateway.example";
  public static final String UPDATE_MODE = "apk";
  public static final String UPDATE_URL = "https://gateway.example/connect/android/version.json";
  public static final String WS_PATH = "/connect/ws";
}
