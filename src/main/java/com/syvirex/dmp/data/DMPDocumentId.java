package com.syvirex.dmp.data;

import android.database.Cursor;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A packed document ID keeps the database document_id in the lower 3 bytes of an integer. The top byte is used to
 * indicate the document type. This encapsulates the logic for determining the actual ID and type from this
 * packed integer.
 */
public class DMPDocumentId implements Serializable {

    private static final long serialVersionUID = -1613607382323854579L;

    /**
     * Type must be one of these.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DocumentType {}
    public static final int dtUnknown = 0;
    public static final int dtArticle = 1;
    public static final int dtImage = 2;
    public static final int dtCalculatorDocument = 3;
    /**
     * A value of 128 sets the sign bit once shifted into the top byte, so packed ids for this type
     * are negative.
     */
    public static final int dtDHACustomSkill = 128;

    /**
     * The document ID is stored by this ID in the DMP database.
     */

    private int packedId;

    private String syvirexId;

    private final String contentId;

    /**
     * Instantiate a document ID. This should ONLY be used when reading from the local database, or filenames. In all other
     * cases, use the constructor taking the SYVIREX GUID instead.
     *
     * @param packedId The packed document id.
     * @param contentId The contentId that will be associated with this document id.
     */
    public DMPDocumentId(String contentId, int packedId) {
        // The type stays in the top byte of packedId; only the low 24 bits are used in the lookup.
        // syvirexId stays null when no row matches.
        this.packedId = packedId;
        this.contentId = contentId;

        syvirexId = null;

        DMPSQLiteDatabaseManager mgr = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        Cursor csr = mgr.executeRequest("select syvirex_id from document where document_id =  " + getId());

        if(csr != null) {
            if(csr.moveToFirst()) {
                this.syvirexId = csr.getString(csr.getColumnIndex("syvirex_id"));
            }

            csr.close();
        }
    }

    /**
     * @return contentId The associated contentId for this document.
     */
    public String getContentId() {
        return this.contentId;
    }

    /**
     * Note that this is unlike getPackedId, which returns the whole packed integer. getSyvirexId really returns the SYVIREX
     * document ID.
     *
     * @return guid
     */
    public String getSyvirexId() {
        return this.syvirexId;
    }

    /**
     * Gets the packed ID.
     */
    public int getPackedId() {
        return packedId;
    }

    /**
     * Gets the integer component of the packed ID.
     */
    public int getId() {
        // For example, 0x010001F4 gives 500.
        return packedId & 0x00ffffff;
    }

    /**
     * Sets the integer component of the packed ID.
     */
    public void setId(int docId) {
        // Keeps the type byte and truncates docId to 24 bits.
        packedId = (packedId & 0xff000000) | (docId & 0x00ffffff);
    }

    @Override
    public boolean equals(Object other) {
        if(other == null) {
            return false;
        }

        if(other == this) {
            return true;
        }

        if(!(other instanceof DMPDocumentId)) {
            return false;
        }

        DMPDocumentId o = (DMPDocumentId) other;

        // Equality and hashing use only packedId; syvirexId and contentId are ignored.
        return packedId == o.packedId;
    }

    @Override
    public int hashCode() {
        return packedId;
    }

    /**
     * Create a document ID from the SYVIREX GUID.
     *
     * @param guid The SYVIREX GUID.
     * @param contentId The contentId that will be associated with this document id.
     */
    public DMPDocumentId(String contentId, String guid) {
        this.contentId = contentId;
        this.syvirexId = guid;
        // packedId stays 0 (dtUnknown, id 0) when the guid is not found.
        this.packedId = 0;

        DMPSQLiteDatabaseManager mgr = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

        // Case-insensitive lookup of the ID.
        Cursor csr = mgr.executeRequest("SELECT document_id, type FROM document WHERE syvirex_id  = ? collate nocase;", new String[] { guid });

        if(csr != null) {
            if(csr.moveToFirst()) {
                int actualId = csr.getInt(csr.getColumnIndex("document_id"));
                int type = csr.getInt(csr.getColumnIndex("type"));

                // Adding rather than OR-ing assumes document_id fits in 24 bits; a larger id would
                // spill into the type byte.
                packedId = actualId + (type << 24);
            }

            csr.close();
        }
    }

    /**
     * Sets the type of the document, one of:
     *
     * dtUnknown
     * dtArticle
     * dtImage
     * dtCalculatorDocument
     * dtDHACustomSkill
     *
     * @param type The type of the document.
     */
    public void setType(@DocumentType int type) {
        // The type should fit in 8 bits. Higher bits are shifted out, and 128 or above makes
        // packedId negative.
        packedId = (packedId & 0x00ffffff) | (type << 24);
    }

    /**
     * Gets the type of the document.
     *
     * @return Returns the document type stored in the top byte.
     */
    @DocumentType
    public int getType() {
        // A logical shift, so a packed value with type 128 gives 128 here, though packedId is negative.
        return packedId >>> 24;
    }
}
