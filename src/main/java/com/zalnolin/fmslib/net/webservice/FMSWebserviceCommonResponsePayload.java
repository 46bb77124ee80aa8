package com.zalnolin.fmslib.net.webservice;

/**
 * The envelope of every web service response: whether the request succeeded and, when it did
 * not, the error.
 */
public class FMSWebserviceCommonResponsePayload {
    /**
     * False unless the JSON says otherwise, so a missing "success" reads as failure.
     */
    public boolean success;
    public Error error;

    public static class Error {
        public String type;
        public String description;
        public String details;
    }
}
