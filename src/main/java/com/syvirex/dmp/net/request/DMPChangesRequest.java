package com.syvirex.dmp.net.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request of the recent topic changes of one content.
 */
public class DMPChangesRequest {
    /**
     * Sent under the JSON key "contentid".
     */
    @SerializedName("contentid")
    public String contentId;

    public DMPChangesRequest(String contentId) {
        this.contentId = contentId;
    }
}
