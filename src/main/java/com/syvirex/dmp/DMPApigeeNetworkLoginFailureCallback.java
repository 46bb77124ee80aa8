package com.syvirex.dmp;

/**
 * Told when a sign-in on the institutional network fails.
 */
public interface DMPApigeeNetworkLoginFailureCallback {
    /**
     * @param showPopup true when the token was refused for lacking the required scopes, false for
     *                  any other failure.
     */
    void run(boolean showPopup);
}
