package com.bridazo.kiosklite;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bridazo.kiosklite";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.2";
    public static final String API_BASE_URL = System.getProperty("kiosk.api", "https://api.kiosk.example");
}
