package com.syvirex.dmp.net.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request of an update check: the customer ids of the account's profiles.
 */
public class DMPUpdateRequest {
    /**
     * Sent under the JSON key "custids".
     */
    @SerializedName("custids")
    public String[] custIds;

    public DMPUpdateRequest(String[] custIds) {
        this.custIds = custIds;
    }
}
