/*
 * Defines the asset categories as single-bit flags, each with the name used in its URL and cache
 * folder. A category's flag stays 0 unless its name appears in the assets_categories_list string
 * array resource, which each constant reads when the enum is first loaded.
 */
package com.syvirex.dmp.updates.model.categories;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;

import java.util.ArrayList;
import java.util.List;

public enum AssetCategories {
    AssetCategoryCSS(1<<0, "css"),
    AssetCategoryThumbnail(1<<1, "thumbnail"),
    AssetCategoryImage(1<<2, "image"),
    AssetCategoryCalculator(1<<3, "calculator"),
    AssetCategoryScript(1<<4, "script"),
    AssetCategoryCache(1<<5, "caches"),
    AssetCategoryTemplates(1<<6, "templates");

    final static List<AssetCategories> listCategoriesThatWillAppearInProgress = new ArrayList<AssetCategories>() {{
        add(AssetCategoryThumbnail);
        add(AssetCategoryImage);
        add(AssetCategoryCalculator);
    }};

    /**
     * 0 marks a category not enabled in the resource list, and a bitmask test never selects it.
     */
    private int value = 0x0;
    private final String name;
    private AssetCategories(int value, String name) {
        final String[] assetsCategoriesList = DMPApplication.getInstance().getResources().getStringArray(R.array.assets_categories_list);
        for (String category : assetsCategoriesList)
            if (category.equals(name)) {
                this.value = value;
                break;
            }
        this.name = name;
    }

    public static int totalCountOfAssetsPartsForProgress()
    {
        // Seven categories plus the three listed above gives 10, because the categories that show
        // progress count twice.
        return values().length+listCategoriesThatWillAppearInProgress.size();
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public boolean isItCategoryShowsProgress() {
        return listCategoriesThatWillAppearInProgress.contains(this);
    }
}
