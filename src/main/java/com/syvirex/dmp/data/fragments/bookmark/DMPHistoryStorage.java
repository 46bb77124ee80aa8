/*
 * Keeps the list of recently opened documents, stores it as JSON in a string preference and syncs
 * it with a remote history service. One shared instance loads the saved list when it is built,
 * then pushes the items not yet sent and, through the push's success callback, pulls the server's
 * list, which replaces the local one. addToHistory moves a document to the end of the list, so the
 * end holds the most recent entries, and each save trims the list to the newest entries. Push,
 * pull and save each run on a new thread but lock the instance, so they run one at a time over the
 * shared historyArray.
 */
package com.syvirex.dmp.data.fragments.bookmark;

import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A utility bridging class responsible for storing history content.
 */
public class DMPHistoryStorage
{
    /**
     * Calls to addToHistory within this many milliseconds of the previous call are dropped. The
     * previous-call time is updated even when a call is dropped, so calls at 0, 300 and 600 ms
     * keep only the first: 300-0 and 600-300 are both under 500.
     */
    private static final long MIN_ADD_CALL_THRESHOLD_MILLIS = 500; //Define a threshold to prevent doc history double-calls
    /**
     * Used twice: saving keeps only this many of the newest items, and the number is appended to
     * the download URL.
     */
    private static final int MAX_HISTORY_SIZE = 40;
    private static DMPHistoryStorage instance;
    /**
     * Read once when the history is loaded, and overwritten in full on every save.
     */
    DMPStringPreference docHistoryPref = DMPDataModule.getInstance().provideDocHistoryPreferences();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    private ArrayList<DMPHistoryItem> historyArray;
    /**
     * Starts at FMSDate.distantPast so that the first addToHistory call is never throttled.
     */
    private long lastCallMillis = FMSDate.distantPast().getTime();
    
    /**
     * pushAndPull only starts a thread here; that thread locks this object, so its work waits
     * until the constructor returns.
     */
    protected DMPHistoryStorage()
    {
        this.setHistory(loadHistory());
        this.pushAndPull();
    }
    
    /**
     * Creates and returns the history storage object.
     *
     * @return the history storage class.
     */
    public static DMPHistoryStorage getInstance()
    {
        // The first call picks the class from the dmp_supports_dha_medsapi_search resource flag,
        // and every later call returns that same object.
        if (instance == null)
        {
            if (DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_dha_medsapi_search))
            {
                instance = new DHAHistoryStorage();
            }
            else
            {
                instance = new DMPHistoryStorage();
            }
        }
        return instance;
    }
    
    /**
     * Parses the current format, an array of DMPHistoryItem objects, and if Gson throws, parses
     * again as a plain Integer array. Duplicates by content id and document id keep their first
     * occurrence. The result is an empty list when the preference is null or both parses fail.
     */
    private ArrayList<DMPHistoryItem> loadHistory()
    {
        ArrayList<DMPHistoryItem> array = new ArrayList<DMPHistoryItem>();
        
        Gson gson = new Gson();
        
        String historyJson = docHistoryPref.get();
        String defaultContentId = DMPApplication.getInstance().getDefaultContentId();
        
        // With no saved preference the method returns an empty, non-null list.
        if (historyJson != null)
        {
            try
            {
                DMPHistoryItem[] result = gson.fromJson(historyJson, DMPHistoryItem[].class);
                if (result != null && result.length > 0)
                {
                    for (DMPHistoryItem item : result)
                    {
                        // Items saved without a content id are given the application's default
                        // content id. The syvirex id is then derived from that content id and the
                        // document id.
                        if (item.contentId == null) item.contentId = defaultContentId;
                        if (item.syvirexId == null)
                            item.syvirexId = new DMPDocumentId(item.contentId, item.documentId).getSyvirexId();
                        if (!array.contains(item))
                        {
                            array.add(item);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                
                // Fall back to the older format: a plain array of document ids.
                try
                {
                    Integer[] result = gson.fromJson(historyJson, Integer[].class);
                    
                    // Items in the old format get made-up access times 10 seconds apart from
                    // distantPast, in stored order, so the third id gets distantPast plus 20000
                    // ms. They are marked synced, so they are never pushed.
                    Date d = FMSDate.distantPast();
                    
                    if (result != null && result.length > 0)
                    {
                        for (Integer i : result)
                        {
                            DMPHistoryItem item = new DMPHistoryItem();
                            DMPDocumentId docId = new DMPDocumentId(defaultContentId, i);
                            item.contentId = docId.getContentId();
                            item.syvirexId = docId.getSyvirexId();
                            item.documentId = i;
                            item.title = DMPConcordanceDBRequestGetter.getTitleForDocument(docId);
                            item.hasSynced = true;
                            item.lastAccessTime = d;
                            d = new Date(d.getTime() + 10000);
                            if (!array.contains(item))
                            {
                                array.add(item);
                            }
                        }
                    }
                    
                }
                catch (Exception ignored)
                {
                
                }
            }
        }
        
        return array;
    }
    
    /**
     * Returns a copy, so callers can iterate it while background threads change or replace the
     * list.
     */
    public List<DMPHistoryItem> getHistory()
    {
        synchronized (this)
        {
            return new ArrayList<>(historyArray);
        }
    }
    
    /**
     * The pull uses this to swap in the list built from the server's answer in place of the local
     * one.
     */
    private void setHistory(ArrayList<DMPHistoryItem> history)
    {
        synchronized (this)
        {
            historyArray = history;
        }
    }
    
    /**
     * Adds a new history item into the storage
     *
     * @param docId the ID of the history content.
     * @param title the title of the item.
     */
    public synchronized void addToHistory(DMPDocumentId docId, String title)
    {
        // The time is recorded before the threshold check, so a dropped call still pushes the
        // window forward.
        long priorMillis = lastCallMillis;
        lastCallMillis = System.currentTimeMillis();
        
        if (lastCallMillis - priorMillis < MIN_ADD_CALL_THRESHOLD_MILLIS)
        {
            return;
        }
        
        DMPHistoryItem item = new DMPHistoryItem();
        
        item.documentId = docId.getPackedId();
        item.contentId = docId.getContentId();
        item.syvirexId = docId.getSyvirexId();
        item.title = title;
        item.lastAccessTime = new Date();
        item.hasSynced = false;
        
        // historyArray is normally non-null because loadHistory never returns null, so this guard
        // only matters if the list was somehow left null.
        if (historyArray == null)
        {
            setHistory(new ArrayList<DMPHistoryItem>());
        }
        
        // remove matches on content id and document id only, so reopening a document drops its old
        // entry and adds a fresh one, with a new title and time, at the end.
        historyArray.remove(item);
        historyArray.add(item);
        
        // The save thread locks this object and so starts its work only after this method returns.
        saveHistory();
    }
    
    /**
     * The pull runs only from the push's success callback, so it is skipped when the push fails,
     * the device is offline or the account is not eligible.
     */
    public void pushAndPull()
    {
        //Call each other at successful conclusion.
        pushToServer(
                () -> pullFromServer(null));
    }
    
    /**
     * Runs only for Auth0 PUA accounts while online. It POSTs the unsynced items as JSON, and on a
     * 2xx status it marks exactly those items synced and saves. When nothing is unsynced the
     * callback still runs, but a failed status or an exception only logs. The callback runs on
     * this thread while the lock is held, so work it starts in another thread waits.
     */
    private synchronized void pushToServerSynchronized(@Nullable Runnable onSuccess)
    {
        FMSLog.i("DMPHistoryStorage.pushToServerSynchronized()");
        
        if (accountHelper.isAuth0PUAAccount())
        {
            DMPApplication app = DMPApplication.getInstance();
            boolean isOnline = FMSUtils.isOnline();
            if (isOnline)
            {
                String accessToken = accountHelper.getAuth0AccessToken();
                
                OkHttpClient client = app.sharedHttpClient();
                Request.Builder builder = new Request.Builder();
                
                builder.addHeader("Authorization", "Bearer " + accessToken);
                
                String profileNumber = app.getProfNumber();
                if (!TextUtils.isEmpty(profileNumber))
                {
                    // The location header is added only when a profile number is set.
                    builder.addHeader("x-eis-selected-location", profileNumber);
                }
                String uploadUrl = app.getString(R.string.syvirex_history_upload_url);
                
                builder.url(uploadUrl);
                
                ArrayList<DMPHistoryItem> toSync = new ArrayList<>();
                
                for (DMPHistoryItem histItem : historyArray)
                {
                    if (!histItem.hasSynced)
                    {
                        toSync.add(histItem);
                    }
                }
                
                if (toSync.isEmpty())
                {
                    FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() nothing to push.");
                    
                    if (onSuccess != null)
                    {
                        onSuccess.run();
                    }
                    
                    return;
                }
                
                // When no item could be written, this can be an empty JSON array.
                String json = this.getRequestJSON(toSync);
                
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                
                builder.post(body);
                
                Request request = builder.build();
                
                try
                {
                    Response response = client.newCall(request)
                            .execute();
                    // Only the status is used; the body is closed so the connection is released.
                    response.body().close();
                    
                    // The items are marked synced only after a 2xx status, so a failed request
                    // leaves them to be sent again by a later push.
                    if (response.isSuccessful())
                    {
                        for (DMPHistoryItem histItem : toSync)
                        {
                            histItem.hasSynced = true;
                        }
                        saveHistory();
                        
                        FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() completed successfully.");
                        if (onSuccess != null)
                        {
                            onSuccess.run();
                        }
                    }
                    else
                    {
                        FMSLog.e("DMPHistoryStorage.pushToServerSynchronized() failed: " + response.code());
                    }
                }
                catch (Throwable err)
                {
                    FMSLog.e("DMPHistoryStorage.pushToServerSynchronized() failed", err);
                }
            }
            else
            {
                FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() device is offline.");
            }
        }
        else
        {
            FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() account is not eligible for history pushing.");
        }
    }
    
    /**
     * Builds one OPEN_ITEM event per item. An id without a colon gets the prefix resource put in
     * front and the whole id uppercased, for example "ab12" becomes (prefix + "ab12") in upper
     * case. An id with a colon is sent as it is. An item whose id or fields throw while being
     * written is left out of the array, and the other items are still sent.
     */
    protected String getRequestJSON(ArrayList<DMPHistoryItem> toSync)
    {
        String bookmarksPrefix = DMPApplication.getInstance()
                .getString(R.string.syvirex_history_bookmarks_prefix);
        
        JSONArray historyArray = new JSONArray();
        
        for (DMPHistoryItem histItem : toSync)
        {
            try
            {
                JSONObject histObj = new JSONObject();
                
                String itemId = histItem.getSyvirexId();
                if (!itemId.contains(":"))
                {
                    itemId = bookmarksPrefix + itemId;
                    itemId = itemId.toUpperCase();
                }
                
                histObj.put("eventType", "OPEN_ITEM");
                histObj.put("itemId", itemId);
                histObj.put("itemName", histItem.title);
                // The time is formatted with FMSDate.stringFromDate, the same helper used for all
                // dates here.
                histObj.put("userLocalTime", FMSDate.stringFromDate(histItem.lastAccessTime));
                
                historyArray.put(histObj);
            }
            catch (Exception ex)
            {
            
            }
        }
        
        String json = historyArray.toString();
        
        return json;
    }
    
    /**
     * Returns at once; each call starts its own thread, and calls queue up on the instance lock.
     */
    public void pushToServer(@Nullable Runnable onSuccess)
    {
        new Thread(() -> {
            pushToServerSynchronized(onSuccess);
        }).start();
    }
    
    /**
     * Sends a GET with the same auth headers to the download URL resource with MAX_HISTORY_SIZE
     * appended, for example "...40". On a 2xx status the processed list replaces the local one;
     * any other status does nothing. The pulled list is not written to the preference here, so it
     * is stored only by the next save.
     */
    private synchronized void pullFromServerSynchronized(@Nullable Runnable onSuccess)
    {
        FMSLog.i("DMPHistoryStorage.pullFromServerSynchronized()");
        
        if (accountHelper.isAuth0PUAAccount())
        {
            DMPApplication app = DMPApplication.getInstance();
            boolean isOnline = FMSUtils.isOnline();
            
            if (isOnline)
            {
                String accessToken = accountHelper.getAuth0AccessToken();
                OkHttpClient client = app.sharedHttpClient();
                Request.Builder builder = new Request.Builder();
                builder.addHeader("Authorization", "Bearer " + accessToken);
                
                String profileNumber = app.getProfNumber();
                if (!TextUtils.isEmpty(profileNumber))
                {
                    builder.addHeader("x-eis-selected-location", profileNumber);
                }
                String downloadUrl = app.getString(R.string.syvirex_history_download_url) + MAX_HISTORY_SIZE;
                builder.url(downloadUrl);
                builder.get();
                
                Request request = builder.build();
                
                try
                {
                    Response response = client.newCall(request)
                            .execute();
                    // The body is read before the status is checked; reading it as a string also
                    // closes it.
                    String body = response.body()
                            .string();
                    
                    if (response.isSuccessful())
                    {
                        ArrayList<DMPHistoryItem> validHistoryItems = this.processResponse(body);
                        
                        this.setHistory(validHistoryItems);
                        
                        if (onSuccess != null)
                        {
                            onSuccess.run();
                        }
                        FMSLog.i("DMPHistoryStorage.pullFromServerSynchronized() completed successfully");
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            
        }
    }
    
    /**
     * Walks the response from its last element to its first, so the first element ends up last in
     * the list with the latest time. For three matched elements, element 2 gets distantPast,
     * element 1 gets distantPast plus 10 minutes and element 0 gets distantPast plus 20 minutes. A
     * parse error returns only the items gathered so far.
     */
    protected ArrayList<DMPHistoryItem> processResponse(String response)
    {
        ArrayList<DMPHistoryItem> validHistoryItems = new ArrayList<>();
        
        try
        {
            DMPApplication app = DMPApplication.getInstance();
            Date timestamp = FMSDate.distantPast();
            JSONArray responseArray = new JSONArray(response);
            for (int x = responseArray.length() - 1; x >= 0; x--)
            {
                JSONObject obj = responseArray.getJSONObject(x);
                String itemIdStr = obj.getString("itemId");
                // Only the last part after a colon is kept, so "a:b:123" becomes "123".
                if (itemIdStr.contains(":"))
                {
                    String[] splitId = itemIdStr.split(":");
                    itemIdStr = splitId[splitId.length - 1];
                }
                
                // The content ids are tried in order, and the first one giving a non-zero packed
                // id is used. An id that matches none of them is dropped, and the timestamp does
                // not advance for it.
                for (String contentId : app.getContentIds())
                {
                    DMPDocumentId docId = new DMPDocumentId(contentId, itemIdStr);
                    if (docId.getPackedId() == 0)
                        continue;
                    
                    DMPHistoryItem histItem = new DMPHistoryItem();
                    histItem.syvirexId = itemIdStr;
                    histItem.contentId = contentId;
                    histItem.documentId = docId.getPackedId();
                    histItem.hasSynced = true;
                    histItem.title = DMPConcordanceDBRequestGetter.getTitleForDocument(docId);
                    histItem.lastAccessTime = timestamp;
                    timestamp = new Date(timestamp.getTime() + 10 * 60 * 1000
                    );
                    if (!validHistoryItems.contains(histItem))
                    {
                        validHistoryItems.add(histItem);
                    }
                    break;
                }
            }
            
            // Local items not yet synced are moved to the end, so they survive the replacement as
            // the most recent entries and can still be pushed later.
            for (DMPHistoryItem histItem : this.historyArray)
            {
                if (!histItem.hasSynced)
                {
                    validHistoryItems.remove(histItem);
                    validHistoryItems.add(histItem);
                }
            }
        }
        catch (Exception ignored)
        {
        
        }
        
        return validHistoryItems;
    }
    
    public void pullFromServer(@Nullable Runnable onSuccess)
    {
        new Thread(() -> {
            pullFromServerSynchronized(onSuccess);
        }).start();
    }
    
    /**
     * Trims to the newest MAX_HISTORY_SIZE items by keeping the end of the list, so 45 items keep
     * indexes 5 to 44. The kept part is copied into a new list because subList only views the old
     * one. It then writes the whole list to the preference as one JSON array.
     */
    private synchronized void saveHistorySynchronized()
    {
        if (this.historyArray != null)
        {
            
            int historySize = historyArray.size();
            
            if (historySize > MAX_HISTORY_SIZE)
            {
                List<DMPHistoryItem> truncatedHistory = this.historyArray.subList(historySize - MAX_HISTORY_SIZE,
                        historySize
                );
                this.historyArray = new ArrayList<>(truncatedHistory);
            }
            
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List<DMPHistoryItem> generic type, which
            // Gson needs to serialize the elements.
            Type listType = new TypeToken<List<DMPHistoryItem>>()
            {
            }.getType();
            JsonArray historyJson = gson.toJsonTree(this.historyArray, listType)
                    .getAsJsonArray();
            docHistoryPref.set(historyJson.toString());
        }
    }
    
    /**
     * Saves current content to the history.
     */
    private void saveHistory()
    {
        // Each call starts a new thread; concurrent saves run one after another under the instance
        // lock.
        new Thread(this::saveHistorySynchronized).start();
    }
    
    /**
     * A class to store an item's data.
     */
    public static class DMPHistoryItem implements Comparable<DMPHistoryItem>
    {
        /**
         * Together with contentId, this alone defines the item's identity in equals, hashCode and
         * compareTo; title, time and sync flag are ignored.
         */
        protected Integer documentId;
        protected String syvirexId;
        protected String contentId;
        protected String title;
        protected Date lastAccessTime;
        protected boolean hasSynced;
        
        @Override
        public int compareTo(DMPHistoryItem other)
        {
            // Orders by content id, then by document id. Both must be non-null here, unlike
            // equals, which accepts nulls.
            int result = this.contentId.compareTo(other.contentId);
            
            if (result == 0)
            {
                result = this.documentId.compareTo(other.documentId);
            }
            
            return result;
        }
        
        @Override
        public boolean equals(Object other)
        {
            if (other instanceof DMPHistoryItem)
            {
                DMPHistoryItem item = (DMPHistoryItem) other;
                // Objects.equals treats two null content ids, or two null document ids, as equal.
                if (Objects.equals(this.contentId, item.contentId))
                {
                    return Objects.equals(this.documentId, item.documentId);
                }
            }
            
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hash(this.documentId, this.contentId);
        }
        
        public Integer getDocumentId()
        {
            return documentId;
        }
        
        public String getTitle()
        {
            return title;
        }
        
        public String getSyvirexId()
        {
            return syvirexId;
        }
        
        public String getContentId()
        {
            return contentId;
        }
        
        public Date getLastAccessTime()
        {
            return lastAccessTime;
        }
    }
}
