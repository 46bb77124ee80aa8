package com.syvirex.dmp.updates.model.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * The answer to a cldtoken request: the common envelope around the image cookie.
 */
public class DMPCloudinaryCookieResponsePayload extends FMSWebserviceCommonResponsePayload {

    /**
     * All fields stay strings; the expiration is not parsed here.
     */
    public static class Response {
        /** The cookie, as name=value. */
        public String cldtoken;
        /** The domain the cookie is set for. */
        public String domain;
        /** ISO-8601 expiry of the cookie. */
        public String expiration;
    }

    public Response response;
}
