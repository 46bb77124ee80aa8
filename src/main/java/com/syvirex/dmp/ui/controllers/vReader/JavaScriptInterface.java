/*
 * Exposes methods that the document page's JavaScript calls through the @JavascriptInterface
 * bridge. Most of them only forward a page event to the registered DocumentInteractionsListener
 * and do nothing when no listener is set. getSections turns the page's section JSON into an
 * HtmlSections tree, getAccessToken hands the account token to the page, and addAnalyticsEvent
 * converts a JSON event into a name and a property map for the listener.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JavaScriptInterface {
    private ArrayList<HtmlSections> htmlSectionses;
    private DocumentInteractionsListener listener;

    @JavascriptInterface
    public void sectionNavigated(String sectionAnchor) {
        Log.v("test", "section selected: " + sectionAnchor);
        if (listener != null) {
            listener.onSectionSelected(sectionAnchor);
        }
    }

    @JavascriptInterface
    public void showIndexButton() {
        Log.v("test", "show index button");
        if (listener != null) {
            listener.showIndexButton();
        }
    }

    @JavascriptInterface
    public void hideIndexButton() {
        Log.v("test", "hide index button");
        if (listener != null) {
            listener.hideIndexButton();
        }
    }

    @JavascriptInterface
    public void fullscreenOn() {
        Log.v("test", "fullscreen on");
        if (listener != null) {
            listener.fullScreenOn();
        }
    }

    @JavascriptInterface
    public void fullscreenOff() {
        Log.v("test", "fullscreen off");
        if (listener != null) {
            listener.fullScreenOff();
        }
    }

    @JavascriptInterface
    public void domReady() {
        Log.v("test", "DOM Ready");
        if (listener != null) {
            listener.domReady();
        }
    }

    @JavascriptInterface
    public void sectionsDidChange() {
        Log.v("test", "sections did change");
        if (listener != null) {
            listener.sectionsDidChange();
        }
    }

    /**
     * Expects a JSON array of sections whose nested 'Items' arrays form the tree; malformed JSON
     * passes null to the listener, and the last parsed list is kept in htmlSectionses.
     */
    @JavascriptInterface
    public void getSections(String json) {
        try {
            htmlSectionses = new Gson().fromJson(json, new TypeToken<ArrayList<HtmlSections>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            htmlSectionses = null;
        }

        if (listener != null) {
            listener.onSectionsReceived(htmlSectionses);
        }
    }

    @JavascriptInterface
    public String getAccessToken() {
        String accessToken = "";
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
        if (accountHelper != null) {
            accessToken = accountHelper.getAuth0AccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                return accessToken;
            }
        }

        return "";
    }


    @JavascriptInterface
    public void addAnalyticsEvent(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String eventName = jsonObject.getString("event");
            Map<String, Object> properties = new HashMap<>();
            JSONObject jsonProperties = jsonObject.optJSONObject("properties");

            if (jsonProperties != null) {
                Iterator<String> it = jsonProperties.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    properties.put(key, jsonProperties.get(key));
                }
            }
            // Any failure, such as invalid JSON or a missing 'event' key, is swallowed and no
            // event reaches the listener.
            listener.addAnalyticsEvent(eventName, properties);
        } catch (Exception e) {
        }


    }

    public void setListener(DocumentInteractionsListener listener) {
        this.listener = listener;
    }

    /**
     * One node of the page's section tree, filled by Gson using the SerializedName keys; hasItems
     * is kept as a string and itemsList holds the child sections.
     */
    public static class HtmlSections {
        @SerializedName("anchor_name")
        String anchorName;

        @SerializedName("title")
        String title;

        @SerializedName("hasItems")
        String hasItems;

        @SerializedName("Items")
        ArrayList<HtmlSections> itemsList;

        public String getAnchorName() {
            return anchorName;
        }

        public void setAnchorName(String anchorName) {
            this.anchorName = anchorName;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getHasItems() {
            return hasItems;
        }

        public void setHasItems(String hasItems) {
            this.hasItems = hasItems;
        }

        public ArrayList<HtmlSections> getItemsList() {
            return itemsList;
        }

        public void setItemsList(ArrayList<HtmlSections> itemsList) {
            this.itemsList = itemsList;
        }

        @Override
        public String toString() {
            return "HtmlSections{" +
                    "anchorName='" + anchorName + '\'' +
                    ", title='" + title + '\'' +
                    ", hasItems='" + hasItems + '\'' +
                    ", itemsList=" + itemsList +
                    '}';
        }
    }

    /**
     * Receives page events from JavaScriptInterface on the web view's bridge thread.
     */
    public interface DocumentInteractionsListener {
        void onSectionSelected(String anchorName);

        void showIndexButton();

        void hideIndexButton();

        void fullScreenOn();

        void fullScreenOff();

        void domReady();

        void sectionsDidChange();

        void onSectionsReceived(ArrayList<JavaScriptInterface.HtmlSections> sections);

        void addAnalyticsEvent(String eventName, Map<String, Object> properties);

    }

}
