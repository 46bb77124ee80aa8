/*
 * Loads an article's title, template name and zipped HTML body from the article database, rewrites
 * its video and image tags, and renders it through a Mustache template from the templates folder.
 * fillFullArticleViewData must run before getHtmlContent, because it sets mContent and
 * mTemplateName and then calls processHTML. processHTML swaps each video tag for a play-button
 * link and points placeholder images at local or cached files, queuing missing ones in
 * assetsToDownload. When the stored body is empty, the body is fetched from the webservice
 * asynchronously, then reprocessed, and the registered listener is told. fillSearchData fills only
 * the title, label, leader text and pubtype.
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.request.DMPDocumentRequest;
import com.syvirex.dmp.ui.controllers.vReader.DMPOnDocumentChangedListener;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.updates.model.DMPService;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DMPArticleDocument extends DMPDocument {
    /**
     * Maps section title to anchor name in index_id order; a repeated title keeps its first
     * position but takes the later anchor. It is null until fillFullArticleViewData runs.
     */
    private LinkedHashMap<String, String> mTitleAnchorNameAnchor;
    private String mContent = "";
    private String mTopicTypeLabel = "";
    private String mTopicLeaderText = "";
    /**
     * Used only if no query has set it; fillFullArticleViewData overwrites it with the article
     * type's template column.
     */
    private String mTemplateName = "article";
    private String mPubType = "";
    /**
     * Maps image_id to full_filename for this article; it is rebuilt on every
     * processHtmlContentForImages call.
     */
    private HashMap<Integer, String> allDocumentImages;
    protected DMPStorageHelper storageHelper;
    protected DMPDatabaseHelper dbHelper;
    /**
     * newOperatingMode picks the offline alert text, while currentOperatingMode decides whether
     * the local image folder may be used.
     */
    protected DMPIntPreference newOperatingMode;
    protected DMPIntPreference currentOperatingMode;
    private DMPOnDocumentChangedListener onDocumentChangedListener = null;

    /**
     * Leaves the helpers and mode preferences null; only the two-argument constructor sets what
     * image processing and the offline alert read.
     */
    public DMPArticleDocument(DMPDocumentId documentId) {
        super(documentId);
    }

    public DMPArticleDocument(DMPDocumentId documentId, Context context) {
        this(documentId);
        storageHelper = DMPStorageHelper.getInstance();
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(documentId.getContentId());
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
    }

    /**
     * @param stringWithVideoTags: The string contains html code with all html tags
     * @return The video tag "<video ...></video>
     */
    private static String getVideoHTMLTag(String stringWithVideoTags) {
        // Callers prepend "<video ", so the start is 0. Example: "<video src=\"a.mp4\"></video>x"
        // finds "</video>" at 19, adds its length 8, and returns the first 27 characters. Without
        // a closing tag, the first "/>" after the start of the string ends the tag.
        int startOfFirstVideoTag = stringWithVideoTags.indexOf("<video ");
        int endOfFirstVideoTag = stringWithVideoTags.indexOf("</video>");

        if (endOfFirstVideoTag != -1) {
            endOfFirstVideoTag = endOfFirstVideoTag + 8;
        } else {
            // Self-closing tag i.e. <video ... />
            // Find the end of the tag and add 2 for characters "/>"
            endOfFirstVideoTag = stringWithVideoTags.indexOf("/>") + 2;
        }

        String videoTag = stringWithVideoTags.substring(startOfFirstVideoTag,
                endOfFirstVideoTag);
        return videoTag;
    }

    /**
     * @return The value of the first attribute with this name in the tag, such as the URL of
     * src="...", or "" when the attribute is absent.
     */
    private static String getAttributeValue(String html, String name) {
        // Example: for name "src" and the tag <video src="a.mp4">, the prefix is src=" and the
        // text up to the next quote, a.mp4, is returned.
        String prefix = name + "=\"";
        int startOfAttribute = html.indexOf(prefix);
        if (startOfAttribute < 0) {
            return "";
        }
        String valuePart = html.substring(startOfAttribute + prefix.length());
        return valuePart.substring(0, valuePart.indexOf("\""));
    }

    public void setOnDocumentChangedListener(DMPOnDocumentChangedListener listener) {
        this.onDocumentChangedListener = listener;
    }

    /**
     * @param stringWithImgTags: The string contains html code with all html tags
     * @return The img tag "<img ...></img>
     */
    private static String getImgHTMLTag(String stringWithImgTags) {
        // Works like getVideoHTMLTag: callers prepend "<img " so the tag starts at 0, and it ends
        // after "</img>" (6 characters) or after the first "/>".
        int startOfImg = stringWithImgTags.indexOf("<img ");
        int endOfImg = stringWithImgTags.indexOf("</img>");

        if (endOfImg != -1) {
            endOfImg += 6; // add tag length
        } else {
            endOfImg = stringWithImgTags.indexOf("/>") + 2;
        }

        return stringWithImgTags.substring(startOfImg, endOfImg);
    }

    private static String getImgSrc(String stringWithImgTags) {
        // Skips the 5 characters of src=" and returns the text up to the next double quote.
        int startOfSrc = stringWithImgTags.indexOf("src=\"") + 5;
        String srcSubstring = stringWithImgTags.substring(startOfSrc);
        int endOfSrc = srcSubstring.indexOf("\"");

        return srcSubstring.substring(0, endOfSrc);
    }

    private static String getImgId(String stringWithImgTags) {
        // An empty result tells processHtmlContentForImages to leave the tag untouched.
        if (!stringWithImgTags.contains("id=\"")) {
            return "";
        }

        int startOfIdSrc = stringWithImgTags.indexOf("id=\"") + 4;
        String idSubstring = stringWithImgTags.substring(startOfIdSrc);
        int endOfIdSrc = idSubstring.indexOf("\"");

        return idSubstring.substring(0, endOfIdSrc);
    }

    public LinkedHashMap<String, String> getAnchorTitleVersusAnchorName() {
        return mTitleAnchorNameAnchor;
    }

    public String getPubType() {
        return mPubType;
    }

    public String getTopicTypeLabel() {
        return mTopicTypeLabel;
    }

    public String getTopicLeaderText() {
        return mTopicLeaderText;
    }


    /**
     * Reads <mTemplateName>.mustache from this content's templates folder and compiles it on every
     * call. It fills a map with font size, body, CSS id and short code, plus an optional note and
     * a dark-mode flag, and returns the rendered text.
     */
    @Override
    public String getHtmlContent(DMPSQLiteDatabaseManager db, DMPStandardTopicNote dmpStandardTopicNote) {
        DMPApplication context = DMPApplication.getInstance();

        StringBuilder stringBuilder = new StringBuilder();

        File templateFolder = DMPStorageHelper.getInstance().getCategoryFolderForContentId(documentId.getContentId(), AssetCategories.AssetCategoryTemplates);
        File templateFullFilename = new File(templateFolder, mTemplateName + ".mustache");

        String template = FMSFile.stringFromFile(templateFullFilename);
        Template compiledTemplate = Mustache.compiler().compile(template);

        // Build template map for rendering.
        HashMap<String, Object> templateMap = new HashMap<>();
        // Stored as a string, for example "16", so the template inserts it as text.
        templateMap.put("fontSize", "" + DMPUserSettings.getInstance().getFontSize());
        templateMap.put("body", mContent);

        String cssIdentifier = DMPApplication.getInstance().getCSSIdForContentId(documentId.getContentId());
        String shortCode = DMPApplication.getInstance().getString(R.string.dmp_content_short_code);

        templateMap.put("cssIdentifier", cssIdentifier);
        templateMap.put("shortCode", shortCode);

        // The note section is added only when a note is passed in. lastUpdate is shown as a locale
        // long date if it parses as ISO 8601; otherwise the raw string is kept.
        if (dmpStandardTopicNote != null) {
            HashMap<String, Object> noteMap = new HashMap<>();

            String lastUpdate = dmpStandardTopicNote.getLastUpdate();
            Date updateDate = FMSDate.dateFromISO8601String(lastUpdate, null);
            if (updateDate != null) {
                java.text.DateFormat format = DateFormat.getLongDateFormat(context);
                lastUpdate = format.format(updateDate);
            }

            noteMap.put("lastUpdate", lastUpdate);
            noteMap.put("text", dmpStandardTopicNote.getText());
            templateMap.put("note", noteMap);
        }

        // The flag is set only when the resource allows dark mode and the system is in night mode;
        // otherwise the key is absent.
        boolean allowDarkMode = context.getResources().getBoolean(R.bool.dmp_supports_dark_mode);
        boolean isDarkMode = (context.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES);
        if (allowDarkMode && isDarkMode) {
            templateMap.put("isDarkMode", "true");
        }

        CharSequence renderedTemplate = compiledTemplate.execute(templateMap);
        stringBuilder.append(renderedTemplate);
        return stringBuilder.toString();
    }

    private String processHtmlContentForVideo(String document) {
        String htmlContentForVideoTag = document;
        if (htmlContentForVideoTag.contains("<video ")) {
            // To support multiple video tags in one document
            String[] htmlSplitParts = htmlContentForVideoTag.split("<video ");

            // The split is used only to count and isolate tags. Part 0 is the text before the
            // first video, so the loop starts at 1 and adds the split-off prefix back.
            for (int i = 1; i < htmlSplitParts.length; i++) {
                String image = getVideoHTMLTag("<video " + htmlSplitParts[i]);
                String url = getAttributeValue(image, "src");
                // An empty poster leaves the plain play-button image without a background.
                String poster = getAttributeValue(image, "poster");
                String height = getAttributeValue(image, "height");
                String imgHtmlForVideo = "<img src=\"file:///android_asset/video_play_button.png\" ";
                // Default height, used when the tag has no height attribute.
                String heightParams = " height=\"123\" ";
                if (url.length() > 0) {

                    if (height != null && height.length() > 0) {
                        heightParams = " height=\"" + height + "\" ";
                    }

                    // If poster not null and has url then use as background
                    if (poster != null && poster.length() > 0) {
                        // Show play button over poster in body of the article
                        imgHtmlForVideo = "<img src=\"file:///android_asset/video_play_button.png\" "
                                + " style=\"background:url(" + poster + ") no-repeat center center scroll; \" ";
                    }

                    String aTagForImage = "<a  href='video:" + url + "' >" + imgHtmlForVideo + heightParams + "/></a>";
                    // String.replace swaps every identical copy of the tag at once, so a repeated
                    // tag is already gone when a later part reaches it. Tags without a src stay
                    // unchanged.
                    htmlContentForVideoTag = htmlContentForVideoTag.replace(image, aTagForImage);
                }
            }
        }

        return htmlContentForVideoTag;
    }

    @Override
    public void fillSearchData(DMPSQLiteDatabaseManager db) {
        // Parameterised by the packed id. If several rows match, the last row's values win.
        String request = "select a.title, a.topic_leader_text, at.label, at.pubtype from article a, article_types at where a.article_type_id = at.article_type_id and a.article_id = ?";
        String[] args = new String[1];
        args[0] = "" + documentId.getPackedId();

        Cursor cursor = db.executeRequest(request, args);

        if (cursor != null) {
            boolean eof = cursor.moveToFirst() == false;
            while (eof == false) {
                mTitle = cursor.getString(cursor.getColumnIndex("title"));
                mTopicTypeLabel = cursor.getString(cursor.getColumnIndex("label"));
                mTopicLeaderText = cursor.getString(cursor.getColumnIndex("topic_leader_text"));
                mPubType = cursor.getString(cursor.getColumnIndex("pubtype"));
                cursor.moveToNext();
                eof = cursor.isAfterLast();

            }
            cursor.close();
        }
    }

    /**
     * Only img tags whose src is exactly "placeholder.png" and whose id is listed in
     * article_images are resolved. A file found locally or in the cache replaces the src;
     * otherwise the image goes to assetsToDownload, which is reset on each call. The id must be
     * numeric, or Integer.valueOf throws NumberFormatException.
     */
    private String processHtmlContentForImages(DMPSQLiteDatabaseManager db, String document) {
        String htmlContentForImgTag = document;
        fillAllDocumentImages(db);

        File assetsLocalFolder = storageHelper.getCategoryFolderForContentId(documentId.getContentId(), AssetCategories.AssetCategoryImage);
        File assetsCachedFolder = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);

        assetsToDownload = new HashMap<>();

        if (htmlContentForImgTag.contains("<img ")) {
            // To support multiple images in one document
            String[] htmlSplitParts = htmlContentForImgTag.split("<img ");
            // Part 0 precedes the first img tag, so scanning starts at index 1.
            for (int i = 1; i < htmlSplitParts.length; i++) {
                String image = getImgHTMLTag("<img " + htmlSplitParts[i]);
                String selectedImageFilename = getImgSrc(image);

                // check file existed in asset folders when the src is "placeholder.png"
                if (selectedImageFilename.equals("placeholder.png")) {
                    String imgId = getImgId(image);
                    if (imgId.length() > 0) {

                        if (allDocumentImages.containsKey(Integer.valueOf(imgId))) {
                            String imgFilename = allDocumentImages.get(Integer.valueOf(imgId));
                            String newSrc = findFileAndGetNewSrc(assetsLocalFolder, assetsCachedFolder, imgFilename);

                            if (!newSrc.isEmpty()) {
                                // replace the old image src for rendering
                                htmlContentForImgTag = htmlContentForImgTag.replace(image, image.replace(selectedImageFilename, newSrc));
                            } else {
                                // add to downloading list
                                addAssetToDownloads(Integer.parseInt(imgId), imgFilename);
                            }
                        }
                    }
                }
            }
        }
        return htmlContentForImgTag;
    }

    private void fillAllDocumentImages(DMPSQLiteDatabaseManager db) {
        // Builds image_id to full_filename pairs. Any earlier map is discarded, even when the
        // query returns no cursor.
        String request = "SELECT * FROM article_images WHERE article_id=" + documentId.getPackedId() + ";";
        Cursor cursor = db.executeRequest(request);
        allDocumentImages = new HashMap<>();
        if (cursor != null) {
            // Read all document images
            if (cursor.moveToFirst()) {
                // A do-while is safe here because moveToFirst has already confirmed at least one
                // row.
                do {
                    allDocumentImages.put(cursor.getInt(cursor.getColumnIndex("image_id")), cursor.getString(cursor.getColumnIndex("full_filename")));
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();
        }
    }

    /**
     * Search the image file in assets folder, return an empty string if not found
     * Order of search:
     * 1. local asset folder
     * 2. cached asset folder
     */
    @Override
    public String findFileAndGetNewSrc(File assetsLocalFolder, File assetsCachedFolder, String filename) {
        // Tries the local folder first and then the cache. A local hit gives a relative path such
        // as "<image category name>/pic.png", a cache hit gives an absolute path, and an empty
        // string means the image must be downloaded.
        String newSrc = "";

        if (imgExistInLocalAssetDir(assetsLocalFolder, filename)) {
            // return the relative path
            newSrc = getLocalSrc(filename);
        }

        if (newSrc.isEmpty()) {
            if (imgExistInCachedAssetDir(assetsCachedFolder, filename)) {
                // return a absolute path
                newSrc = getCachedSrc(filename);
            }
        }

        return newSrc;
    }

    /**
     * Local asset folder check, only used in operating mode 3
     */
    private boolean imgExistInLocalAssetDir(File assetsFolder, String filename) {
        File selectedImageFile = new File(assetsFolder, filename);
        // The local copy counts only when the current mode maps to COMPLETE. In any other mode,
        // local files are ignored even if they exist.
        return (DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()) == DMPOperatingMode.COMPLETE && selectedImageFile.exists());
    }

    /**
     * App cached folder check for assets downloaded from network
     */
    private boolean imgExistInCachedAssetDir(File assetsFolder, String filename) {
        File selectedImageFile = new File(assetsFolder, filename);
        return selectedImageFile.exists();
    }

    private String getLocalSrc(String filename) {
        return AssetCategories.AssetCategoryImage.getName() + "/" + filename;
    }

    @Override
    public String getCachedSrc(String filename) {
        // Absolute path inside the cached image category folder, for images downloaded over the
        // network.
        return new File(storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage), filename).getAbsolutePath();
    }

    /**
     * Looks up the asset record by image category and filename and keys it by image id, so the
     * same id queued twice keeps the last asset. If no record is found, the failure is logged and
     * the tag keeps its placeholder.
     */
    private void addAssetToDownloads(int imageId, String imgFilename) {
        DMPAsset asset = dbHelper.findAsset(AssetCategories.AssetCategoryImage.getValue(), imgFilename);
        if (asset != null) {
            assetsToDownload.put(imageId, asset);
        } else {
            FMSLog.e("Failed to find an image called " + imgFilename + " when trying to render article " + documentId.getSyvirexId() + " from " + documentId.getContentId());
        }
    }

    /**
     * Resets the anchor map and reads title, template and body. A stored body is unzipped at once.
     * An empty body starts a webservice download when online, or an alert when offline.
     * processHTML then runs on whatever mContent holds, and the section anchors are loaded last.
     */
    @Override
    public void fillFullArticleViewData(DMPSQLiteDatabaseManager db) {
        mTitleAnchorNameAnchor = new LinkedHashMap<String, String>();

        String request = "SELECT a.title, a.body, at.template FROM article a, article_types at WHERE a.article_type_id = at.article_type_id AND a.article_id=" + documentId.getPackedId() + ";";
        Cursor cursor = db.executeRequest(request);

        if (cursor != null) {
            boolean eof = cursor.moveToFirst() == false;
            while (eof == false) {
                mTitle = cursor.getString(cursor.getColumnIndex("title"));
                mTemplateName = cursor.getString(cursor.getColumnIndex("template"));
                byte[] articleData = cursor.getBlob(cursor.getColumnIndex("body"));
                // A blob of 0 or 1 bytes counts as not stored locally.
                if ((articleData.length > 1) == true) {
                    // Unzip article content
                    mContent = unzipContent(articleData);

                } else {
                    if (FMSUtils.isOnline() == true) {
                        DMPService service = FMSWebservice.FMSWebservice(DMPService.class);

                        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(new DMPEnvironment(documentId.getContentId()));
                        payload.request = new DMPDocumentRequest(documentId.getPackedId());

                        // Times out after 60 seconds, runs on a new thread and delivers results on
                        // the main thread. onNext acts only on status 200 with an octet-stream
                        // body; errors and completion are ignored, so the earlier content stays.
                        service.document(DMPApplication.getInstance().getAppId(), payload)
                                .timeout(60, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread()) // Return data on UI thread
                                .subscribe(new Subscriber<Response>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }

                                    @Override
                                    public void onNext(Response response) {
                                        if (response.getStatus() == 200) {
                                            TypedInput body = response.getBody();
                                            if (body.mimeType().equals("application/octet-stream")) {
                                                try {
                                                    byte[] data = FMSUtils.byteArrayFromInputStream(body.in());

                                                    // Unzip article content
                                                    mContent = unzipContent(data);

                                                    // Reprocessing is needed because the synchronous
                                                    // processHTML call ran before this data arrived. The
                                                    // listener is told only after the content is ready.
                                                    processHTML(db);
                                                    if (onDocumentChangedListener != null) {
                                                        onDocumentChangedListener.OnDocumentChanged();
                                                    }
                                                } catch (IOException e) {
                                                    // An IOException while reading the stream is only
                                                    // printed, and the listener is not called.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    }
                                });
                    } else {
                        // The alert shows only if an activity is in the foreground; otherwise
                        // nothing tells the user the body is missing.
                        FMSActivity activity = FMSActivity.foregroundActivity();
                        if (activity != null) {
                            int operatingMode = newOperatingMode.get();
                            int alertTitle, alertMessage;
                            // In COMPLETE or PARTIAL mode, the message says the install is
                            // incomplete; in any other mode, it says the content is online only.
                            if (operatingMode == DMPOperatingMode.COMPLETE || operatingMode == DMPOperatingMode.PARTIAL) {
                                alertTitle = R.string.alert_install_incomplete_title;
                                alertMessage = R.string.alert_install_incomplete_message;
                            } else {
                                alertTitle = R.string.alert_online_only_title;
                                alertMessage = R.string.alert_online_only_message;
                            }
                            // Posted to the UI thread because this method may run off it, as the
                            // interrupt check below allows.
                            activity.runOnUiThread(() -> {
                                FMSAlertController alertController = new FMSAlertController(activity, alertTitle, alertMessage, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                                alertController.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                                alertController.show();
                            });
                        }

                    }
                }
                cursor.moveToNext();
                eof = cursor.isAfterLast();
            }

            cursor.close();
        }

        // Runs even when the download is still pending, which processes the existing content, at
        // first the empty default.
        processHTML(db);

        request = "SELECT afs.title, asa.anchor_name FROM article_full_section afs, article_section_anchor asa WHERE afs.article_id = " + documentId.getPackedId() + "  and asa.article_id = afs.article_id and asa.anchor_id = afs.anchor_id order by afs.index_id;";
        cursor = db.executeRequest(request);

        if (cursor != null) {
            boolean eof = cursor.moveToFirst() == false;
            // Stops early if the loading thread is interrupted, leaving a partial anchor map.
            while (eof == false && !Thread.currentThread().isInterrupted()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String anchorName = cursor.getString(cursor.getColumnIndex("anchor_name"));
                mTitleAnchorNameAnchor.put(title, anchorName);
                cursor.moveToNext();
                eof = cursor.isAfterLast();
            }
            cursor.close();
        }
    }

    /**
     * Videos are handled first. The play-button img tags they add do not use placeholder.png, so
     * the image pass leaves them unchanged.
     */
    private void processHTML(DMPSQLiteDatabaseManager db) {
        if (mContent != null) {
            mContent = processHtmlContentForVideo(mContent);
        }
        if (mContent != null) {
            mContent = processHtmlContentForImages(db, mContent);
        }
    }
}
