/*
 * Wraps a decoded JWT and reads app-specific claims from it on demand. The constructor decodes the
 * string. A null, empty or undecodable token leaves isValidToken false, and the getters then
 * return null, an empty set or the distant-past date without touching the JWT. Most getters read a
 * named sub-claim of the auth-token claim, while the user id comes from the id-token claim; each
 * getter caches its result in a field. getSelectedProfile combines getProfiles, getCurrentProfId
 * and getCurrentProfNum to choose one profile.
 */
package com.syvirex.dmp;

import android.text.TextUtils;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A convenience class that hedges against the specific structure of the JWT.
 */
public class DMPJWT
{

    /**
     * These namespaced claim names each hold a JSON object, and the getters read its fields as
     * sub-claims.
     */
    private static final String kAuthTokenClaimName = "https://dhgateway.com/token";
    private static final String kIdTokenClaimName = "https://dhgateway.com/idtoken";

    private JWT jwt;
    /**
     * Set only after parsing succeeds; otherwise jwt stays null, which is why every getter checks
     * this flag first.
     */
    private boolean isValidToken = false;

    private LinkedHashSet<JsonObject> profiles;
    private String currentProfNum;
    private String currentProfId;
    private LinkedHashSet<String> scopes;

    private String authMethodPrimary;
    private String authMethodSecondary;

    private String userId;

    public DMPJWT(final String encodedJWT)
    {
        if (!TextUtils.isEmpty(encodedJWT))
        {
            try
            {
                // Any Throwable from parsing is logged and swallowed, so a bad token gives an
                // invalid object instead of an exception for the caller.
                this.jwt = new JWT(encodedJWT);
                this.isValidToken = true;
            }
            catch (Throwable throwable)
            {
                FMSLog.e("Failed to decode token", throwable);
            }
        }
    }

    public boolean isValidToken()
    {
        return this.isValidToken;
    }

    public String getAuthMethodPrimary()
    {
        // Only a non-null value is cached, so a missing sub-claim is looked up again on every
        // call.
        if (this.authMethodPrimary == null && this.isValidToken)
        {
            Claim claim = this.jwt.getClaim(kAuthTokenClaimName);
            Claim subClaim = claim.getSubClaim("authMethod");
            if (subClaim != null)
            {
                this.authMethodPrimary = subClaim.asString();
            }
        }

        return this.authMethodPrimary;
    }

    public String getAuthMethodSecondary()
    {
        if (this.authMethodSecondary == null && this.isValidToken)
        {
            Claim claim = this.jwt.getClaim(kAuthTokenClaimName);
            Claim subClaim = claim.getSubClaim("authMethodSecondary");
            if (subClaim != null)
            {
                this.authMethodSecondary = subClaim.asString();
            }
        }

        return this.authMethodSecondary;
    }

    public String getCurrentProfNum()
    {
        if (this.currentProfNum == null && this.isValidToken)
        {
            Claim claim = this.jwt.getClaim(kAuthTokenClaimName);
            Claim subClaim = claim.getSubClaim("currentProfNum");
            if (subClaim != null)
            {
                this.currentProfNum = subClaim.asString();
            }
        }

        return this.currentProfNum;
    }

    public String getCurrentProfId()
    {
        if (this.currentProfId == null && this.isValidToken)
        {
            Claim claim = this.jwt.getClaim(kAuthTokenClaimName);
            Claim subClaim = claim.getSubClaim("currentProfId");
            if (subClaim != null)
            {
                this.currentProfId = subClaim.asString();
            }
        }

        return this.currentProfId;
    }

    public String getUserId()
    {
        if (this.userId == null && this.isValidToken)
        {
            // The user id is the one value read from the id-token claim instead of the auth-token
            // claim.
            Claim claim = this.jwt.getClaim(kIdTokenClaimName);
            Claim subClaim = claim.getSubClaim("syvirex_pua_id");
            if (subClaim != null)
            {
                this.userId = subClaim.asString();
            }
        }

        return this.userId;
    }

    public Set<JsonObject> getProfiles()
    {
        // The set is cached even when empty, so it is built once per object, including for an
        // invalid token.
        if (this.profiles == null)
        {
            this.profiles = new LinkedHashSet<>();

            if (this.isValidToken)
            {
                Claim claim = this.jwt.getClaim(kAuthTokenClaimName);
                Claim subClaim = claim.getSubClaim("profiles");

                if (subClaim != null)
                {
                    JsonObject[] profilesArray = subClaim.asArray(JsonObject.class);
                    for (JsonObject profile : profilesArray)
                    {
                        JsonElement custId = profile.get("custId");
                        JsonElement groupId = profile.get("groupId");
                        JsonElement profileId = profile.get("profileId");
                        JsonElement interfaceId = profile.get("interfaceId");
                        JsonElement profNumber = profile.get("profNumber");

                        // Profiles lacking any of the five fields are dropped, which lets
                        // getSelectedProfile call getAsString on them without null checks. The
                        // LinkedHashSet keeps token order, and Gson JsonObject equality is by
                        // content, so identical profiles collapse into one.
                        if(  custId != null
                          && groupId != null
                          && profileId != null
                          && interfaceId != null
                          && profNumber != null )
                        {
                            this.profiles.add(profile);
                        }
                    }
                }
            }
        }

        return this.profiles;
    }

    public Set<String> getScopes()
    {
        if (this.scopes == null)
        {
            this.scopes = new LinkedHashSet<>();

            if (this.isValidToken)
            {
                Claim scopesClaim = this.jwt.getClaim("scope");
                String scopesAsString = scopesClaim.asString();
                if (scopesAsString != null)
                {
                    // Scopes are lower-cased and split on runs of whitespace. For example, "Read
                    // WRITE read" gives {read, write}, in first-seen order with duplicates merged.
                    // Leading whitespace adds an empty string to the set.
                    String[] scopesFound = scopesAsString.toLowerCase().split("\\s+");
                    this.scopes.addAll(Arrays.asList(scopesFound));
                }
            }
        }

        return this.scopes;
    }

    public Date getExpiresAt()
    {
        if (this.isValidToken)
        {
            return this.jwt.getExpiresAt();
        }
        else
        {
            // An invalid token reports an expiry in the distant past, so any comparison with the
            // current time treats it as already expired.
            return FMSDate.distantPast();
        }
    }

    /**
     * Searches the profiles for the first available match prioritizing matching by profileId, then
     * by profNumber and lastly returning the first profile found in the set or possibly null.
     *
     * @return A profile or possibly null.
     */
    public JsonObject getSelectedProfile()
    {
        String idToMatch = this.getCurrentProfId();
        String numToMatch = this.getCurrentProfNum();

        Set<JsonObject> profiles = this.getProfiles();
        JsonObject firstProfileFound = null;

        for (JsonObject profile : profiles)
        {
            // The id is the three parts joined by dots; for example, custId "C1", groupId "G1" and
            // profileId "P1" give "C1.G1.P1", which must equal currentProfId exactly.
            String currentProfileId = String.format("%s.%s.%s", profile.get("custId").getAsString(),
                    profile.get("groupId").getAsString(),
                    profile.get("profileId").getAsString());
            if (currentProfileId.equals(idToMatch))
            {
                firstProfileFound = profile;
                break;
            }
        }

        // The second pass runs only when no id matched; it compares profNumber as a string.
        if (firstProfileFound == null)
        {
            for (JsonObject profile : profiles)
            {
                String currentProfileProfNumber = profile.get("profNumber").getAsString();
                if (currentProfileProfNumber.equals(numToMatch))
                {
                    firstProfileFound = profile;
                    break;
                }
            }
        }

        if (firstProfileFound == null)
        {
            // The last fallback is the first profile in token order; with no profiles, the method
            // returns null.
            Iterator<JsonObject> iterator = profiles.iterator();
            if (iterator.hasNext())
            {
                firstProfileFound = iterator.next();
            }
        }

        return firstProfileFound;
    }

}
