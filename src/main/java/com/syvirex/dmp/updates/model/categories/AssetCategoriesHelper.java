/*
 * Converts between integer category bitmasks and sets of AssetCategories. The static masks and
 * forOperatingMode choose which categories apply, the constructor decodes a mask into an EnumSet,
 * and assetCategoryByValue maps a single flag back to its category. The masks are built from
 * getValue(), so a category disabled in the resource list adds 0 to each of them.
 */
package com.syvirex.dmp.updates.model.categories;

import com.syvirex.dmp.data.DMPOperatingMode;

import java.util.EnumSet;
import java.util.Set;

public class AssetCategoriesHelper {


    /**
     * With every category enabled this is 1+2+4+8+16+32+64 = 127; CATEGORIES_WITHOUT_IMAGE drops
     * bit 4 (123), and CATEGORIES_WITHOUT_THUMBNAILS also leaves out thumbnail and caches (89).
     */
    public static int ALL_CATEGORIES = AssetCategories.AssetCategoryCSS.getValue() | AssetCategories.AssetCategoryThumbnail.getValue()| AssetCategories.AssetCategoryImage.getValue()
            | AssetCategories.AssetCategoryCalculator.getValue()| AssetCategories.AssetCategoryCache.getValue()| AssetCategories.AssetCategoryTemplates.getValue()| AssetCategories.AssetCategoryScript.getValue();
    public static int CATEGORIES_WITHOUT_IMAGE = AssetCategories.AssetCategoryCSS.getValue() | AssetCategories.AssetCategoryThumbnail.getValue()
            | AssetCategories.AssetCategoryCalculator.getValue()| AssetCategories.AssetCategoryTemplates.getValue()| AssetCategories.AssetCategoryCache.getValue() | AssetCategories.AssetCategoryScript.getValue();
    public static int CATEGORIES_WITHOUT_THUMBNAILS = AssetCategories.AssetCategoryCSS.getValue() | AssetCategories.AssetCategoryCalculator.getValue() | AssetCategories.AssetCategoryTemplates.getValue() | AssetCategories.AssetCategoryScript.getValue();
    public static int CATEGORIES_NONE = 0;
    /**
     * COMPLETE selects every category, UNKNOWN none, and any other mode everything except images.
     */
    public static AssetCategoriesHelper forOperatingMode(int operatingMode) {
        if (operatingMode == DMPOperatingMode.COMPLETE)
            return new AssetCategoriesHelper(ALL_CATEGORIES);
        if (operatingMode == DMPOperatingMode.UNKNOWN)
            return new AssetCategoriesHelper(CATEGORIES_NONE);
        return new AssetCategoriesHelper(CATEGORIES_WITHOUT_IMAGE);
    }

    /**
     * The value must equal one category's flag exactly, so a combined mask such as 3, or the value
     * 0, returns null.
     */
    public static AssetCategories assetCategoryByValue(int value) {
        AssetCategoriesHelper allFlags = new AssetCategoriesHelper(ALL_CATEGORIES);
        for (AssetCategories category : allFlags.getAssetCategories())
            if (category.getValue() == value) return category;
        return null;
    }
    /**
     * Image and thumbnail are the categories whose downloaded file is kept as is and serves as its
     * own completion marker instead of being unzipped.
     */
    public static boolean isCategoryCheckedByName(int value) {
        return value == AssetCategories.AssetCategoryImage.getValue() || value == AssetCategories.AssetCategoryThumbnail.getValue();
    }
    public static boolean isCategoryCheckedByName(AssetCategories category) {
        return category.equals(AssetCategories.AssetCategoryImage) || category.equals(AssetCategories.AssetCategoryThumbnail);
    }
    private int intValue;
    private final Set<AssetCategories> assetCategories = EnumSet.noneOf(AssetCategories.class);

    /**
     * Bits that match no enabled category stay in intValue but add nothing to the set; e.g. 0b101
     * yields CSS and Image.
     */
    public AssetCategoriesHelper(int intValue) {
        this.intValue = intValue;
        for (AssetCategories category : AssetCategories.values())
            if ((category.getValue() & intValue) != 0x0) assetCategories.add(category);
    }

    public boolean isAssetCategoryCSS() {
        return assetCategories.contains(AssetCategories.AssetCategoryCSS);
    }
    public boolean isAssetCategoryThumbnail() {
        return assetCategories.contains(AssetCategories.AssetCategoryThumbnail);
    }
    public boolean isAssetCategoryImage() {
        return assetCategories.contains(AssetCategories.AssetCategoryImage);
    }
    public boolean isAssetCategoryCalculator() {
        return assetCategories.contains(AssetCategories.AssetCategoryCalculator);
    }
    public boolean isAssetCategoryScript() {
        return assetCategories.contains(AssetCategories.AssetCategoryScript);
    }
    /**
     * Updates both intValue and the set, so the two stay in step; a category that is already set
     * is left unchanged.
     */
    public void setFlag(AssetCategories category) {
        if (!isFlagSet(category)) {
            intValue |= category.getValue();
            assetCategories.add(category);
        }
    }
    public boolean isFlagSet(AssetCategories category) {
        return assetCategories.contains(category);
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Returns the helper's own set, so changes made through it are not reflected in intValue.
     */
    public Set<AssetCategories> getAssetCategories() {
        return assetCategories;
    }
}
