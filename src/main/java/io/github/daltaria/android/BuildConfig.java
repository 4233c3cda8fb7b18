package io.github.daltaria.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.daltaria.android";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.12.2";
    public static final int VERSION_CODE = 34;
    public static final boolean PRELOADED_GAME = false;
    public static final String PRELOADED_GAME_VERSION = "0.12.2";
}
