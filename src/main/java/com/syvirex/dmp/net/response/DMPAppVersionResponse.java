package com.syvirex.dmp.net.response;

/**
 * The latest app version code published for the platform.
 */
public class DMPAppVersionResponse {
    /**
     * The name matches the JSON key, so Gson fills it by name.
     */
    public int latest_version;
}
