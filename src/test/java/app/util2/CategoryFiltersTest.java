/*
 * Checks that a category's filter selection survives a save and load through CategoryFilters, and
 * when loading gives back an empty map and removes stored keys. Some tests write raw entries under
 * "codecheck.filter.timestamp.cat-N" and "codecheck.filter.settings.cat-N" to set up an old or
 * broken selection. Each case uses its own category id, so no case reads another's entries.
 */
package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A category's filter selection as the category screen saves it and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFiltersTest {
    /**
     * Both CategoryFilters calls get this file of the Robolectric application, the same one the
     * raw puts below write into.
     */
    private final SharedPreferences pref =
            RuntimeEnvironment.getApplication().getSharedPreferences("filters", Context.MODE_PRIVATE);

    @Test
    public void savedFiltersAreReadBackPerCategory() {
        Map<String, Object> selection = new HashMap<>();
        selection.put("orderedBy", "rating");
        // A string array next to a plain string checks that both kinds of value come back with
        // their kind.
        selection.put("brand", new String[] {"Bio", "Öko"});
        CategoryFilters.saveFilters(pref, selection, 42);

        Map<String, Object> back = CategoryFilters.loadFilters(pref, 42);
        assertEquals("rating", back.get("orderedBy"));
        assertArrayEquals(new String[] {"Bio", "Öko"}, (String[]) back.get("brand"));
        // Category 43 was never saved, so the empty map shows that selections are kept per
        // category id.
        assertTrue(CategoryFilters.loadFilters(pref, 43).isEmpty());
    }

    @Test
    public void expiredUnreadableAndEmptySelectionsAreCleared() {
        // The timestamp is 1000 * 60 * 60 * 6 = 21,600,000 ms (six hours) old while the JSON is
        // readable, so only the age makes loadFilters drop the settings key.
        pref.edit().putLong("codecheck.filter.timestamp.cat-7", System.currentTimeMillis() - 1000L * 60 * 60 * 6)
                .putString("codecheck.filter.settings.cat-7", "[{\"name\":\"vegan\",\"singleValue\":\"on\"}]").commit();
        assertTrue(CategoryFilters.loadFilters(pref, 7).isEmpty());
        assertTrue(!pref.contains("codecheck.filter.settings.cat-7"));

        // Here the timestamp is fresh and the JSON is cut off, so only the parse failure can clear
        // the entry, and its timestamp key goes with it.
        pref.edit().putLong("codecheck.filter.timestamp.cat-8", System.currentTimeMillis())
                .putString("codecheck.filter.settings.cat-8", "[{\"name\": ").commit();
        assertTrue(CategoryFilters.loadFilters(pref, 8).isEmpty());
        assertTrue(!pref.contains("codecheck.filter.timestamp.cat-8"));

        Map<String, Object> selection = new HashMap<>();
        selection.put("vegan", "on");
        CategoryFilters.saveFilters(pref, selection, 9);
        // Saving an empty map after a real selection removes the stored entry rather than keeping
        // an empty one.
        CategoryFilters.saveFilters(pref, new HashMap<>(), 9);
        assertTrue(!pref.contains("codecheck.filter.settings.cat-9"));
    }
}
