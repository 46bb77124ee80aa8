/*
 * Keeps recent search queries, most recent first, persisted as a Java-serialized ArrayList in
 * history.ser under the reader data path. The singleton loads the file once, on the first
 * getInstance call. saveToHistory moves a query to the front and starts a background write, and
 * that write first trims the list to ten entries. Both steps synchronize on the instance, so edits
 * and writes do not interleave. getSearchHistory hands out the live list, so callers see later
 * insertions and trimming.
 */
package com.syvirex.dmp.search;

import com.syvirex.dmp.utils.DMPStorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DMPSearchHistory {

    public static DMPSearchHistory getInstance()  {
        if (instance == null)
            instance = new DMPSearchHistory();

        return instance;
    }

    public List<String> getSearchHistory() {
        // The internal list itself is returned, not a copy.
        return mSearchHistory;
    }

    private DMPSearchHistory() {

        mHistoryPath = DMPStorageHelper.getvReaderDataPath() + "/history.ser";

        try
        {
            FileInputStream fileIn = new FileInputStream(mHistoryPath);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            // A missing or unreadable file throws before any entry is added, and the catch leaves
            // the history empty.
            ArrayList<String> history = (ArrayList) in.readObject();
            in.close();
            fileIn.close();

            // add all the recorded searches to the history
            for (String predefinedSearch : history) {
                // The entries are appended in the stored order, newest first.
                mSearchHistory.remove(predefinedSearch);
                // Removing before appending keeps one copy per query, at the position of its last
                // stored occurrence. For example, stored [a, b, a] loads as [b, a].
                mSearchHistory.add(predefinedSearch);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public synchronized void saveToHistory(String query) {
        // Nothing happens when the query already sits at the front; compareTo matches exact,
        // case-sensitive text. Otherwise any older copy is removed and the query is inserted at
        // index 0. For example, [x, y, z] plus "y" becomes [y, x, z].
        boolean add =
                mSearchHistory.isEmpty() ||
                mSearchHistory.get(0).compareTo(query) != 0;
        if (add) {
            mSearchHistory.remove(query);
            mSearchHistory.add(0, query);
            saveHistoryAsync();
        }
    }

    // private methods

    private void saveHistoryAsync() {
        (new Thread(() -> {
            // The instance lock is held through the file write. A concurrent saveToHistory
            // therefore waits, and the file gets a consistent list.
            synchronized (DMPSearchHistory.this) {
                // Trimming happens only here, so the list can briefly hold eleven entries. When it
                // does, the first ten (the newest) are kept and the oldest is dropped.
                if (mSearchHistory.size() > SIZE_HISTORY) {
                    mSearchHistory.subList(SIZE_HISTORY, mSearchHistory.size()).clear();
                    mSearchHistory.trimToSize();
                }
                try {
                    if (!new File(mHistoryPath).exists())
                        new File(mHistoryPath).createNewFile();
                    // The stream replaces the whole file each time, and try-with-resources closes
                    // both streams even if writeObject throws.
                    try (FileOutputStream fileOut = new FileOutputStream(mHistoryPath);
                         ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                        out.writeObject(mSearchHistory);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    // private fields

    private static final int SIZE_HISTORY = 10;
    private final ArrayList<String> mSearchHistory = new ArrayList<>();
    private static DMPSearchHistory instance = null;
    /**
     * The path is set in the constructor before the file is read; every write reuses it.
     */
    private String mHistoryPath = "";
}
