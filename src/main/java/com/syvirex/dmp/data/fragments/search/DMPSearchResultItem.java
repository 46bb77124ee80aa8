/*
 * Carries one quick search's result: the search term, an online flag fixed at construction, the
 * response time, suggestions, and lists of document titles, slugs and IDs. The IDs and titles are
 * replaced together by one synchronized setter and read through synchronized getters on the same
 * lock.
 */
package com.syvirex.dmp.data.fragments.search;

import com.syvirex.dmp.data.DMPDocumentId;

import java.util.ArrayList;

public class DMPSearchResultItem{

    private long responseTime;
    private ArrayList<String> suggested;
    private ArrayList<String> documentTitles;
    private ArrayList<String> documentSlugs;
    private ArrayList<DMPDocumentId> documentIDs;
    /**
     * Set only in the constructor, so the flag cannot change for the life of the result.
     */
    private final boolean online;

    private String searchTerm;

    public ArrayList<String> getDocumentSlugs() {
        return documentSlugs;
    }

    public void setDocumentSlugs(ArrayList<String> documentSlugs) {
        this.documentSlugs = documentSlugs;
    }

    public  DMPSearchResultItem(String search, boolean isOnline){
        this.searchTerm = search;
        online = isOnline;
    }

    public boolean isOnline(){
        return online;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public ArrayList<String> getSuggested() {
        return suggested;
    }

    public void setSuggested(ArrayList<String> suggested) {
        this.suggested = suggested;
    }

    public synchronized ArrayList<String> getDocumentTitles() {
        return documentTitles;
    }

    /**
     * Replaces both lists in one locked step, so a synchronized reader never sees the new IDs
     * alongside the old titles.
     */
    public synchronized void setDocumentIdsAndTitles(ArrayList<DMPDocumentId> ids, ArrayList<String> titles) {
        this.documentIDs = ids;
        this.documentTitles = titles;
    }

    public synchronized ArrayList<DMPDocumentId> getDocumentIDs() {
        return documentIDs;
    }

    public String getSearchTerm() {
        return this.searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
}
