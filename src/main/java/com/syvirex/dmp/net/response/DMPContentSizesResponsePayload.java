package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * The answer to a content sizes request: the common envelope around the sizes.
 */
public class DMPContentSizesResponsePayload extends FMSWebserviceCommonResponsePayload {
    /**
     * Gson fills this from the "response" key of the envelope.
     */
    public DMPContentSizesResponse response;
}
