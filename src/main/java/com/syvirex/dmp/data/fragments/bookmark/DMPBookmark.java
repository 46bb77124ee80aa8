/*
 * Holds one bookmarked document: its content id, syvirexId, title, date, and a packed document id
 * derived from the two ids when it is constructed. Equality compares only the packed id, and that
 * is what the bookmark lists rely on for contains and remove.
 */
package com.syvirex.dmp.data.fragments.bookmark;

import com.syvirex.dmp.data.DMPDocumentId;

import java.util.Date;

public class DMPBookmark {

    /**
     * Final, and the sole key for equality: two bookmarks with different titles or dates but the
     * same packed id are equal.
     */
    private final int mDocumentId;
    private String contentId;
    private String syvirexId;
    private String mTitle;
    private Date mDate;

    public DMPBookmark(DMPDocumentId documentId, String title, Date date) {
        this.contentId = documentId.getContentId();
        this.syvirexId = documentId.getSyvirexId();
        mTitle = title;
        mDate = date;
        // The packed id is fixed at construction, so changing contentId or syvirexId later does not
        // change equality.
        mDocumentId = documentId.getPackedId();
    }

    public String getContentId() {
        return this.contentId;
    }

    public void setContentId(String id) {
        this.contentId = id;
    }

    public String getSyvirexId() {
        return this.syvirexId;
    }

    public void setSyvirexId(String id) {
        this.syvirexId = id;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getDocumentId() {
        return mDocumentId;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (getClass() != other.getClass())
            return false;
        // The exact class must match first, so a subclass instance never equals a DMPBookmark.
        DMPBookmark o = (DMPBookmark)other;
        if(mDocumentId == o.getDocumentId()) {
            return true;
        }
        return false;
    }
}
