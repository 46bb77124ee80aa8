/*
 * Stand-in for com.auth0.android.jwt.Claim (com.auth0.android:jwtdecode), with the
 * getSubClaim(String) that no served version has: one claim of a decoded token, over its JSON
 * value.
 */
package com.auth0.android.jwt;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Array;

public class Claim {
    private final JsonElement value;

    Claim(JsonElement value) {
        this.value = value;
    }

    /**
     * @return the value as a String, or null when it is missing or not a single value.
     */
    public String asString() {
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        return value.getAsString();
    }

    /**
     * @return the elements of an array value converted to tClazz; empty when the value is missing
     * or not an array.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] asArray(Class<T> tClazz) {
        if (value == null || !value.isJsonArray()) {
            return (T[]) Array.newInstance(tClazz, 0);
        }
        JsonArray array = value.getAsJsonArray();
        T[] result = (T[]) Array.newInstance(tClazz, array.size());
        Gson gson = new Gson();
        for (int i = 0; i < array.size(); i++) {
            // A bad element throws Gson's exception here, while the library throws
            // DecodeException.
            result[i] = gson.fromJson(array.get(i), tClazz);
        }
        return result;
    }

    /**
     * @return the member of that name of an object value, or null when the value is not an object
     * or has no such member.
     */
    public Claim getSubClaim(String name) {
        if (value == null || !value.isJsonObject()) {
            return null;
        }
        JsonElement member = value.getAsJsonObject().get(name);
        return member != null ? new Claim(member) : null;
    }
}
