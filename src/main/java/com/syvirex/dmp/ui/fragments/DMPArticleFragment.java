/*
 * Shows one article document in a WebView and handles the page's callbacks and links.
 * onViewCreated reads contentId and docId from the arguments, builds the document from that
 * content's SQLite manager, records history and an analytics event, wires the search bar and
 * section button, and configures the WebView. loadContent then injects the article HTML with a
 * file base URL and starts fetching missing assets. The page reports back through
 * JavaScriptInterface: domReady marks the page finished, requests the section list, applies any
 * pending URL, anchor or script and dismisses the spinner, and onSectionsReceived flattens the
 * sections into a tree for the index fragment. Asset events from the RxBus swap image sources in
 * the page, and shouldOverrideUrlLoading routes link schemes to custom tabs, a video chooser or
 * other documents.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPCloudinaryHelper;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.DMPStandardTopicNote;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.vReader.DMPOnDocumentChangedListener;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.syvirex.dmp.ui.controllers.vReader.article.DMPDocumentIndexFragment;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelItem;
import com.syvirex.dmp.updates.model.OnDemandAssetsDownloadManager;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.DMTimer;
import com.syvirex.dmp.utils.network.DMPTopicFeedbackDetails;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Subscription;

/**
 * Acts as the WebView client delegate for URL overrides and page-finished events, as the
 * JavaScript bridge listener for section, index-button, full-screen and analytics callbacks, and
 * as the document's change listener, which reloads the page.
 */
public class DMPArticleFragment extends DMPBaseFragment
		implements FMSWebViewClientDelegate, JavaScriptInterface.DocumentInteractionsListener, DMPOnDocumentChangedListener {

	/**
	 * Cached in onViewCreated by casting the host, so this fragment only works inside
	 * DMPMainActivity.
	 */
	private DMPMainActivity activity;

	/**
	 * Public because the index fragment receives it through setArguments in sectionsClicked.
	 */
	public FMSWebView mWebview;
	/**
	 * Stays null until onSectionsReceived runs; sectionsClicked does nothing while it is null, and
	 * domReady asks the page for sections again whenever it is null or empty.
	 */
	private List<NLevelItem> nestedList;
	private FMSActivityIndicator activityIndicator;

	/**
	 * Created lazily by startDownloadMissingAssets and released in onDestroyView, so a view holds
	 * at most one bus subscription.
	 */
	Subscription subscribeToAssetsDownload;
	/**
	 * Built on the first download and then reused; its isRunning flag keeps a second call from
	 * restarting a download in progress.
	 */
	private OnDemandAssetsDownloadManager assetDownloadManager;

	/**
	 * Started in domReady just before the sections request; onSectionsReceived reads it to log how
	 * long the page took to answer.
	 */
	DMTimer timer;

	private DMPArticleDocument document;
	private DMPStandardTopicNote topicNote;
	private ImageView sectionsImageView;

	RxBus rxBus;
	DMPTelemetry telemetry;
	DMPStorageHelper storageHelper;

	DMPSQLiteDatabaseManager sqLiteDatabaseManager;

	DMPHistoryStorage historyStorage;
	DMPBookmark bookmark;
	DMPBookmarkStorage bookmarkStorage;

	/**
	 * Updated by onSectionSelected and by the visible-section query in sectionsClicked; passed to
	 * the index fragment and to the feedback details.
	 */
	String currentSection = "";
	/**
	 * Read as a percentage of the content height by setSavedPosWebView; isPosWebViewSaved treats
	 * -1 as nothing saved.
	 */
	int currentPosWebView;

	/**
	 * Filled by the find listener; mCurrentSearchMatch is one-based while the WebView reports a
	 * zero-based ordinal.
	 */
	int mSearchAmount;
	int mCurrentSearchMatch;
	/**
	 * Once true, stops the find listener from stepping back toward the first match.
	 */
	boolean blockSearch = false;

	private LinearLayout searchBarContainer;
	private FMSEditText searchBarEditText;
	private ImageView searchBarUpButton;
	private ImageView searchBarDownButton;
	private ImageView searchBarCloseButton;
	private LinearLayout titleLayout;

	/**
	 * Handoff between jumpToSectionViaURL and domReady so a URL requested before the page is ready
	 * is not lost.
	 */
	private String urlToLoadWhenFinished = null;
	private boolean isPageFinished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The singletons fetched here are the ones every later method uses through these fields.
		super.onCreate(savedInstanceState);

		rxBus = RxBus.getInstance();
		telemetry = DMPTelemetry.getInstance();
		storageHelper = DMPStorageHelper.getInstance();
		historyStorage = DMPHistoryStorage.getInstance();
		bookmarkStorage = DMPBookmarkStorage.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView( inflater, container, savedInstanceState );

		// The freshly inflated article layout is the view this fragment returns.
		rootView = inflater.inflate( R.layout.fragment_article_layout, container, false);

		return rootView;
	}

	protected String getDocumentTitle()
	{
		// Requires document, which onViewCreated sets only when the arguments carry both contentId
		// and docId.
		return document.getTitle();
	}

	protected String getDocumentSyvirexId()
	{
		return document.getSyvirexId();
	}

	private void initJSNavigation(WebView view, boolean enable) {
		// The boolean is concatenated as its literal, so true yields the script
		// initNavigation(true);.
		String enableJavaScript = "initNavigation("+enable+");";
		view.evaluateJavascript(enableJavaScript,null);
	}

	@Override
	public void onViewCreated( View rootView, Bundle savedInstanceState )
	{
		super.onViewCreated( rootView, savedInstanceState );
		
		activity = (DMPMainActivity) getActivity();
		
		activityIndicator = new FMSActivityIndicator( activity );
		// Stays visible until domReady dismisses it after the page has loaded.
		activityIndicator.show();
		
		Bundle args = getArguments();
		// Both keys must be present; otherwise document, topicNote and bookmark all remain null.
		if(args!=null && args.containsKey("contentId") && args.containsKey("docId")) {
			int docId = args.getInt("docId");
			String contentId = args.getString("contentId");
			DMPDocumentId documentId = new DMPDocumentId(contentId, docId);
			FMSLog.i("DMPArticleFragment("+documentId.getContentId() + ", " + documentId.getSyvirexId()+")");

			// The same manager is used again by getContent when the HTML is built.
			sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());

			document = new DMPArticleDocument(documentId, activity);
			// Article and search data are filled before the listener is set, so these fills do not
			// trigger loadContent through OnDocumentChanged.
			document.fillFullArticleViewData(sqLiteDatabaseManager);
			document.fillSearchData(sqLiteDatabaseManager);
			document.setOnDocumentChangedListener(this);

			// Topic notes are only available for the default content
			if (contentId.equals(DMPApplication.getInstance().getDefaultContentId()))
				topicNote = DMPApplication.getInstance().getTopicNoteForSyvirexId(getDocumentSyvirexId());

			String documentTitle = document.getTitle();
			long before, timeSinceStart;
			// The timing is logged only when addToHistory takes more than 10 ms: 14 ms is logged,
			// 8 ms is not.
			before = System.currentTimeMillis();
			historyStorage.addToHistory(documentId, documentTitle);
			timeSinceStart = System.currentTimeMillis() - before;
			if (timeSinceStart > 10)
				FMSLog.i( "DMPArticleFragment.onViewCreated() : addToHistory took " + timeSinceStart + "ms" );
			// A snapshot with the current date; the follow menu item adds or removes this exact
			// object.
			bookmark = new DMPBookmark(documentId, documentTitle, new Date());

			String article_type = document.getTopicTypeLabel().trim();

			Map<String, Object> params = new HashMap<>();
			params.put( "pub_type", article_type);
			params.put("title", document.getTitle());
			// The prefix from resources and the Syvirex id are joined and the whole string is
			// lowercased.
			params.put( "record_an", (getString( R.string.dmp_an_prefix ) + documentId.getSyvirexId()).toLowerCase() );

			// With a default content id of "dha" the is_free_preview key is left out entirely; any
			// other id records it as false.
			if(!DMPApplication.getInstance().getDefaultContentId().equals( "dha" ))
				params.put( "is_free_preview", false );

			params.put("segment", "content");

			// The appearance key is sent only when the resource flag enables dark mode, comparing
			// the system mode with UI_MODE_NIGHT_YES.
			if (DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_dark_mode)) {
				DMPApplication application = DMPApplication.getInstance();
				boolean isNightMode = application.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES ? true : false;
				params.put("appearance", isNightMode ? "dark" : "light");
			}

			DMPAmplitudeAnalytics.logEvent( "Topic - viewed", params );
		}

		sectionsImageView = rootView.findViewById( R.id.sectionsImageView );
		sectionsImageView.setOnClickListener( new FMSDebouncingOnClickListener()
		{
			@Override
			public void doClick(View v)
			{
				sectionsClicked();
			}
		} );
		searchBarContainer = rootView.findViewById( R.id.searchBarContainer );
		searchBarEditText = rootView.findViewById( R.id.searchBarEditText );
		// Every edit reruns the search; clearing the text makes findAndHighlightItems clear all
		// matches.
		searchBarEditText.addTextChangedListener( new FMSTextChangedListener() {

			@Override
			public void afterTextChanged( Editable s ) {
				findAndHighlightItems(s.toString());
			}
		} );
		searchBarUpButton = rootView.findViewById( R.id.searchBarUpButton );
		searchBarUpButton.setOnClickListener( new FMSDebouncingOnClickListener()
		{
			@Override
			public void doClick(View v)
			{
				findPreviousSearchMatch();
			}
		} );
		searchBarDownButton = rootView.findViewById( R.id.searchBarDownButton );
		searchBarDownButton.setOnClickListener( new FMSDebouncingOnClickListener()
		{
			@Override
			public void doClick(View v)
			{
				findNextSearchMatch();
			}
		} );
		searchBarCloseButton = rootView.findViewById( R.id.searchBarCloseButton );
		searchBarCloseButton.setOnClickListener( new FMSDebouncingOnClickListener()
		{
			@Override
			public void doClick(View v)
			{
				// Closing hides the bar and keyboard, empties the field, clears highlights and
				// restores the index button that opening the find bar hid.
				searchBarContainer.setVisibility(View.GONE);
				DMPKeyboardHelper.hideVirtualKeyboard(activity, searchBarEditText);
				searchBarEditText.setText("");
				mWebview.clearMatches();
				showIndexButton();
			}
		} );
		
		FMSTextView titleView = rootView.findViewById( R.id.document_title_textview );
		titleView.setText( getDocumentTitle() );

		titleLayout = rootView.findViewById( R.id.document_root_titlebar );

		// Load web view
		mWebview = rootView.findViewById( R.id.document_article_webview );
		// Overridden further down by SCROLLBARS_OUTSIDE_OVERLAY, which is the style in effect.
		mWebview.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		JavaScriptInterface aJSI = new JavaScriptInterface();
		aJSI.setListener( this );

		// Page scripts reach the bridge under this name; sectionsDidChange and domReady also call
		// JavaScriptInterface.getSections through it.
		mWebview.addJavascriptInterface( aJSI, "JavaScriptInterface" );

		Map<String, String> cookieMap = DMPCloudinaryHelper.getCookie();

		CookieManager cookieManager = CookieManager.getInstance();
		Set<String> keys = cookieMap.keySet();

		// Each key is used as the cookie URL and its value as the cookie string; a failure is
		// logged for that key and the loop goes on with the rest.
		for (String key: keys) {
			try {
				cookieManager.setCookie( key, cookieMap.get( key ) );
			} catch (Throwable e) {
				FMSLog.e("cookieManager.setCookie("+key+", "+cookieMap.get( key )+")", e);
			}
		}

		// The delegating client forwards shouldOverrideUrlLoading and onPageFinished to this
		// fragment.
		FMSDelegatingWebViewClient aWVC = new FMSDelegatingWebViewClient(this);
		mWebview.setWebViewClient( aWVC );
		WebSettings aWS = mWebview.getSettings();
		// JavaScript and DOM storage are needed by the page scripts; pinch zoom works without
		// on-screen controls; file access is on for the file base URL while file URLs may not
		// reach other origins.
		aWS.setJavaScriptEnabled( true );
		aWS.setJavaScriptCanOpenWindowsAutomatically( true );
		aWS.setDomStorageEnabled( true );
		aWS.setBuiltInZoomControls( true );
		aWS.setDisplayZoomControls( false );
		aWS.setAllowUniversalAccessFromFileURLs( false );
		aWS.setAllowFileAccessFromFileURLs( false );
		aWS.setAllowFileAccess( true );

		// Returning true consumes the long press, so the WebView's default long-press handling
		// does not run.
		mWebview.setOnLongClickListener( new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		} );

		mWebview.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage msg) {

				// Page console output goes to the debug log, adding source and line only when a
				// source id is present.
				if( msg != null && msg.message() != null ) {
					FMSLog.d("Chrome console message: " + msg.message() + (( msg.sourceId() != null && !msg.sourceId().isEmpty())? "\nsource: " + msg.sourceId() + " line: " + msg.lineNumber() : ""));
				}

				return super.onConsoleMessage(msg);
			}
		});

		mWebview.getSettings().setUseWideViewPort( true );
		mWebview.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
		mWebview.setScrollbarFadingEnabled( false );

		// Reset before loading so jumpToSectionViaURL defers until domReady reports the new page.
		isPageFinished = false;
		loadContent();
	}

	@Override
	public void OnDocumentChanged() {
		// Any change to the document rebuilds and reloads the whole page through loadContent.
		loadContent();
	}

	// Loads the URL now if the page has finished loading, otherwise once domReady() is called
	public void jumpToSectionViaURL(String url) {
		// Stored in both cases; domReady passes it through this method again once the page is
		// ready.
		urlToLoadWhenFinished = url;
		if (isPageFinished)
			mWebview.loadUrl(url);
	}

	/**
	 * Presents the index first, then asks the page for the visible section asynchronously; the
	 * callback updates currentSection and the already presented index.
	 */
	void sectionsClicked() {
		if(nestedList != null) {
			DMPDocumentIndexFragment indexFrag = new DMPDocumentIndexFragment();
			indexFrag.setArguments( this, mWebview, getDocumentTitle(), getDocumentSyvirexId() );
			indexFrag.setSectionsByDefault(currentSection);
			indexFrag.setExpandedList( nestedList );

			present( indexFrag, true, null );

			mWebview.evaluateJavascript("GetVisibleSectionID()", value -> {
				String newValue = value;
				// Strip the quotes around the returned JS string
				if (value != null && value.startsWith("\"")) {
					// For example "\"sec-2\"" becomes sec-2.
					newValue = value.substring(1, value.length() - 1);
				}
				currentSection = newValue;

				indexFrag.loadSectionsIntoView(newValue != null ? newValue : "");
				// Save current Pos
				indexFrag.savePosWebView();
			});
		}
	}

	/**
	 * Depth-first and pre-order: a parent is added before its children, each wrapped with its
	 * parent, so A with children B (holding D) and C flattens to A, B, D, C.
	 */
	private void attachItemToParent(NLevelItem curItem, List<NLevelItem> flatList) {
		flatList.add(curItem);
		if(curItem.getWrappedObject().getHasItems() != null) {
			for (JavaScriptInterface.HtmlSections aSection : curItem.getWrappedObject().getItemsList()) {
				NLevelItem nestedLevelItem = new NLevelItem(aSection, curItem, activity);
				attachItemToParent(nestedLevelItem, flatList);
			}
		}
	}

	private  List<NLevelItem> getNestedListFromSectionList(ArrayList<JavaScriptInterface.HtmlSections> htmlSections) {
		ArrayList<NLevelItem> itemList = new ArrayList<>();

		// A null or empty input yields an empty list rather than null, so domReady will request
		// sections again later.
		if(htmlSections != null && htmlSections.size()>0) {
			for (JavaScriptInterface.HtmlSections aSection : htmlSections) {
				NLevelItem nestedLevelItem = new NLevelItem(aSection, null, activity);
				attachItemToParent(nestedLevelItem, itemList);
			}
		}
		return itemList;
	}

	@Override
	public void onSectionsReceived(ArrayList<JavaScriptInterface.HtmlSections> resultList) {
		this.nestedList =  getNestedListFromSectionList(resultList);
		// Relies on timer having been started in domReady before the sections were requested.
		FMSLog.v("Sections for docId: " + document.getDocumentId().getPackedId() + " loaded in: "+timer.timeSinceStart());
	}

	@Override
	public void onSectionSelected(String sectionID) {
		currentSection = sectionID;
	}

	@Override
	public void showIndexButton() {
		// Looked up fresh each time; once the fragment is detached the callback does nothing, and
		// view changes are posted to the UI thread where they must run.
		DMPMainActivity activity = (DMPMainActivity)(getActivity());
		if(activity!=null)
			activity.runOnUiThread(()-> sectionsImageView.setVisibility( View.VISIBLE ));
	}

	@Override
	public void hideIndexButton() {
		DMPMainActivity activity = (DMPMainActivity) (getActivity());
		if(activity != null)
			activity.runOnUiThread(()-> sectionsImageView.setVisibility( View.GONE ));
	}

	@Override
	public void fullScreenOn() {
		// Hides the navigation bar and title bar together; fullScreenOff shows both again.
		DMPMainActivity activity = (DMPMainActivity) (getActivity());
		if(activity != null) {
			activity.runOnUiThread(()->  {
				getNavigationController().setNavigationBarHidden(true);
				titleLayout.setVisibility(View.GONE);
			});
		}
	}

	@Override
	public void fullScreenOff() {
		DMPMainActivity activity = (DMPMainActivity) (getActivity());
		if(activity != null) {
			activity.runOnUiThread(()-> {
				getNavigationController().setNavigationBarHidden(false);
				titleLayout.setVisibility(View.VISIBLE);
			});
		}
	}

	@Override
	public void viewDidAppear(boolean animated) {
		super.viewDidAppear(animated);

		 // A urlToLoad argument goes through jumpToSectionViaURL, so it is deferred if the page
		 // has not finished loading.
		 Bundle args = getArguments();
		 if(args!=null) {
			 String urlToLoad = args.getString("urlToLoad");
			 if (null != urlToLoad) {
				 jumpToSectionViaURL(urlToLoad);
			 }
		 }
    }
	
	@Override
	public boolean hidesBottomBarWhenPushed()
	{
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bus subscription serves this view's page; a new view makes its own in loadContent.
		if (subscribeToAssetsDownload != null) {
			subscribeToAssetsDownload.unsubscribe();
			subscribeToAssetsDownload = null;
		}
	}

	@Override
	public void sectionsDidChange() {

		DMPMainActivity activity = (DMPMainActivity) (getActivity());
		if(activity != null) {
			// After a 100 ms delay the page's getSections() result is passed back to the bridge,
			// which arrives in onSectionsReceived.
			activity.runOnUiThread(() -> new Handler().postDelayed(() -> {
				mWebview.loadUrl("javascript: JavaScriptInterface.getSections( getSections() );");
			}, 100));
		}
	}

	@Override
	public void addAnalyticsEvent(String eventName, Map<String, Object> params) {
		DMPAmplitudeAnalytics.logEvent(eventName, params);
	}

	@Override
	public void domReady() {
		DMPMainActivity activity = (DMPMainActivity) (getActivity());
		if(activity != null) {
			// Runs after 100 ms on the UI thread, in order: mark the page finished, enable
			// JavaScript navigation, request sections if none are held, replay a pending URL, then
			// scroll to an anchor or run a script, and last dismiss the spinner.
			activity.runOnUiThread(()-> new Handler().postDelayed(() -> {
				isPageFinished = true;

				initJSNavigation(mWebview, true);

				if (nestedList == null || nestedList.isEmpty()) {
					timer = new DMTimer(20.0);
					timer.start();
					mWebview.loadUrl("javascript: JavaScriptInterface.getSections( getSections() );");
				}

				if (urlToLoadWhenFinished != null) {
					jumpToSectionViaURL(urlToLoadWhenFinished);
				}

				Bundle bundle = getArguments();
				if (bundle != null) {
					String anchor = bundle.getString("anchorName");
					if (anchor != null) {
						// An anchorName of intro becomes #intro and runs
						// scrollToDiv('#intro',0,0);.
						if (!anchor.startsWith("#"))
							anchor = "#" + anchor;

						String js = "scrollToDiv(" + "'" + anchor + "'" + "," + "0,0);";
						mWebview.evaluateJavascript(js, null);
					}
					else {
						// A javascriptToCall argument is used only when no anchorName is given.
						String javascript = bundle.getString("javascriptToCall");
						if(javascript!=null)
							mWebview.evaluateJavascript(javascript, null);
					}
				}
				activityIndicator.dismiss();
			}, 100));
		}
	}

	protected String getContent()
	{
		// topicNote is null for content other than the default.
		return document.getHtmlContent( sqLiteDatabaseManager, topicNote );
	}

	public void loadContent()
	{
		String body = getContent();
		String contentId = document != null ? document.getDocumentId().getContentId() : DMPApplication.getInstance().getDefaultContentId();
		// The trailing slash makes relative image and script paths in the HTML resolve inside the
		// content's database folder instead of its parent.
		final String baseUrl = Uri.fromFile( DMPStorageHelper.getInstance().getDatabaseFolderForContentId( contentId ) ).toString() + "/";
		mWebview.loadDataWithBaseURL( baseUrl, body, "text/html", "utf-8", null );

		// Called on every load so assets still missing after a document change are fetched too.
		startDownloadMissingAssets();

		mWebview.setOnKeyListener( new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false lets the back key keep its normal handling after the WebView
				// reacts.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					FMSLog.v("DMPDocumentController loadContent(): onKeyListener");
					mWebview.loadUrl("");
				}
				return false;
			}
		} );
	}

	private Subscription subscribeToAssetsDownload(){
		// Only progress and connection events act: progress swaps one image,
		// waiting-for-connection start resets all images, and its stop restarts the download;
		// stream errors go to telemetry.
		return rxBus.toObserverable()
				.subscribe( event -> {
					if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadStart) {

					} else if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadProgress) {
						UpdateEvents.UpdateOnDemandAssetsDownloadProgress progressEvent = (UpdateEvents.UpdateOnDemandAssetsDownloadProgress) event;
						updateImgSrc(progressEvent.idInDoc, progressEvent.assets);

					} else if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadError) {

					} else if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadComplete) {

					} else if (event instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStart) {

						updateAllImagesSrc();

					} else if (event instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStop) {

						startDownloadMissingAssets();
					}
				}, e -> {
					telemetry.addTelemetryEntry( "dm-error-rx-throw", "document_controller_subscribe_to_assets_download", e );
				} );
	}

	private void startDownloadMissingAssets() {

		FragmentActivity currentActivity = getActivity();

		// Does nothing when the document has no assets left to download.
		if(document != null && !document.getAssetsToDownload().isEmpty()) {

			// The subscription is made before the download starts, so this fragment is listening
			// when the manager posts its events.
			if (subscribeToAssetsDownload == null)
				subscribeToAssetsDownload = subscribeToAssetsDownload();

			if (assetDownloadManager != null && assetDownloadManager.isRunning)
				return;

			if (assetDownloadManager == null)
				assetDownloadManager = new OnDemandAssetsDownloadManager(currentActivity, document.getDocumentId().getContentId());

			// The item list is set again on every start from the document's current assets.
			assetDownloadManager.setItemsForDownload(document.getAssetsToDownload());
			assetDownloadManager.startDownload();
		}
	}

	private void updateImgSrc(Integer idInDoc, DMPAsset asset ) {
		//get temporary image for image with not downloaded src
		String src = document.getCachedSrc(asset.getAssetId());
		// An empty cached source leaves the image as it is.
		if (src.isEmpty()) return;

		changeImgSrc(idInDoc, src);
	}

	private void changeImgSrc(Integer idInDoc, String newSrc ) {
		//change src for image with given idInDoc
		ValueCallback<String> listener = value -> {
			// If the page answers with the string null, the same call is sent once more after one
			// second without a listener, so at most two attempts are made.
			if(value.equals("null")) {  // js error value is string null
				new Handler().postDelayed(() -> {
					String changeSrc = "changeImgSrc('" + idInDoc.toString() + "','" + newSrc + "');";
					mWebview.evaluateJavascript(changeSrc, null);
				}, 1000);
			}
		};

		// With id 12 and source img/a.png the script is changeImgSrc('12','img/a.png');.
		String changeSrc = "changeImgSrc('" + idInDoc.toString() + "','" + newSrc + "');";
		mWebview.evaluateJavascript(changeSrc, listener);
	}

	private void updateAllImagesSrc() {
		// Entries whose asset is null are logged and skipped; the others get their found source or
		// the placeholder.
		HashMap<Integer, DMPAsset> allAssets = document.getAssetsToDownload();
		for (Integer assetIdInDoc: allAssets.keySet()) {

			DMPAsset asset = allAssets.get(assetIdInDoc);
			if (asset == null) {
				FMSLog.e("DMPArticleFragment.updateAllImagesSrc: Asset for id " + assetIdInDoc + " was null");
				continue;
			}

			//get downloaded images src

			File imageDirectory = storageHelper.getCategoryFolderForContentId(document.getDocumentId().getContentId(), AssetCategories.AssetCategoryImage);
			File cacheImageDirectory = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);

			// The document searches the content image folder and the cached image folder for the
			// asset's file; an empty result means it was not found in either.
			String src = document.findFileAndGetNewSrc(imageDirectory, cacheImageDirectory, asset.getAssetId());

			if (src.isEmpty())
				src = "placeholderImgUnavailable.png";

			changeImgSrc(assetIdInDoc, src);
		}
	}

	@Override
	protected List<FMSBarButtonItem> getRightItems()
	{
		List<FMSBarButtonItem> result = new ArrayList<>();

		// The popup is rebuilt on each click, so the follow title reflects the bookmark state at
		// that moment.
		FMSBarButtonItem actionsItem = newVerticalMoreBarButtonItem( new FMSDebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				Activity wrapper = getActivity();
				PopupMenu popup = new PopupMenu( wrapper, view );

				popup.setOnMenuItemClickListener( ( item ) -> {

					int itemId = item.getItemId();
					if (itemId == R.id.about_this_topic) {
						showAboutThisTopic();
					} else if (itemId == R.id.topic_feedback) {
						showTopicFeedbackAlert();
					} else if (itemId == R.id.follow_unfollow) {
						// Toggles the follow state; a new bookmark is added at position 0.
						if (bookmarkStorage.contains( bookmark )) {
							bookmarkStorage.deleteFromBookmarks( bookmark );
						} else {
							bookmarkStorage.addToBookmarks( bookmark, 0 );
						}
					} else if (itemId == R.id.find) {

						// Hides the index button while the find bar is open; the keyboard is shown
						// after 100 ms, once the field has focus.
						hideIndexButton();

						searchBarContainer.setVisibility(View.VISIBLE);
						searchBarEditText.requestFocus();
						searchBarEditText.postDelayed(() -> {
							DMPKeyboardHelper.showVirtualKeyboard(wrapper, searchBarEditText);
						}, 100);
					} else if (itemId == R.id.share) {
						// The share URL is built from the Syvirex id; the HTML body is converted
						// to text by Html.fromHtml before being put into EXTRA_HTML_TEXT.
						String shareUrl = String.format( getString( R.string.dmp_share_topic_url_format ), getDocumentSyvirexId());

						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("text/plain");

						String subject = String.format( getString( R.string.dmp_share_topic_subject_format ), getDocumentTitle() );
						String bodyPlain = String.format( getString( R.string.dmp_share_topic_body_format_plain ), shareUrl, getDocumentTitle());
						String bodyHtml = String.format( getString( R.string.dmp_share_topic_body_format_html ), shareUrl, getDocumentTitle());

						i.putExtra(Intent.EXTRA_SUBJECT, subject);
						i.putExtra(Intent.EXTRA_TEXT, bodyPlain);
						i.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(bodyHtml).toString());
						startActivity(Intent.createChooser(i, ""));
					}

					return false;
				} );

				MenuInflater inflater = popup.getMenuInflater();
				Menu menu = popup.getMenu();
				inflater.inflate( R.menu.document_fragment_menu, menu );

				MenuItem followTopic = menu.findItem( R.id.follow_unfollow );

				if (bookmarkStorage.contains( bookmark )) {
					followTopic.setTitle( R.string.document_fragment_unfollow_topic );
				} else {
					followTopic.setTitle( R.string.document_fragment_follow_topic );
				}

				// The follow item is hidden when no bookmark was built, which happens when the
				// arguments lacked contentId or docId.
				followTopic.setVisible(bookmark != null);

				// The about item stays visible unless the resource flag turns it off.
				if(!getResources().getBoolean( R.bool.dmp_supports_about_this_topic ))
					menu.findItem( R.id.about_this_topic ).setVisible(false);

				popup.show();
			}
		} );
		result.add( actionsItem );

		return result;

	}

	private void findAndHighlightItems(String text) {
		if(text!=null && !text.isEmpty()) {
			// Each search replaces the previous find listener on the WebView.
			mWebview.findAllAsync(text);
			mWebview.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
				mCurrentSearchMatch = activeMatchOrdinal + 1;
				mSearchAmount = numberOfMatches;

				if (isDoneCounting) {
					// Each step back reports again through this listener, so starting at match 3
					// it steps to 2, then 1, where blockSearch is set; matches of 50 or more are
					// left where they are.
					if (mCurrentSearchMatch == 1) {
						blockSearch = true;
					} else if (mCurrentSearchMatch > 1 && mCurrentSearchMatch < 50 && numberOfMatches > 0 && !blockSearch) {
						findPreviousSearchMatch();
					}
				}
				// With no matches, a saved scroll position is restored once counting is done.
				if (numberOfMatches == 0 && isPosWebViewSaved() && isDoneCounting) {
					setSavedPosWebView();
				}
			});
		} else {
			mWebview.clearMatches();
		}
	}

	public void findNextSearchMatch() {
		// With no matches, neither direction moves; true searches forward and false backward.
		if (mSearchAmount > 0)
			mWebview.findNext(true);
	}

	public void findPreviousSearchMatch() {
		if (mSearchAmount > 0)
			mWebview.findNext(false);
	}

	public void setSavedPosWebView() {
		if (mWebview != null && currentPosWebView > 0) {
			// For example a content height of 2000 at scale 1.5 gives 3000 px, and a saved 25
			// percent scrolls to 750.
			float webViewContentHeightPx = mWebview.getContentHeight() * mWebview.getScale();
			float newScroll = webViewContentHeightPx * (currentPosWebView/100f);
			mWebview.setScrollY((int) newScroll);
		}
	}

	public boolean isPosWebViewSaved() {
		// -1 marks no saved position; every other value, including 0, counts as saved.
		return currentPosWebView != -1;
	}

	public void showAboutThisTopic() {
		mWebview.evaluateJavascript("showAboutThisTopic();", null );
	}

	private void takeScreenshotAndShowTopicFeedback() {
		try {
			// Draws the whole window's root view into an ARGB_8888 bitmap and writes it as a PNG
			// to the cache directory, replacing any earlier screenshot.
			View decorView = activity.getWindow().getDecorView();
			View rootView = decorView.getRootView();

			Bitmap screenShot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas( screenShot );
			rootView.draw(canvas);

			File screenshot = new File( activity.getCacheDir(), "screenshot.png" );

			FileOutputStream fos = new FileOutputStream(screenshot);
			screenShot.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();

			showTopicFeedback( screenshot );
		} catch(Exception e) {
			// Any failure while capturing or writing still opens the feedback screen, just without
			// a screenshot.
			showTopicFeedback( null );
		}

	}

	private void showTopicFeedback( File screenshot ){
		// screenshot may be null; the details carry the document id, title and current section.
		DMPFeedbackFragment controller = new DMPFeedbackFragment();
		controller.setScreenshotFile(screenshot);
		DMPTopicFeedbackDetails details = new DMPTopicFeedbackDetails();
		details.id = getDocumentSyvirexId();
		details.title = getDocumentTitle();
		details.section = currentSection;
		controller.setFeedbackDetails( details );

		FMSNavigationController navigationController = getNavigationController();
		if( navigationController != null ) {
			// The navigation bar is shown again before pushing, since full-screen mode may have
			// hidden it; nothing happens without a navigation controller.
			navigationController.setNavigationBarHidden( false );
			navigationController.push( controller, true );
		}
	}

	public void showTopicFeedbackAlert() {
		// Yes captures a screenshot before opening feedback, No opens it without one.
		FMSAlertController alert = new FMSAlertController(activity, R.string.dmp_topic_feedback_alert_title, R.string.dmp_topic_feedback_alert_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert );

		alert.addAction( new FMSAlertAction( R.string.fms_yes, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> takeScreenshotAndShowTopicFeedback() ) );
		alert.addAction( new FMSAlertAction( R.string.fms_no, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> showTopicFeedback(null) ) );

		alert.show();
	}

	@Override
	public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
		// Always returns true, so the WebView never loads any link itself; schemes not listed
		// below are ignored.
		Uri url = request.getUrl();

		String url_string = url.toString();
		String scheme = url.getScheme();
		switch( scheme) {
			case "http" :
			case "https" :
				// http and https links open in a custom tab outside this WebView.
				CustomTabsIntent.Builder aBuilder;
				aBuilder = new CustomTabsIntent.Builder();

				//Colorize toolbars
				aBuilder.setToolbarColor( getResources().getColor( R.color.dmpPrimaryColor ) );
				CustomTabsIntent aTabsIntent = aBuilder.build();

				//launch the URL in a chrome custom tab
				aTabsIntent.launchUrl( activity, url );
				break;
			case "video":
				Intent intent = new Intent( android.content.Intent.ACTION_VIEW );
				Uri data = Uri.parse( url_string.replace( "video:", "" ) );
				intent.setDataAndType( data, "video/*" );
				activity.startActivity( Intent.createChooser( intent, "Video view" ) );
				break;

			case "dmpr":
				String dmpDestination = url_string.replace("dmpr://", "");

				String dmpResultsAnchorId = "";

				if(dmpDestination.split("#")[0].length() > 0) {
					try {
						int syvirexId = Integer.parseInt( dmpDestination.split("#")[0] );
						if(dmpDestination.split("#").length > 1)
							dmpResultsAnchorId = dmpDestination.split("#")[1];
						DMPDocumentId docId = new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), syvirexId);
						activity.openDocumentWithAnchorAndTitle(docId, dmpResultsAnchorId, null, false);

						Map<String, String> telemetryParams = new LinkedHashMap<>();
						telemetryParams.put( "document-id", String.valueOf( syvirexId ) );
						telemetryParams.put( "syvirex-id", docId.getSyvirexId() );
						telemetryParams.put("content-id", docId.getContentId());

						if( dmpResultsAnchorId != null && dmpResultsAnchorId.length() > 0 )
							telemetryParams.put( "anchor", dmpResultsAnchorId );

						telemetry.addTelemetryEntry( "dm-opened-from-results", telemetryParams );
					} catch (NumberFormatException aException) {
						aException.printStackTrace();
					}
				}

				break;
			// Each content id is tried in order and the first whose DMPDocumentId has a non-zero
			// packed id is opened, with the fragment turned into a #-prefixed anchor.
			case "dmpe":
				// The host holds the document id, the fragment holds the anchor
				String EUID = url.getHost();

				for (String contentId : DMPApplication.getInstance().getContentIds()) {
					DMPDocumentId docId = new DMPDocumentId(contentId, EUID);

					if (docId.getPackedId() != 0) {

						String anchorId = url.getFragment();
						if(anchorId != null)
							anchorId = "#" + anchorId;
						activity.openDocumentWithAnchorAndTitle(docId, anchorId, null, false);

						break;
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onPageFinished(FMSDelegatingWebViewClient client, WebView webView, String url )
	{
		FMSWebViewClientDelegate.super.onPageFinished(client, webView, url);
		// The WebView is made visible once the page has finished loading.
		mWebview.setVisibility(View.VISIBLE);
	}
}
