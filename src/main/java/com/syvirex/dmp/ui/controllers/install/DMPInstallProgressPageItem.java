package com.syvirex.dmp.ui.controllers.install;

/**
 * One page shown while the first install runs: a title and an image.
 */
public class DMPInstallProgressPageItem {

    private final String title;
    /**
     * A drawable resource id. The value 0 means no image, and the page adapter then hides the
     * image view.
     */
    private final int imageResId;

    public DMPInstallProgressPageItem(String title, int imageResId) {
        this.title = title;
        this.imageResId = imageResId;
    }

    public String getTitle() {
        return title;
    }

    public int getImageResId() {
        return imageResId;
    }
}
