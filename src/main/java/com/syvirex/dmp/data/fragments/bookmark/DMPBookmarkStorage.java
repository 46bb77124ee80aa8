/*
 * Keeps the user's followed documents in a singleton, persisted as JSON in two string preferences:
 * the bookmark list and a queue of pending follow and unfollow actions. Adding or deleting a
 * bookmark changes the local list at once, queues an action, saves both lists and starts a sync. A
 * sync runs on one background thread. It posts or deletes each queued action against the bookmarks
 * URL and drops those the server accepted. It then downloads the server's list and rebuilds local
 * bookmarks from it, with the still-queued actions applied on top. The list getters and setters
 * lock the instance.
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
import com.zalnolin.fmslib.FMSUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPBookmarkStorage {

    /**
     * Notification choices passed with a follow; notificationTypeToString maps them to the strings
     * sent as selectedOption.
     */
    public static final int FOLLOW_NO_EMAIL = 0;
    public static final int ALL_TOPIC_UPDATES = 1;
    public static final int PRACTICE_CHANGING_UPDATES = 2;


    @Retention(RetentionPolicy.SOURCE)
    @interface DMPBookmarkNotificationType {}

    private static final int ACTION_FOLLOW = 0;
    private static final int ACTION_UNFOLLOW = 1;
    @Retention(RetentionPolicy.SOURCE)
    @interface Action {}

    /**
     * One queued change to send to the server; Gson serializes it into actionsPref, so its fields
     * are the stored format and survive restarts.
     */
    private static class DMPBookmarkAction {
        DMPBookmarkAction(DMPBookmark b, int notificationType) {
            this.bookmark = b;
            this.action = ACTION_FOLLOW;
            this.notificationType = notificationType;
        }
        /**
         * An unfollow leaves notificationType at 0, which is never sent because only follows
         * include selectedOption.
         */
        DMPBookmarkAction(DMPBookmark b) {
            this.bookmark = b;
            this.action = ACTION_UNFOLLOW;
        }
        @Action
        int action;
        DMPBookmark bookmark;
        @DMPBookmarkNotificationType
        int notificationType;
        /**
         * Any value other than 0 or 1 maps to PRACTICE_CHANGING_UPDATES, including unknown values
         * read back from storage.
         */
        public String notificationTypeToString() {
            if(this.notificationType == FOLLOW_NO_EMAIL)
                return "FOLLOW_NO_EMAIL";
            else if(this.notificationType == ALL_TOPIC_UPDATES)
                return "ALL_TOPIC_UPDATES";
            else
                return "PRACTICE_CHANGING_UPDATES";
        }
    }

    DMPStringPreference bookmarkPref = DMPDataModule.getInstance().provideBookmarksPreferences();
    DMPStringPreference actionsPref = DMPDataModule.getInstance().provideBookmarkActionsPreferences();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    private ArrayList<DMPBookmark> bookmarks;
    private ArrayList<DMPBookmarkAction> actions;
    private static DMPBookmarkStorage instance = null;
    // Uploads and downloads run one at a time, in the order they were asked for, so a queued
    // action is sent once and a download sees the uploads asked for before it.
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Loads both lists from preferences before syncing, so actions queued in an earlier run are
     * retried on first use.
     */
    private DMPBookmarkStorage() {
        setBookmarks(readBookmarks());
        setActions(readActions());
        //once initial read upload any records
        uploadActions();
    }

    /**
     * Created lazily on first call; the constructor reads preferences and may start a background
     * sync.
     */
    public static DMPBookmarkStorage getInstance() {
        if (instance == null) {
            instance = new DMPBookmarkStorage();
        }
        return instance;
    }

    private ArrayList<DMPBookmarkAction> getActions() {
        synchronized (this) {
            return this.actions;
        }
    }

    private void setActions(ArrayList<DMPBookmarkAction> actions) {
        synchronized (this) {
            this.actions = actions;
        }
    }

    /**
     * Returns an empty list when nothing is stored or the stored text cannot be parsed, so callers
     * never get null.
     */
    private ArrayList<DMPBookmarkAction> readActions() {
        ArrayList<DMPBookmarkAction> actions = new ArrayList<>();
        try {
            Gson gson = new Gson();
            String s = actionsPref.get();
            if (!TextUtils.isEmpty(s)) {
                DMPBookmarkAction[] pastActions = gson.fromJson(s, DMPBookmarkAction[].class);
                if (pastActions != null && pastActions.length > 0) {
                    actions = new ArrayList<>(Arrays.asList(pastActions));
                }
            }
        } catch (Exception e) {
        }
        return actions;
    }

    public ArrayList<DMPBookmark> getBookmarks() {
        synchronized (this) {
            return this.bookmarks;
        }
    }

    private void setBookmarks(ArrayList<DMPBookmark> bookmarks) {
        synchronized (this) {
            this.bookmarks = bookmarks;
        }
    }

    private ArrayList<DMPBookmark> readBookmarks() {
        ArrayList<DMPBookmark> pastBookmarks = new ArrayList<>();
        try {
            Gson gson = new Gson();
            String s = bookmarkPref.get();
            if (s == null)
                return pastBookmarks;
            DMPBookmark[] bookmarks = gson.fromJson(s, DMPBookmark[].class);
            if (bookmarks != null && bookmarks.length > 0) {
                pastBookmarks = new ArrayList<>(Arrays.asList(bookmarks));
            }
        } catch (Exception e) {
            // A parse failure returns the empty list and skips the patch step below.
            return pastBookmarks;
        }

        //patch up saved records with missing data
        try
        {
            // Records lacking a contentId are given the app's default content set; any failure
            // here keeps whatever was patched so far.
            String defaultContentId = DMPApplication.getInstance().getDefaultContentId();
            for(DMPBookmark b : pastBookmarks)
            {
                // contentId must be set first because the syvirexId lookup below depends on it.
                if(b.getContentId() == null)
                    b.setContentId(defaultContentId);
                if(b.getSyvirexId() == null)
                {
                    // The packed id, saved with every record, lets the syvirexId be recovered from
                    // the contentId.
                    DMPDocumentId docId = new DMPDocumentId(b.getContentId(),b.getDocumentId());
                    b.setSyvirexId(docId.getSyvirexId());
                }
            }
        }
        catch(Exception e)
        {
        }
        return pastBookmarks;
    }

    /**
     * The local list changes at once, and the queued follow keeps the bookmark present across
     * downloads until the server accepts it.
     */
    public synchronized void addToBookmarks(DMPBookmark bookmark, @DMPBookmarkNotificationType int notificationType) {
        getBookmarks().add(bookmark);
        DMPBookmarkAction action = new DMPBookmarkAction(bookmark,notificationType);
        getActions().add(action);
        saveToSharedMemory();
        uploadActions();
    }

    /**
     * Matches by packed document id only, through DMPBookmark.equals.
     */
    public boolean contains(DMPBookmark other) {
        return getBookmarks().contains(other);
    }

    public synchronized void deleteFromBookmarks(DMPBookmark bookmark) {

        // Matches on contentId and packed id; with several matches only the last one is removed.
        int deleteIdx = -1;
        List<DMPBookmark> bookmarks = getBookmarks();
        for (int i = 0; i < bookmarks.size(); i++) {
            DMPBookmark book = bookmarks.get(i);
            if(book.getContentId().equals(bookmark.getContentId()) && book.getDocumentId() == bookmark.getDocumentId())
                deleteIdx = i;
        }
        if (deleteIdx != -1) {
            bookmarks.remove(deleteIdx);
        }
        // The unfollow is queued even when no local entry matched, so the server still receives
        // the delete.
        DMPBookmarkAction action = new DMPBookmarkAction(bookmark);
        getActions().add(action);
        saveToSharedMemory();
        uploadActions();
    }

    /**
     * Adds the prefix to ids with no colon, then lowercases; for example "Ab1" with prefix "t:"
     * gives "t:ab1", while "T:Ab1" already has a colon and gives "t:ab1".
     */
    String normalized_topic_id(String topic_id,String prefix)
    {
        if(!topic_id.contains(":"))
            topic_id = prefix +  topic_id;
        return topic_id.toLowerCase();
    }

    /**
     * Sends each queued action once; actions that fail stay queued for the next call. Ends by
     * downloading the server list, which replaces local bookmarks less the actions still queued.
     */
    private void uploadActions() {
        DMPApplication app = DMPApplication.getInstance();
        // Applied to outgoing topic ids that lack a colon.
        String bookmark_table_prefix = app.getString(R.string.syvirex_history_bookmarks_prefix);
        //if there are no actions or not logged in or offline now then just refresh bookmarks and return
        if(getActions().isEmpty() || !accountHelper.isAuth0PUAAccount() || !FMSUtils.isOnline()) {
            downloadBookmarks();
            return;
        }
        syncExecutor.execute(() -> {
            // Tokens are read once per task and reused for every request in the loop.
            String accessToken = accountHelper.getAuth0AccessToken();
            String idToken = accountHelper.getAuth0IdToken();
            OkHttpClient client = DMPApplication.getInstance().sharedHttpClient();
            ArrayList<DMPBookmarkAction> queuedActions;
            // Works on a copy, so actions queued while requests are in flight are not iterated
            // here; they are sent by the task their own call submits.
            synchronized (this) {
                queuedActions = new ArrayList<>(getActions());
            }
            for (DMPBookmarkAction action: queuedActions) {
                if (action == null) {
                    //if action is null then something is wrong so just skip to avoid problems
                    continue;
                }
                Request.Builder builder = new Request.Builder();
                builder.addHeader("Authorization", "Bearer " + accessToken);
                if(!TextUtils.isEmpty(idToken))
                    builder.addHeader("x-eis-id-token", idToken);
                // Optional headers are sent only when the id token or selected location is
                // non-empty.
                String loc = app.getProfNumber();
                if(!TextUtils.isEmpty(loc))
                    builder.addHeader("x-eis-selected-location", loc);

                if (action.action == ACTION_FOLLOW) {
                    try {
                        String topic_id = normalized_topic_id(action.bookmark.getSyvirexId(),bookmark_table_prefix);
                        JSONObject json = new JSONObject();
                        json.put("topicId", topic_id);
                        json.put("selectedOption", action.notificationTypeToString());
                        builder.url(app.getString(R.string.syvirex_bookmarks_url));
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                        builder.post(body);
                        Request request = builder.build();
                        Response response = client.newCall(request).execute();
                        String resp = response.body().string();
                        // A non-success status keeps the action queued for the next upload, just
                        // as an exception does.
                        if (response.isSuccessful()) {
                            //if valid response then remove it from the queue
                            synchronized (this) {
                                // DMPBookmarkAction does not override equals, so removal is by
                                // reference, and the copy holds the same objects, so this exact
                                // action leaves the live queue.
                                getActions().remove(action);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                } else {
                    try {
                        String topic_id = normalized_topic_id(action.bookmark.getSyvirexId(),bookmark_table_prefix);
                        JSONObject json = new JSONObject();
                        json.put("topicId", topic_id);
                        builder.url(app.getString(R.string.syvirex_bookmarks_url));
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                        // Unfollow uses the same URL as follow, with a DELETE carrying the topicId
                        // body.
                        builder.method("DELETE",body);
                        Request request = builder.build();
                        Response response = client.newCall(request).execute();
                        String resp = response.body().string();
                        if (response.isSuccessful()) {
                            //if valid response then remove it from the queue
                            synchronized (this) {
                                getActions().remove(action);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            // Persists the shrunken queue, then queues a download that runs on the single thread
            // after this task ends.
            saveToSharedMemory();
            downloadBookmarks();
        });
    }

    /**
     * Replaces the local list with the server's, only on a successful response; failures leave
     * local bookmarks unchanged. Follows and unfollows still queued are applied over the server's
     * list, so a local change is kept until it reaches the server.
     */
    public void downloadBookmarks() {
        DMPApplication app = DMPApplication.getInstance();
        if(!accountHelper.isAuth0PUAAccount() || !FMSUtils.isOnline())
        {
            return;
        }
        syncExecutor.execute(() -> {
            try {
                String accessToken = accountHelper.getAuth0AccessToken();
                OkHttpClient client = DMPApplication.getInstance().sharedHttpClient();
                Request.Builder builder = new Request.Builder();
                builder.addHeader("Authorization", "Bearer " + accessToken);
                builder.url(app.getString(R.string.syvirex_bookmarks_url));
                builder.get();
                Request request = builder.build();
                Response response = client.newCall(request).execute();
                // The body is read, and so closed, before the status check.
                String resp = response.body().string();
                if (response.isSuccessful()) {
                    // Dates are synthetic: starting from the distant past, each created bookmark
                    // is ten minutes later, and because the array is walked backwards the last
                    // server record is the oldest; with three records, index 2 gets the start
                    // date, index 1 ten minutes later and index 0 twenty minutes later.
                    Date n = FMSDate.distantPast();
                    JSONArray jArr = new JSONArray(resp);
                    ArrayList<DMPBookmark> newBookmarks = new ArrayList<>();
                    //iterate records in reverse order
                    for (int i = jArr.length() - 1; i >= 0; i--) {
                        JSONObject jObj = jArr.getJSONObject(i);
                        try {
                            // The "an" field is uppercased and cut to the part after the last
                            // colon, so "t:ab1" becomes "AB1" before lookup.
                            String topic_id = jObj.getString("an").toUpperCase();
                            if(topic_id.contains(":"))
                            {
                                String[] split = topic_id.split(":");
                                topic_id = split[split.length-1];
                            }
                            // Only the first content id that resolves the topic is used; records
                            // that resolve under none are skipped without advancing the date.
                            for(String contentId : DMPApplication.getInstance().getContentIds()) {
                                DMPDocumentId docId = new DMPDocumentId(contentId,topic_id);
                                int pid = docId.getPackedId();
                                if(pid == 0)
                                    continue;

                                String title = DMPConcordanceDBRequestGetter.getTitleForDocument(docId);
                                DMPBookmark bookmark = new DMPBookmark(docId,title, n);
                                //each following bookmark is dated ten minutes later
                                n = new Date(n.getTime() + 600000);
                                try {//avoid adding dups
                                    // Removing before adding drops an earlier equal bookmark, so
                                    // each packed id appears once, at the position and with the
                                    // date of its last occurrence in this loop.
                                    newBookmarks.remove(bookmark);
                                    newBookmarks.add(bookmark);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    // Merging and saving under the lock keeps an add or delete from interleaving
                    // with the replace.
                    synchronized (this) {
                        // Queued actions override the server: pending follows are present and
                        // pending unfollows absent, whatever the server returned.
                        for (DMPBookmarkAction action : getActions()) {
                            if (action != null) {
                                newBookmarks.remove(action.bookmark);
                                if (action.action == ACTION_FOLLOW) {
                                    newBookmarks.add(action.bookmark);
                                }
                            }
                        }
                        this.setBookmarks(newBookmarks);
                        saveToSharedMemory();
                    }
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Writes both lists as JSON arrays, the format readBookmarks and readActions parse back; the
     * lock keeps a list from being swapped mid-write.
     */
    private synchronized void saveToSharedMemory() {

        {
            JsonElement tree = new Gson().toJsonTree(getBookmarks(), new TypeToken<List<DMPBookmark>>() {
            }.getType());
            if (tree.isJsonArray()) {
                JsonArray jsonArray = tree.getAsJsonArray();
                bookmarkPref.set(jsonArray.toString());
            }
        }
        {
            JsonElement tree = new Gson().toJsonTree(getActions(), new TypeToken<List<DMPBookmarkAction>>() {
            }.getType());
            if (tree.isJsonArray()) {
                JsonArray jsonArray = tree.getAsJsonArray();
                actionsPref.set(jsonArray.toString());
            }
        }
    }

    /**
     * Reads the field directly and returns the packed ids in list order, or an empty list when the
     * field is null.
     */
    public ArrayList<Integer> getAllDocumentIds() {

        ArrayList<Integer> allDocIds = new ArrayList<>();
        if (bookmarks != null) {
            for (DMPBookmark history : bookmarks) {
                allDocIds.add(history.getDocumentId());
            }
        }
        return allDocIds;
    }

}
