/*
 * Stand-in for com.auth0.android.jwt.JWT (com.auth0.android:jwtdecode): no served version has
 * Claim.getSubClaim(String), which the app calls. It decodes a token the same way: three
 * dot-separated base64url parts (the signature may be empty), the payload a JSON object. Like the
 * library, it only decodes and does not verify the signature.
 */
package com.auth0.android.jwt;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class JWT {
    private final JsonObject payload;

    /**
     * @throws IllegalArgumentException when the token is not three parts or its header or payload
     * is not base64url-encoded JSON.
     */
    public JWT(String token) {
        String[] parts = token.split("\\.", -1);
        // Bad tokens throw IllegalArgumentException here, while the library throws its
        // DecodeException.
        if (parts.length != 3) {
            throw new IllegalArgumentException("The token was expected to have 3 parts, but got " + parts.length + ".");
        }
        try {
            decodeObject(parts[0]);
            payload = decodeObject(parts[1]);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The token's header or payload could not be decoded.", e);
        }
    }

    private static JsonObject decodeObject(String part) {
        byte[] bytes = Base64.decode(part, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * @return the claim of that name; a missing claim gives a Claim whose values are null or empty.
     */
    public Claim getClaim(String name) {
        return new Claim(payload.get(name));
    }

    /**
     * @return the "exp" claim (seconds since the epoch) as a Date, or null when the token has none.
     */
    public Date getExpiresAt() {
        JsonElement exp = payload.get("exp");
        if (exp == null || !exp.isJsonPrimitive()) {
            return null;
        }
        return new Date(exp.getAsLong() * 1000L);
    }
}
