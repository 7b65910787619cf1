package com.cyredor.config;

public class AppSetting {
    public static final String DOMAIN = "https://app.example";
    /**
     * APP_URL already carries a query string, so later parameters must join with "&".
     */
    public static final String APP_URL = DOMAIN + "?isApp=1";
}
