/*
 * Converts local history items into a JSON request body and parses a JSON response back into
 * history items, as the two overrides of DMPHistoryStorage. Outgoing items become OPEN_ITEM events
 * carrying the item's syvirexId, title and last access time. Incoming items are tied to a content
 * set by trying each content id until one resolves the syvirexId.
 */
package com.syvirex.dmp.data.fragments.bookmark;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPDocumentId;
import com.zalnolin.fmslib.FMSDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DHAHistoryStorage extends DMPHistoryStorage {

    protected DHAHistoryStorage() {
        super();
    }

    @Override
    protected String getRequestJSON(ArrayList<DMPHistoryItem> history) {
        // Any exception leaves the object as built so far, so a failure before "items" is set
        // yields "{}".
        JSONObject obj = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (DMPHistoryItem item : history)
            {
                // Each event has the shape
                // {"article":{"id","title","section":{"title":""}},"eventType":"OPEN_ITEM","prevSearchTerm":"","timestamp"}.
                JSONObject obj2 = new JSONObject();
                JSONObject sect = new JSONObject();
                sect.put("title","");

                JSONObject itemObj = new JSONObject();
                itemObj.put("id",item.getSyvirexId());
                itemObj.put("title",item.getTitle());
                itemObj.put("section",sect);

                obj2.put("article",itemObj);
                obj2.put("eventType","OPEN_ITEM");
                obj2.put("prevSearchTerm","");
                obj2.put("timestamp", FMSDate.stringFromDate(item.getLastAccessTime()));

                items.put(obj2);
            }
            obj.put("items",items);
        }
        catch (Exception e)
        {
        }
        return obj.toString();
    }

    @Override
    protected ArrayList<DMPHistoryItem> processResponse(String bodyString) {
        DMPApplication app = DMPApplication.getInstance();
        // If the body is not JSON or has no "items" array, the items parsed up to that point are
        // returned, which is an empty list for a bad body.
        ArrayList<DMPHistoryItem> history = new ArrayList<>();
        try {
            JSONObject resp = new JSONObject(bodyString);
            JSONArray items = resp.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                DMPHistoryItem d_item = new DMPHistoryItem();
                // An item missing a field or with an unparsable time is skipped; the others are kept.
                try {
                    d_item.syvirexId = item.getString("id");
                    d_item.title = item.getString("title");
                    d_item.lastAccessTime = FMSDate.dateFromISO8601String(item.getString("lastViewTimestamp"));
                } catch (Exception e) {
                    continue;
                }
                // Items built from the response are marked as already synced.
                d_item.hasSynced = true;
                //find contentId from syvirexId
                for(String contentId : app.getContentIds())
                {
                    DMPDocumentId docId = new DMPDocumentId(contentId,d_item.syvirexId);
                    int pId = docId.getPackedId();
                    // A packed id of 0 means the syvirexId does not resolve under this contentId, so
                    // the next contentId is tried.
                    if(pId == 0)
                        continue;
                    // The first content id that resolves wins, so the order of getContentIds
                    // decides the match when several resolve.
                    d_item.contentId = contentId;
                    d_item.documentId = pId;
                    break;
                }
                // Items that resolve under no content id are dropped.
                if(d_item.documentId == 0)
                    continue;
                // Duplicates, as judged by DMPHistoryItem equality, keep the first occurrence in
                // the response.
                if(history.contains(d_item))
                    continue;
                history.add(d_item);
            }
        } catch (Exception e) {
        }
        return history;
    }
}
