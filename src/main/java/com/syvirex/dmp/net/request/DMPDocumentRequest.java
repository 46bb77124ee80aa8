package com.syvirex.dmp.net.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request of an article body that the installed database holds empty, by its packed id.
 */
public class DMPDocumentRequest {
    /**
     * Sent under the JSON key "document-id".
     */
    @SerializedName("document-id")
    public int documentId;

    public DMPDocumentRequest(int documentId) {
        this.documentId = documentId;
    }
}
