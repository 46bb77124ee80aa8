package com.syvirex.dmp;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's sign-in settings, read from resources: which authentication styles the login screen
 * offers, and the web sign-in (Auth0) client.
 */
public class DMPConfig {
    /** Sign-in by access link. */
    public static final int AUTHENTICATION_STYLE_ACCESS_LINK = 0;
    /** Web sign-in (Auth0 tab). */
    public static final int AUTHENTICATION_STYLE_AUTH0 = 1;
    /** Sign-in on the institutional network (Apigee tab). */
    public static final int AUTHENTICATION_STYLE_NETWORK = 2;

    /**
     * Fields are filled from string resources when the configuration is first built.
     */
    public static class Auth0 {
        public String clientId;
        public String domain;
        public String scope;
        public String audience;
        /** Scopes an access token must hold to be accepted. */
        public String[] requiredScopes;
    }

    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static DMPConfig instance;

    private final List<Integer> authenticationStyles = new ArrayList<>();
    private final Auth0 auth0 = new Auth0();

    /**
     * Reads the resources once, so DMPApplication must already exist before the first getInstance
     * call.
     */
    private DMPConfig() {
        Resources resources = DMPApplication.getInstance().getResources();

        // Styles keep the order of the resource array; the login screen offers them in that order.
        for (int style : resources.getIntArray(R.array.dmp_authentication_styles)) {
            authenticationStyles.add(style);
        }

        auth0.clientId = resources.getString(R.string.dmp_auth0_client_id);
        auth0.domain = resources.getString(R.string.dmp_auth0_domain);
        auth0.scope = resources.getString(R.string.dmp_auth0_scope);
        auth0.audience = resources.getString(R.string.dmp_auth0_audience);
        // An empty resource array leaves no scope to demand of a token.
        auth0.requiredScopes = resources.getStringArray(R.array.dmp_auth0_required_scopes);
    }

    public static synchronized DMPConfig getInstance() {
        if (instance == null) {
            instance = new DMPConfig();
        }
        return instance;
    }

    /**
     * @return the styles the login screen offers, in the order they are configured.
     */
    public Collection<Integer> getAuthenticationStyles() {
        return authenticationStyles;
    }

    public Auth0 getAuth0() {
        return auth0;
    }

    /**
     * Gives the name a style is known by in logs and requests. The network style maps to "ip", and
     * any value outside the three constants maps to "unknown".
     */
    public static String authenticationStyleToString(int style) {
        switch (style) {
            case AUTHENTICATION_STYLE_ACCESS_LINK:
                return "access-link";
            case AUTHENTICATION_STYLE_AUTH0:
                return "auth0";
            case AUTHENTICATION_STYLE_NETWORK:
                return "ip";
            default:
                return "unknown";
        }
    }
}
