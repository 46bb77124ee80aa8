package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * The answer to an update check: the common envelope around the update package.
 */
public class DMPUpdatesResponsePayload extends FMSWebserviceCommonResponsePayload {
    /**
     * Gson fills this from the "response" key of the envelope.
     */
    public DMPUpdatesResponse response;
}
