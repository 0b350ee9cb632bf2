package ua.com.brivemex.md2genemulator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.retro.games.emulator.nostalgia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mdSega_mod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  // Field from product flavor: md
  public static final String FLAVOR_platforms = "md";
  // Field from product flavor: sega_mod
  public static final String FLAVOR_variants = "sega_mod";
}
