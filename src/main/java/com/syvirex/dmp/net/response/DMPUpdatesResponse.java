/*
 * Response model describing a content update: version, content id, package size, download
 * location, checksum, update style, named cache assets, a changes asset and per-category assets.
 * Assets turns its six fixed fields into an EnumMap keyed by AssetCategories. Absent assets are
 * left out of that map rather than mapped to null.
 */
package com.syvirex.dmp.net.response;

import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;
import com.google.gson.annotations.SerializedName;

import java.util.EnumMap;
import java.util.Map;

public class DMPUpdatesResponse extends FMSWebserviceResponse {

    public static class Asset {
        public String checksum;
        public String location;
        public long size;
    }

    public static class Assets {
        public Asset thumbnail;
        public Asset image;
        public Asset css;
        public Asset calculator;
        public Asset script;
        public Asset templates;

        /**
         * Skipping nulls means a missing asset shows up as an absent key, so containsKey reflects
         * what was actually delivered.
         */
        private void putIfNotNull(EnumMap<AssetCategories, Asset> map, AssetCategories key, Asset value) {
            if (value != null) {
                map.put(key, value);
            }
        }

        /**
         * A new map is built on each call. For example, if only image and css are set, the map has
         * two entries. EnumMap iterates in enum declaration order, not in insertion order.
         */
        public EnumMap<AssetCategories, Asset> getAssetMap() {
            EnumMap<AssetCategories, Asset> assets = new EnumMap<>(AssetCategories.class);
            putIfNotNull(assets, AssetCategories.AssetCategoryThumbnail, this.thumbnail);
            putIfNotNull(assets, AssetCategories.AssetCategoryImage, this.image);
            putIfNotNull(assets, AssetCategories.AssetCategoryCSS, this.css);
            putIfNotNull(assets, AssetCategories.AssetCategoryCalculator, this.calculator);
            putIfNotNull(assets, AssetCategories.AssetCategoryScript, this.script);
            putIfNotNull(assets, AssetCategories.AssetCategoryTemplates, this.templates);
            return assets;
        }
    }

    public String version;
    /**
     * The JSON keys "contentid" and "update-style" differ from the field names, and the hyphenated
     * one is not a valid Java identifier, so both are mapped explicitly.
     */
    @SerializedName("contentid")
    public String contentId;
    public long size;
    @SerializedName("update-style")
    public String updateStyle;
    public String location;
    public String checksum;
    public Map<String, Asset> caches;
    public Asset changes;
    public Assets assets;

}
