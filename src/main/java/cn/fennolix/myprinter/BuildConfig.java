package cn.fennolix.myprinter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.fennolix.myprinter";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.0.1";

  public static final String OAK = "YOUR_OAK_HERE";

  public static final String UTSVersion = "31424541373733";
}
