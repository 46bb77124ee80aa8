package com.syvirex.dmp.data;

import org.json.JSONObject;

/**
 * Holds data for a custom document.
 */
public class DMPCustomDocument {
    /**
     * @param syvirexId SYVIREX Document Id
     * @param title Document title
     * @param url URL
     */
    public DMPCustomDocument(String syvirexId, String title, String url, String lastUpdate) {
        // Fields are stored as given; equals and hashCode dereference syvirexId, so a null syvirexId
        // makes them throw.
        this.syvirexId = syvirexId;
        this.title = title;
        this.url = url;
        this.lastUpdate = lastUpdate;
    }

    private final String syvirexId;
    private final String title;
    private final String url;
    private final String lastUpdate;

    /**
     * @return The SYVIREX Document Id.
     */
    public String getSyvirexId() {
        return syvirexId;
    }

    /**
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return The URL.
     */
    public String getUrl() {
        return url;
    }

    public String getLastUpdate() { return lastUpdate; }

    /**
     * Create a representation of this document for storage.
     *
     * @return JSONObject containing the properties need to store this document.
     */
    public JSONObject toJSON() {
        // Returns null if building the JSON fails, so callers must handle a null result.
        try {
            JSONObject json = new JSONObject();
            json.put("syvirexId", syvirexId);
            json.put("title", title);
            json.put("url", url);
            json.put("lastUpdate", lastUpdate);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param other Other object
     * @return True if they are equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DMPCustomDocument && this.syvirexId.equals(((DMPCustomDocument) other).syvirexId);
    }

    /**
     * @return A hash code that agrees with equals.
     */
    @Override
    public int hashCode() {
        return syvirexId.hashCode();
    }
}
