package de.cynotix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.cynotix.eoninst.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eon";
  public static final int VERSION_CODE = 314;
  public static final String VERSION_NAME = "1.0.16";
}
