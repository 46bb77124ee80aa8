/*
 * Loads one image record from a content database and renders it as HTML through a Mustache
 * template. fillFullArticleViewData reads the title and filenames, then looks for the full image
 * first in the content's image folder and then in the shared cache. If neither has it, the image
 * is queued for download and a placeholder is used. The chosen path is kept in mCurrentFilename,
 * so getHtmlContent, which fills the template map from the database, should run after
 * fillFullArticleViewData. Use the two-argument constructor for anything that reaches the storage
 * helper, database helper or operating mode, because the one-argument constructor leaves those
 * fields null.
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DMPImageDocument extends DMPDocument
{
    protected DMPDatabaseHelper dbHelper;
    private String mFullFilename;
    private String mThumbnailFilename;
    /**
     * Set by fillFullArticleViewData to one of three values: a path relative to the content folder
     * (category name, slash, filename), an absolute cache path, or "placeholder.png".
     * getHtmlContent passes it unchanged as "image-url".
     */
    private String mCurrentFilename;
    protected DMPStorageHelper storageHelper;
    protected  DMPIntPreference currentOperatingMode;

    @Override
    public void fillFullArticleViewData(DMPSQLiteDatabaseManager dbManager)
    {
        String query = "SELECT title, description, copyright, full_filename, thumbnail_filename FROM image WHERE image_id = " + documentId.getPackedId() + ";";

        Cursor c = dbManager.executeRequest(query);
        // When no row matches, the title and filenames keep whatever values they had before.
        if (c != null && c.moveToFirst()) {
            mTitle = c.getString(c.getColumnIndex("title"));
            mFullFilename = c.getString(c.getColumnIndex("full_filename"));
            mThumbnailFilename = c.getString(c.getColumnIndex("thumbnail_filename"));
        }
        if (c != null) {
            c.close();
        }

        File mediaDir = storageHelper.getCategoryFolderForContentId(dbManager.getContentId(),AssetCategories.AssetCategoryImage);
        File cachedMediaDir = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);
        // A fresh map on each call, so only the current lookup's missing image is left pending.
        assetsToDownload = new HashMap();

        String newSrc = findFileAndGetNewSrc(mediaDir, cachedMediaDir, mFullFilename);

        // An empty result means neither folder holds the file. For example, a missing "x.jpg" is
        // queued under key 1 and the page shows the placeholder until the download finishes.
        if(!newSrc.isEmpty()) {
            mCurrentFilename = newSrc;
        } else {
            addAssetToDownloads(1, mFullFilename);
            mCurrentFilename = "placeholder.png";
        }
    }
    /**
     * Returns "" when no row matches. It can still return null when the column itself is null,
     * which is why getHtmlContent checks for null.
     */
    public String getDescriptionFromDB(DMPSQLiteDatabaseManager dbManager){
        String description ="";
        String query = "SELECT description  FROM image WHERE image_id = " + documentId.getPackedId() + ";";

        Cursor c = dbManager.executeRequest(query);
        if (c != null && c.moveToFirst()) {
            description = c.getString(c.getColumnIndex("description"));

        }
        if (c != null) {
            c.close();
        }
        return description;
    }
    public String getCopyRightFromDB(DMPSQLiteDatabaseManager dbManager){
        String copyright ="";
        String query = "SELECT copyright  FROM image WHERE image_id = " + documentId.getPackedId() + ";";

        Cursor c = dbManager.executeRequest(query);
        if (c != null && c.moveToFirst()) {
            copyright = c.getString(c.getColumnIndex("copyright"));

        }
        if (c != null) {
            c.close();
        }
        return copyright;
    }

    /**
     * Lighter than fillFullArticleViewData: it sets only the title and thumbnail name, resolves no
     * files and leaves assetsToDownload untouched.
     */
    @Override
    public void fillSearchData(DMPSQLiteDatabaseManager dbManager)
    {
        String query = "SELECT title, description, copyright, full_filename, thumbnail_filename FROM image WHERE image_id = " + documentId.getPackedId() + ";";

        Cursor c = dbManager.executeRequest(query);
        if (c != null && c.moveToFirst()) {
            mTitle = c.getString(c.getColumnIndex("title"));
            mThumbnailFilename = c.getString(c.getColumnIndex("thumbnail_filename"));
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * The local folder takes precedence, and the cache is checked only when the local lookup gave
     * nothing. An empty string is the "not found" signal that callers test.
     */
    @Override
    public String findFileAndGetNewSrc(File localAssetDir, File cachedAssetDir, String filename) {
        String newSrc = "";

        if(imgExistInLocalAssetDir(localAssetDir, filename)) {
            newSrc = getLocalSrc(filename);
        }

        if(newSrc.isEmpty() && imgExistInCachedAssetDir(cachedAssetDir, filename)) {
            newSrc = getCachedSrc(filename);
        }
        return newSrc;
    }

    /**
     * A file in the local folder counts only when the current operating mode's asset categories
     * include images. Otherwise this returns false even if the file exists, and the lookup falls
     * through to the cache.
     */
    private boolean imgExistInLocalAssetDir(File mediaDir, String filename){
        if (AssetCategoriesHelper
                .forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()))
                .isFlagSet(AssetCategories.AssetCategoryImage)) {
            File fileToGet = new File(mediaDir, filename);
            return fileToGet.exists();
        }

        return false;
    }

    private boolean imgExistInCachedAssetDir(File cachedAssetDir, String filename) {
        File fileToGet = new File(cachedAssetDir, filename);
        return fileToGet.exists();
    }

    /**
     * Relative form (category name + "/" + filename), unlike getCachedSrc, which returns an
     * absolute path. The template receives whichever one was found.
     */
    private String getLocalSrc(String filename) {
        return AssetCategories.AssetCategoryImage.getName() + "/" + filename;
    }

    @Override
    public String getCachedSrc(String filename) {
        File fileToGet = new File(storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage), filename);
        return fileToGet.getAbsolutePath();
    }

    @Override
    public String getHtmlContent(DMPSQLiteDatabaseManager dbManager, DMPStandardTopicNote note)
    {
        String source = "";
        DMPApplication application = DMPApplication.getInstance();

        // Only the presence of a metadata row for this key is tested, not its value. The source
        // column is queried only when the row exists.
        Cursor c = dbManager.executeRequest("SELECT value from metadata where key='image-table-supports-source-field';");
        if (c != null){
            if (c.moveToFirst()){
                Cursor d = dbManager.executeRequest("SELECT source FROM image WHERE image_id = " + documentId.getPackedId());
                if (d != null){
                    if (d.moveToFirst()){
                        source = d.getString(d.getColumnIndex("source"));
                    }
                    d.close();
                }
            }
            c.close();
        }

        StringBuilder content = new StringBuilder();
        DMPStorageHelper contentHelper = DMPStorageHelper.getInstance();

        String filename = "image.mustache";
        String contentId = getDocumentId().getContentId();
        // The template is read from the templates folder of this document's own content id,
        // through the storage singleton rather than the field.
        String template = FMSFile.stringFromFile(new File(contentHelper.getCategoryFolderForContentId(contentId, AssetCategories.AssetCategoryTemplates), filename));
        Mustache.Compiler compiler = Mustache.compiler();
        Template tmpl = compiler.compile(template);

        Map<String, Object> data = new HashMap<>();
        // Font size goes in as a string, for example 16 becomes "16".
        data.put("fontSize", "" + DMPUserSettings.getInstance().getFontSize());
        data.put("title", this.mTitle);
        String shortCodeForContentId = application.getString(R.string.dmp_content_short_code);
        data.put("cssIdentifier", application.getCSSIdForContentId(documentId.getContentId()));
        data.put("shortCode", shortCodeForContentId);
        data.put("image-url", mCurrentFilename);
        Map<String, String> descriptionMap = new HashMap<>();
        String description = getDescriptionFromDB(dbManager);
        if(description == null)
        {
            description="";
        }
        
        if (description.length() > 0) {
            descriptionMap.put("description",description);
        }else{
            descriptionMap .put("description"," ");
        }
        data.put("has-description",descriptionMap);
        Map<String, String> copyRightMap = new HashMap<>();
        String copyright = getCopyRightFromDB(dbManager);
        if(copyright == null)
        {
            copyright="";
        }

        if (copyright.length() > 0) {
            copyRightMap .put("copyright", copyright);
        }else{
            copyRightMap  .put("copyright"," ");
        }
        data.put("has-copyright", copyRightMap);

        Map<String,String> sourceMap = new HashMap<>();

        if ((source != null) && (source.length() > 0)){
            sourceMap.put("source", source);
            data.put("has-source", sourceMap);
        }

        boolean isDarkModeForBuildON = application.getResources().getBoolean(R.bool.dmp_supports_dark_mode);
        boolean isDarkModeForThisDevice = application.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES ;

        // "isDarkMode" is set only when the build supports dark mode and the system is in night
        // mode. In every other case the key is absent.
        if( (isDarkModeForBuildON)  && (isDarkModeForThisDevice)){
            data.put("isDarkMode", "true");
        }

        content.append(tmpl.execute(data));

        return content.toString();
    }

    public String getFullFilename() {
        return mFullFilename;
    }

    public String getThumbnailFilename() {
        return mThumbnailFilename;
    }

    /**
     * Leaves storageHelper, dbHelper and currentOperatingMode null.
     */
    public DMPImageDocument(DMPDocumentId dmpDocumentId)
    {
        super(dmpDocumentId);
    }

    public DMPImageDocument(DMPDocumentId dmpDocumentId, Context context)
    {
        this(dmpDocumentId);
        storageHelper = DMPStorageHelper.getInstance();
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(dmpDocumentId.getContentId());
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
    }

    /**
     * The asset is always looked up in the image category, whatever the category argument is. That
     * argument is used only as the map key. An asset missing from the database is logged and not
     * queued.
     */
    private void addAssetToDownloads(int category, String filename) {
        DMPAsset a = dbHelper.findAsset(AssetCategories.AssetCategoryImage.getValue(), filename);
        if (a != null) {
            assetsToDownload.put(category, a);
        } else {
            FMSLog.e("Failed to find an image called " + filename + " when trying to build image document " + documentId.getSyvirexId() +
                    " from " + documentId.getContentId());
        }
    }
}
