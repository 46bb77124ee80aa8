package com.syvirex.dmp.net.response;

/**
 * The account a sign-in token was exchanged for. Gson maps the fields by name.
 */
public class DMPValidateLoginTokenResponse {
    /** ISO-8601 end of the access. */
    public String authen_expires_on;
    /** Days before the end at which to warn, as a decimal string. */
    public String alert_days;
    /**
     * These snake_case names must match the JSON keys exactly.
     */
    public String account_id;
    public String access_token;
}
