package cy.brirovex.gloriajeanscoffeesnc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cy.brirovex.gloriajeanscoffeesnc";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6";
  public static final int VERSION_CODE = 6;
}
