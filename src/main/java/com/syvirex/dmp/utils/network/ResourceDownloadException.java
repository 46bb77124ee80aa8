package com.syvirex.dmp.utils.network;

import java.io.IOException;

/**
 * A file download was answered with an HTTP status other than 200.
 */
public class ResourceDownloadException extends IOException {
    /** The HTTP status code of the answer. */
    public final int responseCode;

    public ResourceDownloadException(int responseCode) {
        // For example, 404 gives "Resource download failed with HTTP status 404". Being an
        // IOException, it is also taken by any catch of IOException.
        super("Resource download failed with HTTP status " + responseCode);
        this.responseCode = responseCode;
    }
}
