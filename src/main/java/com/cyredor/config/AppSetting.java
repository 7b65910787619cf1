package com.cyredor.config;

public class AppSetting {
    /**
     * The server's address; the system property app.domain points it elsewhere, such as a server
     * on this machine.
     */
    public static final String DOMAIN = System.getProperty("app.domain", "https://app.example");
    /**
     * APP_URL already carries a query string, so later parameters must join with "&".
     */
    public static final String APP_URL = DOMAIN + "?isApp=1";
}
