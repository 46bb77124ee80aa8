/*
 * Search result model in a second format. It carries a call status, search info with timing and
 * total hits, and an array of record sets. Each record set holds a next offset, a size and
 * records. Each record has a score, an id and content with a type, title, description and
 * sections; a section has a header, a path and an anchor.
 */
package com.syvirex.dmp.search;

public class DMPMedsApiSearchResponse extends DMPBaseMedsApiSearchResponse {

    /**
     * Record and RecordSet are inner (non-static) classes, so every instance of them is tied to an
     * enclosing response object.
     */
    public class Record {
        public float rrScore;
        public String id;
        public Content content;
    }

    public static class Metadata {
        public String key;
        public String value;
    }

    public static class CallStatus {
        public int status;
        public String message;
    }

    public static class SearchInfo {
        public String presentedAs;
        public String resultSetId;
        public int searchTimeInMs;
        public int totalHits;
    }

    public static class Section {
        public String header;
        public String[] path;
        public String anchor;
    }

    public static class Content {
        public String type;
        public String title;
        public String description;
        public Section[] sections;
    }

    public class RecordSet {
        public int nextOffset;
        public int size;
        public Record records[];
    }

    public static class ToC {
        public String reference;
        public String title;
    }

    public CallStatus callStatus;
    public SearchInfo searchInfo;
    public RecordSet[] recordSets;
}
