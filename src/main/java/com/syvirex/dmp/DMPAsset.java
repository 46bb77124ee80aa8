/*
 * Plain data holder for one downloadable asset record: an id, a category number, an asset
 * identifier, a size and a download-finished value. Only the full constructor sets assetId, since
 * it has no setter.
 */
package com.syvirex.dmp;

public class DMPAsset {

    private Long id;
    private int category;
    private String assetId;
    private int size;
    /**
     * This field is an int rather than a boolean; the no-argument and id-only constructors leave
     * it, category and size at 0.
     */
    private int didFinishDownload;

    public DMPAsset() {
    }

    public DMPAsset(Long id) {
        this.id = id;
    }

    public DMPAsset(Long id, int category, String assetId, int size, int didFinishDownload) {
        this.id = id;
        this.category = category;
        this.assetId = assetId;
        this.size = size;
        this.didFinishDownload = didFinishDownload;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getAssetId() {
        return assetId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDidFinishDownload() {
        return didFinishDownload;
    }

    public void setDidFinishDownload(int didFinishDownload) {
        this.didFinishDownload = didFinishDownload;
    }

}
