package com.syvirex.dmp.net.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to exchange a sign-in token (from an access link or a managed device) for an account.
 */
public class DMPValidateLoginTokenRequest {
    public String token;
    /** "access-link" or "enterprise". */
    public String type;
    /**
     * Sent under the JSON key "device-id"; the token and type keep their field names.
     */
    @SerializedName("device-id")
    public String deviceId;

    public DMPValidateLoginTokenRequest(String token, String type, String deviceId) {
        this.token = token;
        this.type = type;
        this.deviceId = deviceId;
    }
}
