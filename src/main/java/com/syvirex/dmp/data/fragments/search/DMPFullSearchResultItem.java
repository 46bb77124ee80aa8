/*
 * Holds the combined result of one full search: the meds API responses and their states for text
 * and image searches, the article, image and calc document lists, an optional match placard
 * document, and the search term in both original and translated form. Callers fill the public
 * fields and setters directly. hasMoreResults reads the text-search responses to decide whether
 * more records remain to be fetched.
 */
package com.syvirex.dmp.data.fragments.search;

import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.search.DHAMedsApiSearchResponse;
import com.syvirex.dmp.search.DMPBaseMedsApiSearchResponse;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DMPFullSearchResultItem {
    public ArrayList<DMPBaseMedsApiSearchResponse> medsApiSearchResponses;
    public DMPBaseMedsApiSearchResponse medsApiState;

    public ArrayList<DMPBaseMedsApiSearchResponse> medsApiImageSearchResponses;
    public DMPBaseMedsApiSearchResponse medsApiImageState;

    /**
     * Section titles keyed by integer; LinkedHashMap keeps them in insertion order.
     */
    public LinkedHashMap<Integer, String> searchTableSections;

    private DMPDocument matchPlacardDocument;
    private List<DMPArticleDocument> articleItems = new ArrayList<DMPArticleDocument>();
    private ArrayList<DMPDocument> imageItems = new ArrayList<DMPDocument>();

    private ArrayList<DMPDocument> calcItems = new ArrayList<DMPDocument>();

    /**
     * Created once and never replaced. Callers fill it in place through the reference returned by
     * getAllItems.
     */
    private final ArrayList<DMPDocument> allItems = new ArrayList<DMPDocument>();
    private String searchTerm;
    private String translatedSearchTerm;

    public List<DMPArticleDocument> getArticleItems() {
        return articleItems;
    }

    public void setArticleItems(List<DMPArticleDocument> articleItems) {
        this.articleItems = articleItems;
    }

    public void setMatchPlacard(DMPDocument d) {
        matchPlacardDocument = d;
    }

    public ArrayList<DMPDocument> getImageItems() {
        return imageItems;
    }

    public void setImageItems(ArrayList<DMPDocument> imageItems) {
        this.imageItems = imageItems;
    }

    public ArrayList<DMPDocument> getCalcItems() {
        return calcItems;
    }

    public void setCalcItems(ArrayList<DMPDocument> calcItems) {
        this.calcItems = calcItems;
    }

    public ArrayList<DMPDocument> getAllItems() {
        return allItems;
    }

    public DMPDocument getMatchPlacardDoc() {
        return matchPlacardDocument;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getTranslatedSearchTerm() {
        return translatedSearchTerm;
    }

    public void setTranslatedSearchTerm(String translatedSearchTerm) {
        this.translatedSearchTerm = translatedSearchTerm;
    }

    /**
     * Adds up the records received across all text-search responses and compares the sum with the
     * total reported by the responses. DMPMedsApiSearchResponse contributes the sizes of its
     * record sets, and DHAMedsApiSearchResponse contributes its item count; other types are
     * skipped. Example: two meds pages, the first reporting totalHits 50 with record sets of 10
     * and 10, and the second with 20, give 40 < 50, so the result is true. A null list returns
     * false, and so does an empty one, because 0 < 0 is false.
     */
    public boolean hasMoreResults() {
        boolean result = false;

        if (medsApiSearchResponses != null) {

            int totalInfoRecords = 0;
            int currentRecordSize = 0;

            for(int searchResponseIndex = 0; searchResponseIndex < medsApiSearchResponses.size(); searchResponseIndex++) {
                DMPBaseMedsApiSearchResponse searchResponseObj = medsApiSearchResponses.get(searchResponseIndex);
                if (searchResponseObj instanceof DMPMedsApiSearchResponse) {
                    DMPMedsApiSearchResponse medsApiSearchResponse = (DMPMedsApiSearchResponse)searchResponseObj;

                    // The total comes from the first response whose value is nonzero; totals from
                    // later responses are ignored.
                    if (totalInfoRecords == 0) {
                        totalInfoRecords = medsApiSearchResponse.searchInfo.totalHits;
                    }

                    for (int setIndex = 0; setIndex < medsApiSearchResponse.recordSets.length; setIndex++) {
                        currentRecordSize += medsApiSearchResponse.recordSets[setIndex].size;
                    }
                } else if (searchResponseObj instanceof DHAMedsApiSearchResponse) {
                    DHAMedsApiSearchResponse dhaMedsApiSearchResponse = (DHAMedsApiSearchResponse)searchResponseObj;

                    if (totalInfoRecords == 0) {
                        totalInfoRecords = dhaMedsApiSearchResponse.metadata.totalItems;
                    }

                    currentRecordSize += dhaMedsApiSearchResponse.items.length;
                }
            }

            result = currentRecordSize < totalInfoRecords;
        }

        return result;
    }
}
