package com.syvirex.dmp;

import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * Told the outcome of a validate-login-token request, on the thread that sent it.
 */
public interface DMPValidateLoginTokenResponseListener {
    /**
     * Called with the account the token was exchanged for.
     */
    void validateLoginTokenWasSuccessful(DMPValidateLoginTokenRequest request, DMPValidateLoginTokenResponse response);

    /**
     * Called with the common envelope, which carries the service's error.
     */
    void validateLoginTokenDidFail(DMPValidateLoginTokenRequest request, FMSWebserviceCommonResponsePayload payload);
}
