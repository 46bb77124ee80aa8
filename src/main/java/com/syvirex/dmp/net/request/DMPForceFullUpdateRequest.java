package com.syvirex.dmp.net.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request of an update check that must be answered with a full database, whatever is installed.
 */
public class DMPForceFullUpdateRequest extends DMPUpdateRequest {
    /**
     * Always true. It is sent alongside the parent's "custids".
     */
    @SerializedName("force-full")
    public boolean forceFull = true;

    public DMPForceFullUpdateRequest(String[] custIds) {
        super(custIds);
    }
}
