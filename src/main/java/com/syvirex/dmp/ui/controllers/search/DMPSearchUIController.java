/*
 * Drives a search panel: typing in the search field starts a live search through DMPSearchManager,
 * which reports back through the iOnSearchListener callbacks that fill a "search for" suggestion
 * list and a "go to" document list. With an empty field the panel shows the stored search history
 * instead. Choosing any entry dismisses the search fragment first and only then, in the dismiss
 * callback, pushes a full result fragment or opens a document. The flag onlySearchOffline is
 * shared by every startSearch call; it starts false unless no completions URL is configured and,
 * once set true, is never reset. The mic and clear icons are captured only on the first call to
 * updateSpeechRecognitionButtonState, so both stay null until then.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Passes itself to DMPSearchManager as the listener, so search results return through the four
 * callback methods below.
 */
public class DMPSearchUIController implements iOnSearchListener {
    protected final String TAG = "DMPSearchUIController";
    protected DMPMainActivity activity;

    protected final LinearLayout searchForContainer;
    protected final LinearLayout goToContainer;

    protected DMPSearchFragment searchFragment;
    protected DMPSearchResultItem mSearchResult;
    protected DMPSearchManager mSearchManager;

    // intermediate settings
    boolean onlySearchOffline;
    /**
     * Compared with the result's getResponseTime in onSearchFinished: an online result taking,
     * say, 950 exceeds 800 and switches every later search in this controller to offline only.
     */
    long onlineResponseTimeThreshold = 800;

    // Search Layout
    FMSEditText mSearchEditText;

    // Previous Search Layout
    LinearLayout mPreviousLayoutContainer;
    ListView mListViewPreviousSearch;

    LinearLayout mResultsContainerLayout;
    RelativeLayout mProgressBar;
    TextView mNoMatchesTextView;

    /**
     * Read once from a boolean resource; it gates both the voice tap handling and whether the mic
     * icon is ever shown.
     */
    private final boolean supportsVoiceSearch;

    /**
     * Set only from the fragment's "key_voice_search" argument, and used only to choose analytics
     * and telemetry labels.
     */
    private boolean isVoiceSearch = false;
    /**
     * Filled lazily from the field's layout drawables by updateSpeechRecognitionButtonState; the
     * text listener swaps between these two as the right icon.
     */
    private Drawable micDrawable = null, clearDrawable = null;
    DMPTelemetry telemetry;

    public DMPSearchUIController(DMPSearchFragment pageFragment, ViewGroup inflateView) {
        activity = (DMPMainActivity) pageFragment.getActivity();
        supportsVoiceSearch = pageFragment.getResources().getBoolean(R.bool.dmp_supports_voice_search);

        // The searchbar editview; compound drawable indices are left, top, right, bottom
        mSearchEditText = inflateView.findViewById(R.id.search_edittext);
        // Fires on every text change: non-empty text shows the clear icon, restarts the search
        // with the current offline flag and clears old rows; empty text restores the mic icon and
        // the history view, which also stops the search.
        mSearchEditText.addTextChangedListener((FMSTextChangedListener) s -> {
            // The array order is left, top, right, bottom, so index 2 is the right-hand icon used
            // for both mic and clear.
            Drawable[] drawables = mSearchEditText.getCompoundDrawables();
            if (mSearchEditText.getText().toString().length() > 0) {
                drawables[2] = clearDrawable;
                mSearchManager.startSearch(mSearchEditText.getText().toString(), onlySearchOffline);
                mResultsContainerLayout.setVisibility(View.VISIBLE);
                mPreviousLayoutContainer.setVisibility(View.GONE);
                mNoMatchesTextView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                // Empties both result containers so rows from the previous query do not linger
                // until the new results arrive.
                clearShowingData();
            } else {
                drawables[2] = micDrawable;
                mProgressBar.setVisibility(View.GONE);
                showPreviousSearches();

            }
            mSearchEditText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        });

        // Add touch handler to 'x' and voice button
        mSearchEditText.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {

            @Override
            protected void onDrawableClick(View v, final int drawablePosition) {
                // Position 2 is the right icon; it acts as the mic while the field is empty and as
                // the clear button otherwise.
                if (supportsVoiceSearch && drawablePosition == 2) {
                    // Setting the text to "" in the else branch re-enters the text listener's
                    // empty branch, which brings back the history list.
                    if (TextUtils.isEmpty(mSearchEditText.getText())) {
                        // The recognised phrase is put in the field, searched, and then opened as
                        // full results once the fragment has been dismissed.
                        activity.showVoiceSearchAlert(inflateView, (result) -> {
                            mSearchEditText.setText(result);
                            mSearchManager.startSearch(result, onlySearchOffline);
                            searchFragment.dismiss(false, ()-> {
                                HashMap<String, Object> attributes = new HashMap<>();
                                attributes.put("affordance", "voice-to-text");
                                attributes.put("search_term", result);
                                DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                                openSearchResults(result, "voice-search");
                            });
                        });

                    } else {
                        mSearchEditText.setText("");
                    }
                }
            }
        });

        // Only the keyboard's search action is handled; returning false leaves the event to the
        // default editor handling as well.
        mSearchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = trimString(mSearchEditText.getText().toString()); //Get the search query from search bar editor Text
                // A query that is blank after trimming does nothing, so the keyboard and the panel
                // stay open.
                if (!query.isEmpty()) {
                    DMPKeyboardHelper.hideVirtualKeyboard(activity, v);
                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.put("affordance", "manual");
                    attributes.put("search_term", query);
                    DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                    // Launch the search results
                    this.searchFragment.dismiss(false, () -> openSearchResults(query, "search-button"));
                }
            }
            return false;
        });

        // Previous Search Layout
        mListViewPreviousSearch = inflateView.findViewById(R.id.search_previous_listview_view);
        // The click position indexes straight into the history list, which must be the same list
        // the adapter in showPreviousSearches was built from.
        mListViewPreviousSearch.setOnItemClickListener((adapterView, view, i, l) -> {
            DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);
            String query = trimString(DMPSearchHistory.getInstance().getSearchHistory().get(i));
            this.searchFragment.dismiss(false, ()-> openSearchResults(query, "history"));
        });

        // These views are looked up after the listeners are registered; the listeners read them
        // only when they fire.
        mResultsContainerLayout = inflateView.findViewById(R.id.search_listviews_layout);
        mPreviousLayoutContainer = inflateView.findViewById(R.id.search_previous_layout);
        mNoMatchesTextView = inflateView.findViewById(R.id.search_no_matches);
        mProgressBar = inflateView.findViewById(R.id.search_progressbar);


        // This deals with the Search Cancel button
        inflateView.findViewById(R.id.search_titlebar_button_cancel)
                .setOnClickListener((view2) -> this.searchFragment.dismiss(true, null));

        telemetry = DMPTelemetry.getInstance();

        // With no completions URL configured, every search from this controller is offline only,
        // because the flag is never cleared.
        if (TextUtils.isEmpty(DMPApplication.getInstance().getString(R.string.syvirex_completions_url))) {
            onlySearchOffline = true;
        }

        // Create the SearchManager
        this.searchFragment = pageFragment;
        // Created after searchFragment is assigned, since the manager's callbacks lead to code
        // that dismisses that fragment.
        mSearchManager = new DMPSearchManager(activity, this);

        mSearchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Starts in the history state: the adapter is filled, the result views are hidden and any
        // search is stopped.
        showPreviousSearches();

        // handle extra bundle if exists

        Bundle args = searchFragment.getArguments();
        // A search text passed in the arguments is run at once, and the panel goes straight on to
        // full results; "key_voice_search" only changes the analytics and telemetry labels.
        if (args != null && args.containsKey("key_search_text")) {
            String searchRequest = args.getString("key_search_text");
            isVoiceSearch = args.getBoolean("key_voice_search", false);

            mSearchEditText.setText(searchRequest);
            mSearchManager.startSearch(searchRequest, onlySearchOffline);

            this.searchFragment.dismiss(false, ()-> {
                HashMap<String, Object> attributes = new HashMap<>();
                attributes.put("affordance", isVoiceSearch ? "voice-to-text" : "manual");
                attributes.put("search_term", searchRequest);
                DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                openSearchResults(searchRequest, isVoiceSearch ? "voice-search" : "search-button");
            });
        }

        // create the search result layout
        mProgressBar.setVisibility(View.GONE);
        // Any existing children are dropped before the phone results layout is added; the go-to
        // and search-for containers live inside that inflated view.
        mResultsContainerLayout.removeAllViews();

        View v = activity.getLayoutInflater().inflate(R.layout.search_results_phone_part,null);

        goToContainer = v.findViewById(R.id.layout_goto);
        searchForContainer = v.findViewById(R.id.layout_search_for);
        mResultsContainerLayout.addView(v);
    }



    /**
     * On its first call it swaps the layout icons: the right drawable becomes the clear icon and
     * the left one becomes the mic and moves to the right. It then asks the speech recognizer for
     * its languages and keeps the mic only if the search language is supported.
     */
    public void updateSpeechRecognitionButtonState() {
        if (activity == null) return;

        // A null clearDrawable marks the first call, so the icon swap is done once and later calls
        // only refresh the mic's visibility.
        if (clearDrawable == null) {
            Drawable[] drawables = mSearchEditText.getCompoundDrawables();
            clearDrawable = drawables[2];
            if (supportsVoiceSearch) {
                // The chained assignment both stores the mic and places it in the right slot.
                micDrawable = drawables[2] = drawables[0];
            }
            drawables[0] = null;
            mSearchEditText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }

        // Without voice support the right icon is removed, and no language query is sent.
        if (!supportsVoiceSearch) {
            Drawable[] drawables = mSearchEditText.getCompoundDrawables();
            drawables[2] = null;
            mSearchEditText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            return;
        }

        String searchLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                "kSearchLanguageCode");

        // An unset language preference falls back to "en" for the match below.
        if (searchLanguageCode.isEmpty())
            searchLanguageCode = "en";


        // When recognition is unavailable no query is sent and the icon is left as it stands.
        if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            detailsIntent.setPackage("com.google.android.googlequicksearchbox");

            final String finalSearchLanguageCode = searchLanguageCode;
            activity.sendOrderedBroadcast(detailsIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // getResultExtras(true) creates an empty bundle if none was returned, so a
                    // receiver that answered nothing yields a null list, no support, and the mic
                    // removed.
                    Bundle bundle = getResultExtras(true);
                    if (bundle != null) {
                        ArrayList<String> languages = bundle.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                        boolean support = false;
                        if (languages != null) {
                            if (languages.contains(finalSearchLanguageCode)) support = true;
                            else {
                                // language match only on first part, diregard country
                                String baseLanguage = finalSearchLanguageCode.replaceFirst("-.*", "");
                                for (String language : languages) {
                                    if (language.replaceFirst("-.*", "").equals(baseLanguage)) {
                                        support = true;
                                        break;
                                    }
                                }
                            }
                        }

                        Drawable[] drawables = mSearchEditText.getCompoundDrawables();
                        if (support) {
                            drawables[2] = micDrawable;
                        } else {
                            drawables[2] = null;
                        }
                        mSearchEditText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                    }
                }
            }, null, 1234, null, null);

        }
    }

    /**
     * The hint depends on both the language preference and the default content's database; the
     * hint is left unchanged when no placeholder is found.
     */
    public void updateSearchPlaceholder() {
        String searchLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        String placeholder = DMPSearchLanguage.placeholderForCode(searchLanguageCode, DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId()));
        if (placeholder != null) {
            mSearchEditText.setHint(placeholder);
        }
    }


    /**
     * Focus is requested before showing the keyboard so that the keyboard targets the search
     * field.
     */
    public void onResume() {
        // Show keyboard automatically
        mSearchEditText.requestFocus();

        DMPKeyboardHelper.showVirtualKeyboard(activity, mSearchEditText);
    }

    /**
     * The adapter is rebuilt on each call so the list reflects the current history, and the
     * manager is told to stop searching because the history view replaces live results.
     */
    public void showPreviousSearches() {
        ArrayAdapter<String> adapter = new ArrayAdapter<> (activity, R.layout.search_result_list_item, R.id.list_item, DMPSearchHistory.getInstance().getSearchHistory());
        mListViewPreviousSearch.setAdapter(adapter);

        mResultsContainerLayout.setVisibility(View.GONE);
        mPreviousLayoutContainer.setVisibility(View.VISIBLE);
        mNoMatchesTextView.setVisibility(View.GONE);

        mSearchManager.stopSearch();
    }

    /**
     * The telemetry search term is taken from the current field text, trimmed, and not from the
     * query argument.
     */
    protected void openDocument(DMPDocumentId docId, String query) {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);

        final String term = trimString(mSearchEditText.getText().toString());
        LinkedHashMap<String, String> trackingMap = new LinkedHashMap<>();
        // Concatenating with "" turns the packed id into a string for the string-valued tracking
        // map.
        trackingMap.put("document-id", "" + docId.getPackedId());
        trackingMap.put("syvirex-id", docId.getSyvirexId());
        trackingMap.put("content-id", docId.getContentId());
        trackingMap.put("search-term", term);

        telemetry.addTelemetryEntry("dm-opened-from-go-to", trackingMap);
        activity.openDocumentWithAnchorAndTitle(docId, null, null, false);
    }

    /**
     * Records where the full search came from ("voice-search", "search-button", "history" or
     * "search-for") along with reachability, then opens the results.
     */
    public void openSearchResults(String query, String from) {
        LinkedHashMap<String, String> trackingMap = new LinkedHashMap<>();
        trackingMap.put("search-term", query);
        trackingMap.put("from", from);
        trackingMap.put("reachability", telemetry.getReachability());

        telemetry.addTelemetryEntry("dm-initiated-full-search", trackingMap);
        openSearchResults(query);
    }

    /**
     * Hands the term to DMPSearchResultFragment under the "searchTerms" key and pushes that
     * fragment on the navigation stack.
     */
    protected void openSearchResults(String searchTerm) {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);

        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("searchTerms", searchTerm);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPSearchResultFragment.class, "", fragmentArguments);

        activity.getNavigationController().push(fragment, true);
    }

    /**
     * Splits on spaces only and rejoins with single spaces, so "  heart   rate " becomes "heart
     * rate"; tabs stay inside tokens, and blank input returns "".
     */
    public String trimString(String term) {
        StringTokenizer tokenizer = new StringTokenizer(term, " ");
        String newString = "";

        while (tokenizer.hasMoreElements()) {
            newString += tokenizer.nextToken() + " ";
        }

        return newString.trim();
    }

    public DMPSearchManager getSearchManager() {
        return mSearchManager;
    }

    /**
     * Nothing is needed at start or cancel; the progress bar is already shown by the text
     * listener.
     */
    @Override
    public void onSearchStart() {

    }

    @Override
    public void onSearchCancelled() {
    }

    /**
     * Whatever the outcome, it ends with the progress bar hidden, history hidden and the results
     * container visible; only the rows shown differ.
     */
    @Override
    public void onSearchFinished(DMPSearchResultItem resultItem) {


        if (resultItem != null) {
            mSearchResult = resultItem;

            // A slow online answer still shows its results; only later searches switch to offline.
            if (mSearchResult.isOnline() && mSearchResult.getResponseTime() > onlineResponseTimeThreshold) {
                onlySearchOffline = true;
            }

            // Proceeds when at least one of the suggestion or title lists has entries.
            if ((mSearchResult.getSuggested() != null && mSearchResult.getSuggested().size() > 0)
                    || (mSearchResult.getDocumentTitles() != null && mSearchResult.getDocumentTitles().size() > 0)){

                mNoMatchesTextView.setVisibility(View.GONE);
                mPreviousLayoutContainer.setVisibility(View.GONE);
                mResultsContainerLayout.setVisibility(View.VISIBLE);

                // Both lists were null-checked only as a pair above, so each is checked again.
                if (mSearchResult.getSuggested() != null && mSearchResult.getSuggested().size() > 0){
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    showSuggestedResults(mSearchResult.getSuggested());
                }

                if (mSearchResult.getDocumentTitles() != null && mSearchResult.getDocumentTitles().size() > 0){
                    showGoToResults();
                    mProgressBar.setVisibility(View.GONE);
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    mResultsContainerLayout.setVisibility(View.VISIBLE);
                }else{
                    showNoGoToResults();
                    mProgressBar.setVisibility(View.GONE);
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    mResultsContainerLayout.setVisibility(View.VISIBLE);
                }
            }else{
                showNoGoToResults();
                mProgressBar.setVisibility(View.GONE);
                mPreviousLayoutContainer.setVisibility(View.GONE);
                mResultsContainerLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // A null result is treated like a failed online attempt, so searches switch to offline
            // only from here on.
            FMSLog.v("Result: ------------------------------null");
            onlySearchOffline = true;
            showNoGoToResults();
            mProgressBar.setVisibility(View.GONE);
            mPreviousLayoutContainer.setVisibility(View.GONE);
            mResultsContainerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text listener can run from setText inside the constructor before these final fields are
     * assigned at its end, so null is tolerated here.
     */
    protected void clearShowingData(){
        if (searchForContainer == null || goToContainer == null )
            return;
        searchForContainer.removeAllViews();
        goToContainer.removeAllViews();
    }


    /**
     * A single row with the no-matches text and no click handler, with its divider hidden.
     */
    protected void showNoGoToResults(){
        goToContainer.removeAllViews();
        final View v = activity.getLayoutInflater().inflate(R.layout.search_result_list_item,null);
        TextView itemTextView = v.findViewById(R.id.list_item);
        itemTextView.setText(activity.getString(R.string.search_no_matches));
        v.findViewById(R.id.list_divider).setVisibility(View.GONE);
        goToContainer.addView(v);
    }

    /**
     * Shows at most five titles: 8 titles give 5 rows, 3 give 3; the divider is hidden only on a
     * row that is the last title overall.
     */
    protected synchronized void showGoToResults(){
        goToContainer.removeAllViews();
        int showSize = (mSearchResult.getDocumentTitles().size() < 5) ? mSearchResult.getDocumentTitles().size() : 5 ;
        ArrayList<String> documentTitles = mSearchResult.getDocumentTitles();
        // Ids and slugs are read at the same index as titles, so all three lists are taken to be
        // in the same order.
        ArrayList<DMPDocumentId> documentIDs = mSearchResult.getDocumentIDs();
        ArrayList<String> slugs = mSearchResult.getDocumentSlugs();

        for (int i = 0; i< showSize; i++) {
            final View v = activity.getLayoutInflater().inflate(R.layout.search_result_list_item,null);
            final String title = documentTitles.get(i);
            TextView itemTextView = v.findViewById(R.id.list_item);
            itemTextView.setText(title);
            if (i == documentTitles.size()-1)
                v.findViewById(R.id.list_divider).setVisibility(View.GONE);

            final int index = i;
            v.setOnClickListener( (view)-> {
                // With an empty id list the click does nothing.
                if (documentIDs.size() > 0) {
                    final DMPDocumentId docID = documentIDs.get(index);
                    final String documentTitle = documentTitles.get(index);
                    final String slug = slugs.get(index);
                    FMSLog.v(documentTitle);
                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.put("affordance", "go-to");
                    // The slug, not the title, is logged as the search term for go-to selections.
                    attributes.put("search_term", slug);
                    DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                    searchFragment.dismiss(false, ()-> openDocument(docID, documentTitle));
                }
            });
            goToContainer.addView(v);
        }
    }

    /**
     * The callback may arrive off the UI thread, so the view work is posted; a null or empty
     * suggestion list leaves the views untouched.
     */
    public void onSearchSuggestedFinished(final DMPSearchResultItem resultItem) {

        activity.runOnUiThread(() -> {

            if (resultItem != null && resultItem.getSuggested() != null && resultItem.getSuggested().size() > 0) {
                showSuggestedResults(resultItem.getSuggested());
                mPreviousLayoutContainer.setVisibility(View.GONE);
                mResultsContainerLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Teardown only hides the keyboard; the search manager is not stopped here.
     */
    public void destroy(){
        DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);
    }

    /**
     * Rebuilds the search-for rows, one for each suggestion with no cap, replacing any earlier
     * ones.
     */
    protected void showSuggestedResults(final ArrayList<String> suggestResults){
        searchForContainer.removeAllViews();

        for (int i = 0; i< suggestResults.size(); i++) {
            final View v = activity.getLayoutInflater().inflate(R.layout.search_result_list_item,null);
            TextView itemTextView = v.findViewById(R.id.list_item);
            itemTextView.setText(suggestResults.get(i));
            v.setOnClickListener( (view2)-> {
                // The term is read back from the row's text when clicked, and an empty row is
                // ignored.
                String term = ((TextView) v.findViewById(R.id.list_item)).getText().toString();
                if (term.length() > 0){
                    this.searchFragment.dismiss(false, ()-> {
                        HashMap<String, Object> attributes = new HashMap<>();
                        attributes.put("affordance", "search-for");
                        attributes.put("search_term", term);
                        DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                        openSearchResults(term, "search-for");
                    });
                }
            });
            searchForContainer.addView(v);
        }
    }
}
