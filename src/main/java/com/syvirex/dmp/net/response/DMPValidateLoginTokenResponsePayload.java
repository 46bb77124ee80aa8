package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * The answer to a validate-login-token request: the common envelope around the account.
 */
public class DMPValidateLoginTokenResponsePayload extends FMSWebserviceCommonResponsePayload {
    /**
     * Gson fills this from the "response" key of the envelope.
     */
    public DMPValidateLoginTokenResponse response;
}
