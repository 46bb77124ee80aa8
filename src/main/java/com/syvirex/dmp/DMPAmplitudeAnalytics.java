/*
 * Sends named analytics events to the Amplitude SDK, each carrying an "operating_mode" property
 * from the data module's current mode plus any properties the caller supplies. The constants are
 * the event names, property keys and affordance values that callers pass in. All logEvent
 * overloads end in the map overload. That overload returns early when an app resource flag turns
 * Amplitude off, and it swallows any exception thrown while building or sending the event.
 */
package com.syvirex.dmp;

import com.amplitude.api.Amplitude;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DMPAmplitudeAnalytics
{
    /**
     * Event names are sent verbatim as the first argument to Amplitude's logEvent.
     */
    public static final String kEventSearchInitiated = "Search - initiated";
    public static final String kEventSearchResultsViewed = "Search Results - viewed";
    public static final String kEventTopicViewed = "Topic - viewed";

    public static final String kEventSearchResultsTopicClicked = "Search Results - topic_clicked";
    public static final String kRecentAlertSelected = "Recent Alert - selected";

    public static final String kEventNavigationItemClicked = "Navigation Item - clicked";

    /**
     * Property keys are meant for the map passed to logEvent; each one becomes a key in the
     * event's JSON properties.
     */
    public static final String kPropertyTitle = "title";
    public static final String kPropertyPosition = "position";
    public static final String kPropertyPath = "path";

    /**
     * Values for the kPropertyAffordance key, recording which UI element led to the event.
     */
    public static final String kAffordanceTOC = "toc";
    public static final String kAffordanceTitle = "title";
    public static final String kAffordanceSubtitle = "subtitle";
    public static final String kAffordanceVoiceToText = "voice-to-text";
    public static final String kAffordanceQuickAnswers = "quickAnswers";
    public static final String kAffordanceInDepthAnswers = "indepthAnswers";
    public static final String kAffordanceManual = "manual";
    public static final String kAffordanceGoTo = "go-to";
    public static final String kAffordanceSearchFor = "search-for";
    public static final String kAffordanceAppHome = "app-home";
    public static final String kAffordanceAppNav = "app-nav";

    public static final String kPropertyAffordance = "affordance";
    public static final String kPropertyDocId = "doc_id";
    public static final String kPropertyRRScore = "rr_score";
    public static final String kPropertyPubType = "pub_type";
    public static final String kPropertySectionLevel = "section_level";
    public static final String kPropertySegment = "segment";

    public static final String kPropertyResultSetId = "result_set_id";
    public static final String kPropertySearchTerm = "search_term";
    public static final String kPropertyIsFreePreview = "is_free_preview";
    public static final String kPropertySearchOffline = "search_offline";
    public static final String kPropertyLanguage = "language";
    public static final String kPropertyResultCount = "result_count";
    public static final String kPropertyRecordAN = "record_an";


    public static final String kSegmentContent = "content";

    public static final String kPropertyNavigateTo = "navigate_to";

    public static final String kEventWatsonWidgetInitiated = "Watson - widget_initiated";
    public static final String kEventWatsonNavigateClicked = "Watson - navigate_clicked";

    public static final String kPropertyReferringPage = "referring_page";

    public static final String kPropertyImageCount = "image_count";
    public static final String kPropertyDSDToolCount = "dsd_tool_count";
    public static final String kPropertyDrugMetaData = "drug_metadata";

    public static void logEvent(String event)
    {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, Object> map)
    {
        // The flag is checked before any JSON is built, so when it is false nothing is computed or
        // sent.
        if (!DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_amplitude))
        {
            return;
        }

        try
        {
            JSONObject json = new JSONObject();
            // operating_mode is put first, so a caller map holding the same key replaces it,
            // because JSONObject.put overwrites existing keys.
            String operatingMode =
                    DMPOperatingMode.modeToString(DMPDataModule.getInstance().provideCurrentOperatingMode().get());
            json.put("operating_mode", operatingMode);

            // A null map sends an event whose only property is operating_mode.
            if (map != null)
            {
                for (String k : map.keySet())
                {
                    json.put(k, map.get(k));
                }
            }

            // Any exception raised earlier in the try block drops the whole event, not just the
            // property that failed.
            Amplitude.getInstance().logEvent(event, json);
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    /**
     * Wraps one property in a map; for example, logEvent(kEventTopicViewed, kPropertyDocId, "42")
     * sends operating_mode plus doc_id "42".
     */
    public static void logEvent(String event, String k, Object v)
    {
        HashMap<String, Object> map = new HashMap<>();
        map.put(k, v);
        logEvent(event, map);
    }
}
