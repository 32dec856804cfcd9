/*
 * Holds two website address constants, both set to one host.
 */
package com.drarovo.ice.network;

public class SiteURL {
    public static final String HOME_URL = "https://www.sample-host.example/";
    public static final String BASE_URL = "https://www.sample-host.example/";
}
