package com.syvirex.dmp.data.fragments.search;

/**
 * Counters and running averages (in seconds) of one offline full-text search, logged and sent as
 * telemetry when the search ends.
 */
public class DMPPerformanceMetrics {
    public String searchPhrase;
    /** Documents fetched and searched. */
    public Integer documentCount = 0;
    /** Documents whose body had to be uncompressed. */
    public Integer uncompressDocumentCount = 0;
    /**
     * Each average is the mean per document, in seconds.
     */
    public double averageAmountForFetch;
    public double averageAmountForUncompress;
    public double averageAmountForSearch;
    /** Time taken to find the matching documents. */
    public double documentsFetchTime;
}
