/*
 * Search request body: filter values keyed by name, a sort key (the kSort constants hold sort
 * values), query text, fields to return and aggregations to compute.
 */
package com.syvirex.dmp.search;

import java.util.Map;

public class DHAMedsApiSearchRequest {
    public static final String kSortTitle = "title";
    public static final String kSortRelevancy = "relevancy";
    public static final String kSortCategoryPath = "categoryPath";

    public Map<String, String[]> filters;
    public String sort;
    public String query;
    public String fields[];
    public String[] aggregations;
}
