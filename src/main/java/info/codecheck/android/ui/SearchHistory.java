/*
 * Keeps the user's search queries, newest first, in memory and persists them as JSON in the
 * app-private file search_hist.json. The list is loaded lazily on the first add or getItems call.
 * add moves a repeated query to the front, trims the list and schedules a save. Saves run through
 * a Handler with this object as the posted Runnable, so writes happen on the thread whose Looper
 * the Handler was created with; saveNow cancels queued posts and writes at once. buildSuggestions
 * merges the history with a per-country list of popular terms.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import info.codecheck.android.R;
import info.codecheck.android.json.JSONArray;
import info.codecheck.android.json.JSONLoader;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.json.JsonBodies;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SearchHistory implements Runnable {
    private static final String[] germanPopular =
            {"Alverde", "Nivea Polyethylen", "Belea Shampoo",
                    "Methylisothiazolinone", "Edeka",
                    "Pizza glutenfrei", "Garnier nutrisse", "Pringles Kartoffelchips",
                    "Syoss Dimethicone", "Aldi", "Axe Deo",
                    "Haribo"};
    private static final String[] austrianPopular =
            {"Alverde", "Nivea Polyethylen", "Belea Shampoo",
                    "Methylisothiazolinone", "Billa",
                    "Pizza glutenfrei", "Garnier nutrisse", "Pringles Kartoffelchips",
                    "Syoss Dimethicone", "Hofer", "Axe Deo",
                    "Haribo"};
    private static final String[] swissPopular =
            {"Lavera", "Nivea Polyethylen", "L'Or\u00e9al Shampoo",
                    "Methylisothiazolinone", "Migros",
                    "Pizza glutenfrei", "Garnier nutrisse", "Pringles Kartoffelchips",
                    "Syoss Dimethicone", "Coop", "Axe Deo",
                    "Haribo"};
    private static final String[] defaultPopular =
            {"Colgate Fluorid", "Nivea Polyethylen", "Shiseido Shampoo",
                    "Methylisothiazolinone", "Pizza gluten-free",
                    "Garnier nutrisse", "Pringles chips", "Syoss Dimethicone",
                    "Axe Deo", "Haribo"};

    /**
     * Delay in milliseconds (41 seconds) used when a save is requested while an earlier change is
     * still unsaved.
     */
    private static final int DELAY_SAVE_HISTORY = 41000;
    /**
     * add trims while the size is at least this, so at most 299 entries are kept.
     */
    private static final int MAX_COUNT = 300;

    private Context context;
    public static class SearchHistoryItem {
        public String query;
        public Date date;

        public SearchHistoryItem() {
        }

        public SearchHistoryItem(String query, Date date) {
            this.query = query;
            this.date = date;
        }

        public void fromJson(JSONObject json) {
            this.query = json.getString("query");
            this.date = json.optIsoDateTime("date", null);
        }
    }

    /**
     * Must be constructed on a thread with a Looper, because new Handler() binds to the current
     * thread's Looper and throws if there is none.
     */
    public SearchHistory(Context context) {
        this.context = context;
        handler = new Handler();
    }

    private Handler handler;
    private List searchItems;
    /**
     * lastModified is the date of the newest change and lastSavedDate the one last written. They
     * are compared by reference, so they differ while a change is waiting to be saved.
     */
    private Date lastModified, lastSavedDate;

    public void add(SearchHistoryItem item) {
        if (searchItems == null) {
            loadItems();
        }
        insertFirst(item);
        int size = searchItems.size();
        // Example: 299 stored items plus a new query make 300, so one is removed from the end and
        // 299 remain; a repeated query does not grow the list.
        while (size >= MAX_COUNT) {
            searchItems.remove(--size);
        }
        scheduleSave(item.date);
    }

    /**
     * Drops an earlier entry with an equal query (case-sensitive String.equals), then puts the new
     * item at index 0, so a repeated search moves to the top with its new date.
     */
    private void insertFirst(SearchHistoryItem item) {
        for (int i = 0; i < searchItems.size(); i++) {
            SearchHistoryItem existing = (SearchHistoryItem) searchItems.get(i);
            if (existing.query.equals(item.query)) {
                searchItems.remove(existing);
            }
        }
        searchItems.add(0, item);
    }

    /**
     * Reads searchItems directly, so add or getItems must already have loaded it; entries only
     * sets the initial capacity. Header rows start with "--" so they can be told apart from
     * queries. Example: with 3 past queries and country DE, the result is the history header, the
     * 3 queries, the popular header and the first 7 German terms. With 10 or more past queries, no
     * popular section is added.
     */
    public ArrayList buildSuggestions(Context context, List entries, String country) {
        ArrayList suggestions = new ArrayList(entries.size());

        int count = searchItems.size();
        if (count > 0) {
            suggestions.add("--" + context.getString(R.string.title_last_search_results));
            for (SearchHistoryItem item : (List<SearchHistoryItem>) searchItems) {
                suggestions.add(item.query);
            }
        }

        if (count < 10) {
            String[] popular = popularTermsFor(country);
            // With no history, all 10 slots go to popular terms; the default list has exactly 10
            // entries, so all of them are used.
            int numPopular = Math.min(10 - count, popular.length);

            suggestions.add("--" + context.getString(R.string.title_popular_search_results));
            suggestions.addAll(Arrays.asList(popular).subList(0, numPopular));
        }

        return suggestions;
    }

    /**
     * country must not be null, because a switch on a null String throws NullPointerException. Any
     * code other than DE, CH or AT gets the default list, and the shared static array itself is
     * returned.
     */
    public static String[] popularTermsFor(String country) {
        switch (country) {
            case "DE":
                return germanPopular;

            case "CH":
                return swissPopular;

            case "AT":
                return austrianPopular;

            default:
                return defaultPopular;
        }
    }

    private static List parseItems(JSONArray jArr) {
        int count = jArr.length();
        List result = new ArrayList(count);

        for (int i = 0; i < count; i++) {
            SearchHistoryItem item = new SearchHistoryItem();
            item.fromJson(jArr.getJSONObject(i));
            result.add(item);
        }

        return result;
    }

    /**
     * A missing file means first use and yields an empty list. Any exception while parsing also
     * yields an empty list, dropping the stored history and leaving both dates as they were.
     */
    private void loadItems() {
        FileInputStream fin;
        try {
            fin = context.openFileInput("search_hist.json");
        } catch (FileNotFoundException e) {
            // First time, empty the list
            searchItems = new ArrayList();
            return;
        }

        try {
            JSONObject json = JSONLoader.parseObject(fin);
            searchItems = parseItems(json.getJSONArray("searchItemList"));
            lastModified = json.getIsoDateTime("lastModified");
            // Marks the loaded state as saved, so the next add posts an immediate save rather than
            // a delayed one.
            lastSavedDate = lastModified;
        } catch (Exception ex) {
            // Parsing errors, etc. drop the history.
            searchItems = new ArrayList();
        }
    }

    /**
     * If nothing was pending, the save is posted for the Handler's next turn; if a change was
     * already unsaved, another run is posted 41 seconds later instead. Example: two adds in the
     * same Handler turn post an immediate save and a delayed one, and the immediate one already
     * writes both items.
     */
    private void scheduleSave(Date date) {
        boolean alreadyUnsaved = lastModified != lastSavedDate;
        lastModified = date;
        if (alreadyUnsaved)
            handler.postDelayed(this, DELAY_SAVE_HISTORY);
        else
            handler.post(this);
    }

    /**
     * Writes nothing for a null or empty list, and then lastSavedDate is left unchanged. The file
     * holds searchItemList, an array of query/date objects, plus lastModified.
     */
    private void saveItems() {
        if ((searchItems != null) && (searchItems.size() != 0)) {
            JSONArray searchItemsArray = new JSONArray();
            for (SearchHistoryItem item : (List<SearchHistoryItem>) searchItems) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("query", item.query);
                itemObject.putIsoDateTime("date", item.date);
                searchItemsArray.append(itemObject);
            }

            JSONObject history = new JSONObject();
            history.put("searchItemList", searchItemsArray);
            history.putIsoDateTime("lastModified", lastModified);

            OutputStream fos = null;
            try {
                fos = context.openFileOutput("search_hist.json", Context.MODE_PRIVATE);
                // Closing this buffered wrapper in finally flushes it and closes the file stream
                // underneath.
                fos = new BufferedOutputStream(fos);
                JsonBodies.write(fos, history);
            } catch (IOException error) {
                Log.e("SearchHistory", "Cannot write search history", error);
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
            }
            lastSavedDate = lastModified;
        }
    }

    /**
     * Does nothing when no change is pending. Otherwise it removes every queued run of this
     * Runnable and writes synchronously on the caller's thread.
     */
    public void saveNow() {
        if (lastModified != lastSavedDate) {
            handler.removeCallbacks(this);
            saveItems();
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes alter the history without scheduling
     * a save.
     */
    public List getItems() {
        if (searchItems == null) {
            loadItems();
        }
        return searchItems;
    }

    /**
     * Run by the Handler for each post made in scheduleSave.
     */
    @Override
    public void run() {
        saveItems();
    }
}
