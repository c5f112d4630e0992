package fr.telsatro.wmpo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.example.wmpo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.0";
  public static final int VERSION_CODE = 29857323;
  public static final String UPDATE_BASE_URL = "https://updates.example";
  public static final int UPDATE_CHECK_INTERVAL_HOURS = 6;
  public static final String SOURCE_COMMIT = "dev";
}
