package com.syvirex.dmp.data;

/**
 * The editorial note of a topic, as served by the topic note URL and cached as JSON in the user
 * cache directory.
 */
public class DMPStandardTopicNote {
    private String id;
    /** ISO-8601 timestamp of the note's last update. */
    private String lastUpdate;
    private String text;

    /**
     * No getter reads the id; it is kept with the note's other fields.
     */
    public DMPStandardTopicNote(String id, String lastUpdate, String text) {
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.text = text;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getText() {
        return text;
    }
}
