/*
 * Posts system notifications about changes that affect bookmarked documents, with one notifier per
 * content ID. notifyChanges turns each bookmarked dmp ID into a syvirex ID through that content's
 * document table, then asks the changes database which changes touch those IDs. For each "ppc"
 * change not yet announced, it looks up an article title and posts a grouped notification through
 * sendNotification. A summary notification follows when more than one was posted, and then the
 * change database is marked as notified. Notification IDs come from a static counter shared by all
 * notifiers.
 */
package com.syvirex.dmp.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.FMSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DMPChangesNotifier {
    /**
     * Notification IDs start at 100000 and rise by one for each posted notification, across all
     * instances.
     */
    private static int count = 100000;
    /**
     * Created lazily on the first lookup; holds one notifier per content ID.
     */
    private static HashMap<String, DMPChangesNotifier> instances = null;

    private final String contentId;
    DMPBooleanPreference recentUpdateNotifications;
    DMPBookmarkStorage bookmarkStorage;
    DMPDatabaseHelper dbHelper;

    private DMPChangesNotifier(final @NonNull String contentId) {
        this.contentId = contentId;

        recentUpdateNotifications = DMPDataModule.getInstance().provideRecentUpdateNotifications();
        bookmarkStorage = DMPBookmarkStorage.getInstance();
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
    }

    /**
     * Creates and stores a notifier on the first request for a content ID, so later calls with the
     * same ID return the same object.
     */
    public static @NonNull
    DMPChangesNotifier getInstanceForContentId(final @NonNull String contentId) {
        if (instances == null) {
            instances = new HashMap<>();
        }

        if (instances.get(contentId) == null) {
            instances.put(contentId, new DMPChangesNotifier(contentId));
        }

        return instances.get(contentId);
    }

    private @NonNull
    String getSyvirexId(final @NonNull Integer dmpId) {
        // Logical shift, so an ID with the top bit set (type 128) yields type 128, not -128.
        int type = dmpId >>> 24;
        // The low 24 bits hold the document ID; e.g. 0x01000005 gives type 1 and document 5.
        Integer documentId = dmpId & 0x00ffffff;

        // Stays "" when the cursor is null or no row matches; only the first matching row is read.
        String syvirexId = "";

        Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT syvirex_id " +
                        "FROM document " +
                        "WHERE document_id = ?" +
                        " and type = ?;",
                new String[] {documentId.toString(), Integer.toString(type)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                syvirexId = cursor.getString(0);
            }

            cursor.close();
        }

        return syvirexId;
    }

    /**
     * Posts one notification that opens the main activity with the changes fragment requested.
     * Notifications with the same groupKey are bundled, and isSummary marks the one that
     * summarises the group.
     */
    private void sendNotification(@NonNull Context context, String groupKey,
        String title, String text, boolean isSummary) {
        NotificationManager notificationManager = (NotificationManager)context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        String appId = context.getString(R.string.fms_appid);
        String appName = context.getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder = null;

        // From Android O a notification needs a channel. This one uses the app ID as its ID and
        // the app name as its label; calling this again with the same ID does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(appId, appName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new NotificationCompat.Builder(context, appId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        
        Intent intent = new Intent(context, DMPMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running main activity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("showChangesFragment", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
            R.mipmap.ic_launcher));
        notificationBuilder.setStyle(
            new NotificationCompat.BigTextStyle().bigText(text));
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setGroup(groupKey);
        notificationBuilder.setGroupSummary(isSummary);

        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Each call takes a fresh ID, so earlier notifications are kept rather than replaced.
        notificationManager.notify(count++, notification);
    }

    /**
     * Posts notifications only when the recent-update preference is on. The final
     * markAllAsNotified call runs either way.
     */
    public void notifyChanges(@NonNull Context context) {
        final DMPChangesDatabase changeDatabase =
            DMPChangesDatabase.getInstanceForContentId(contentId);

        if (recentUpdateNotifications.get()) {
            // A new random key on each call, so each run's notifications form their own group.
            final String groupKey = UUID.randomUUID().toString();
            ArrayList<Integer> documentIds = bookmarkStorage.getAllDocumentIds();

            // Kept index-aligned with documentIds so indexOf below maps an syvirex ID back to its
            // dmp ID; unmatched documents add "" entries.
            ArrayList<String> syvirexIds = new ArrayList<>();

            for (Integer documentId : documentIds) {
                syvirexIds.add(getSyvirexId(documentId));
            }

            // Keys are change uids, which are passed to dataForChange below; only entries whose
            // value is "ppc" are acted on.
            Map<String, String> changesInfo = changeDatabase.changesForDocumentIds(syvirexIds);
            int numNotifications = 0;
            Map<String, String> articleNames = new HashMap<>();

            for (String uid : changesInfo.keySet()) {
                if (changesInfo.get(uid).equals("ppc")) {
                    final DMPChangesDatabase.Change data = changeDatabase.dataForChange(uid);

                    // Skips changes that were already announced.
                    if (!data.hasNotified) {
                        String title = "";

                        // If several of the change's documents are bookmarked, the last one
                        // matched sets the title.
                        for (String syvirexId : data.syvirexIds) {
                            // indexOf returns the first match, so when two bookmarks share a
                            // syvirex ID, the first bookmark's dmp ID is used.
                            int index = syvirexIds.indexOf(syvirexId);

                            if (index != -1) {
                                // Titles that are found are cached for this run, so the same
                                // article is not queried twice.
                                if (!articleNames.containsKey(syvirexId)) {
                                    Integer documentId = documentIds.get(index);
                                    int type = documentId >> 24;

                                    // Only article documents are looked up. For other types
                                    // articleNames gets no entry, and the get below yields null.
                                    if (type == DMPDocumentId.dtArticle) {
                                        Cursor cursor = dbHelper.getDatabase().rawQuery("select title from article where article_id = ?",
                                            new String[] {documentId.toString()});

                                        if (cursor != null) {
                                            if (cursor.moveToFirst()) {
                                                articleNames.put(syvirexId, cursor.getString(0));
                                            }

                                            cursor.close();
                                        }
                                    }
                                }

                                title = articleNames.get(syvirexId);
                            }
                        }

                        // The change description becomes the body. The title stays "" when none of
                        // the change's IDs is bookmarked.
                        sendNotification(context, groupKey, title, data.description, false);

                        // Records this uid as notified and counts it toward the summary decision.
                        changeDatabase.didNotifyForUid(uid);
                        numNotifications++;
                    }
                }
            }

            // A summary is posted only when at least two notifications went out. Its body joins
            // every cached title with newlines; e.g. titles A and B give "A\nB".
            if (numNotifications > 1) {
                sendNotification(context, groupKey, "Practice-Changing Updates",
                    FMSUtils.join(articleNames.values().toArray(new String[] {}), "\n"), true);
            }
        }

        // Called whether or not the preference is on, after any notifications above have been
        // posted.
        changeDatabase.markAllAsNotified();
    }
}
