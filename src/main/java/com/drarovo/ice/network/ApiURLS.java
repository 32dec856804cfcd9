/*
 * Holds the base URLs and the relative endpoint paths that ApiService annotations append to them.
 */
package com.drarovo.ice.network;

public class ApiURLS {

    public static final String URL_INDICATOR = "t";

    /**
     * The system property ice.api.url points both hosts at another server, e.g. the stand-in in stubs/backend.
     */
    public static final String BASE_URL2 = System.getProperty("ice.api.url", "https://api.sample-host.example/");

    /**
     * Reads the same property and default as BASE_URL2, so RequestHelper's two Retrofit instances
     * resolve to one host.
     */
    public static final String BASE_URL = System.getProperty("ice.api.url", "https://api.sample-host.example/");

    public static final String LOGIN =  "login/";

    public static final String WE_CHAT_LOGIN = "login/";

    public static final String SYNC_VERIFY = "sync/verify_member/";

    public static final String SYNC_DEVICE = "sync/devices/";

    public static final String WE_CHAT_SYNC_PINCODE = "sync/pincode";


    public static final String WE_CHAT_SYNC_DEVICE = "sync/devices/weixin/";

    public static final String ALERTS = "alerts/";

    public static final String BADGES = "account/badges";

    public static final String TOKEN = "account/";

    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's path, which must
     * end in a slash.
     */
    public static final String ACCOUNT = "api/1.0/account/";
}
