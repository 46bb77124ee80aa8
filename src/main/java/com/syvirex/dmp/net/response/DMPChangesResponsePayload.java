package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * The answer to a topic changes request: the common envelope around the changes.
 */
public class DMPChangesResponsePayload extends FMSWebserviceCommonResponsePayload {
    /**
     * Gson fills this from the "response" key of the envelope.
     */
    public DMPChangesResponse response;
}
