package com.zalnolin.fmslib.net.webservice;

/**
 * The envelope of every web service request: the environment the request is made in, and the
 * request itself. Sent as JSON, with each part serialized from its own class.
 */
public class FMSWebserviceCommonRequestPayload {
    /**
     * Null for none; Gson's default then leaves the key out.
     */
    public Object environment;
    public Object request;

    public FMSWebserviceCommonRequestPayload(Object environment) {
        this.environment = environment;
    }
}
