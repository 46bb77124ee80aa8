/*
 * Search result model. It holds items, each with a title, id, description, links and a pubType id,
 * plus a metadata block. The metadata echoes the request and carries links, per-field aggregation
 * counts, a page token and paging counters: total items, total pages, current page and page size.
 */
package com.syvirex.dmp.search;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DHAMedsApiSearchResponse extends DMPBaseMedsApiSearchResponse {

    public static class Link {
        public String href, method, rel;
    }

    public static class Item {
        public String title;
        public String id;
        public String description;
        public Link links[];
        public PubType pubType;
    }

    public static class PubType {
        public String id;
    }

    public static class Aggregation {
        public String field;
        /**
         * Maps each value of the aggregated field to its count.
         */
        public Map<String, Integer> counts;
    }

    public static class Metadata {
        public DHAMedsApiSearchRequest request;
        public Link links[];
        public Aggregation aggregations[];
        public String pageToken;
        public int totalItems;
        public int totalPages;
        public int page;
        public int pageSize;
    }

    /**
     * The JSON key carries a leading underscore, so it is mapped explicitly to this field.
     */
    @SerializedName("_metadata")
    public Metadata metadata;

    public Item[] items;
}
