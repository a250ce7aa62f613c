/*
 * Keeps a per-category filter selection, which is a map from filter name to either a String or a
 * String[] of values. pruneFilters checks each entry against the category's filter groups and
 * drops the ones they do not allow. toJson and fromJson turn the map into a JSON array and back,
 * and describeSelection builds the short label for the filter button. saveFilters and loadFilters
 * store that JSON in SharedPreferences under two keys per category id, a settings string and a
 * timestamp, and loading drops any selection saved more than five hours earlier.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import info.codecheck.android.R;

import info.codecheck.android.json.JSONArray;
import info.codecheck.android.json.JSONException;
import info.codecheck.android.json.JSONLoader;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.json.JsonBodies;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.Filter;
import info.codecheck.android.model.FilterGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CategoryFilters {
    private static final String TAG = "a";

    /**
     * Edits the map in place through the iterator, which avoids ConcurrentModificationException.
     * The map must not be null; an empty map returns at once.
     */
    public static void pruneFilters(Map<String, Object> filterSelection, Category category) {
        if (filterSelection.size() == 0) return;
        Iterator<Map.Entry<String, Object>> iterator = filterSelection.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> filter = iterator.next();
            if (!matchesFilter(filter.getKey(), filter.getValue(), category.filterGroups)) {
                iterator.remove();
            }
        }
    }

    /**
     * Example: {"brand": ["a","b"], "sort": "price"} gives
     * [{"name":"brand","valueList":["a","b"]}, {"name":"sort","singleValue":"price"}], in the
     * map's iteration order. Values that are neither String nor String[] are left out, and a null
     * map gives an empty array.
     */
    public static JSONArray toJson(Map<String, Object> filterSelection) {
        JSONArray serializedSelection = new JSONArray();
        if (filterSelection != null) {
            for (Map.Entry<String, Object> selectedFilter : filterSelection.entrySet()) {
                Object filterValue = selectedFilter.getValue();
                if (filterValue instanceof String) {
                    JSONObject filterData = new JSONObject();
                    filterData.put("name", selectedFilter.getKey());
                    filterData.put("singleValue", filterValue);
                    serializedSelection.append(filterData);
                } else if (filterValue instanceof String[]) {
                    String[] stringValue = (String[])filterValue;
                    JSONObject filterData = new JSONObject();
                    filterData.put("name", selectedFilter.getKey());
                    filterData.put("valueList", new JSONArray(stringValue));
                    serializedSelection.append(filterData);
                }
            }
        }
        return serializedSelection;
    }

    /**
     * Reverses toJson. Items that optJSONObject cannot read, or whose name reads as null, are
     * skipped, and when both keys are present singleValue wins. List items that read as null are
     * dropped, and a list left empty adds no entry. A later item with the same name replaces an
     * earlier one, and the array itself must not be null.
     */
    public static Map<String, Object> fromJson(JSONArray serializedSelection) {
        Map<String, Object> filterSelection = new HashMap<String, Object>();
        for (int i = 0, size = serializedSelection.length(); i < size; i += 1) {
            JSONObject filterData = serializedSelection.optJSONObject(i, null);
            if (filterData != null) {
                String name = filterData.optString("name", null);
                if (name != null) {
                    if (filterData.hasKey("singleValue")) {
                        String singleValue = filterData.optString("singleValue", null);
                        if (singleValue != null) {
                            filterSelection.put(name, singleValue);
                        }
                    } else if (filterData.hasKey("valueList")) {
                        JSONArray valueList = filterData.optJSONArray("valueList", null);
                        if (valueList != null) {
                            int valueListSize = valueList.length();
                            List<String> valueListArray = new ArrayList<String>(valueListSize);
                            for (int j = 0; j < valueListSize; j += 1) {
                                String value = valueList.optString(j, null);
                                if (value != null) {
                                    valueListArray.add(value);
                                }
                            }
                            if (valueListArray.size() != 0) {
                                filterSelection.put(name, valueListArray.toArray(new String[valueListArray.size()]));
                            }
                        }
                    }
                }
            }
        }
        return filterSelection;
    }

    /**
     * Collects display texts in the category's group order. A selected Radio or DiscreteRange
     * group adds its own label, except the group named orderedBy, which never does. A MultiValue
     * group adds each selected value itself, and an OnOff group adds the label of each selected
     * filter. Returns null when nothing is collected. Example: the texts ["Vegan", "Brand X",
     * "Brand Y"] give filter_button_several_filters formatted with "Vegan" and 2.
     */
    public static String describeSelection(Context context, Map<String, Object> filterSelection, Category category) {
        List<String> filterTexts = new ArrayList<String>();
        if (filterSelection != null && filterSelection.size() > 0) {
            for (FilterGroup filterGroup : category.filterGroups) {
                if ("Radio".equals(filterGroup.groupType) || "DiscreteRange".equals(filterGroup.groupType)) {
                    if (!"orderedBy".equals(filterGroup.groupName) && filterSelection.containsKey(filterGroup.groupName)) {
                        filterTexts.add(filterGroup.groupLabel);
                    }
                } else if ("MultiValue".equals(filterGroup.groupType)) {
                    if (filterSelection.containsKey(filterGroup.groupName)) {
                        // The cast needs a String[] under a MultiValue group's name, which
                        // pruneFilters guarantees for every entry it keeps.
                        Collections.addAll(filterTexts, (String[])filterSelection.get(filterGroup.groupName));
                    }
                } else if ("OnOff".equals(filterGroup.groupType)) {
                    for (Filter filter : filterGroup.filterList) {
                        if (filterSelection.containsKey(filter.name)) {
                            filterTexts.add(filter.label);
                        }
                    }
                }
            }
        }

        Resources res = context.getResources();
        if (filterTexts.size() == 0) {
            return null;
        } else if (filterTexts.size() == 1) {
            return res.getString(R.string.filter_button_one_filter, filterTexts.get(0));
        } else {
            return res.getString(R.string.filter_button_several_filters, filterTexts.get(0), filterTexts.size() - 1);
        }
    }

    /**
     * The first group that claims the name decides the result, and false means no group claims it.
     * For Radio and DiscreteRange the value must equal the name of a filter in the group's list,
     * index 0 excluded because the scan starts at 1. For MultiValue it must be a non-empty
     * String[], and for an OnOff filter it must be the string "on".
     */
    private static boolean matchesFilter(String name, Object value, FilterGroup[] filterGroups) {
        for (FilterGroup filterGroup : filterGroups) {
            if ("Radio".equals(filterGroup.groupType) || "DiscreteRange".equals(filterGroup.groupType)) {
                if (filterGroup.groupName.equals(name)) {
                    for (int i = 1, size = filterGroup.filterList.length; i < size; i += 1) {
                        if (filterGroup.filterList[i].name.equals(value)) {
                            return true;
                        }
                    }
                    return false;
                }
            } else if ("MultiValue".equals(filterGroup.groupType)) {
                if (filterGroup.groupName.equals(name)) {
                    return value instanceof String[] && ((String[])value).length > 0;
                }
            } else if ("OnOff".equals(filterGroup.groupType)) {
                for (Filter filter : filterGroup.filterList) {
                    if (filter.name.equals(name)) {
                        return "on".equals(value);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Example: a selection saved at time T is returned until T plus 18,000,000 ms (five hours).
     * After that, or when the stored text fails to parse or yields no entries, both keys are
     * removed and an empty map comes back. A missing timestamp reads as 0 and also gives an empty
     * map.
     */
    public static Map<String, Object> loadFilters(SharedPreferences pref, long categoryId) {
        String timestamp_key = "codecheck.filter.timestamp.cat-" + categoryId;
        long timeStamp = pref.getLong(timestamp_key, 0);
        if (timeStamp == 0) {
            return new HashMap<String, Object>();
        }
        String settings_key = "codecheck.filter.settings.cat-" + categoryId;
        if (timeStamp < System.currentTimeMillis() - 1000*60*60*5) {
            clearFilters(pref, timestamp_key, settings_key);
            return new HashMap<String, Object>();
        }
        String serializedSettings = pref.getString(settings_key, "");

        JSONArray savedFilters;
        try {
            savedFilters = JSONLoader.parseArray(serializedSettings);
        } catch (JSONException e) {
            Log.w(TAG, "Discarding invalid category filter settings");
            clearFilters(pref, timestamp_key, settings_key);
            return new HashMap<String, Object>();
        }

        Map<String, Object> filters = fromJson(savedFilters);
        if (filters.size() == 0) {
            clearFilters(pref, timestamp_key, settings_key);
        } else {
            // Writes back the same stored timestamp, so loading does not extend the five-hour
            // lifetime.
            saveTimestamp(pref, timestamp_key, timeStamp);
        }

        return filters;
    }

    /**
     * Both keys go through one editor so the settings and their timestamp are removed together.
     * apply writes to disk asynchronously.
     */
    private static void clearFilters(SharedPreferences pref, String timestamp_key, String settings_key) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(timestamp_key);
        editor.remove(settings_key);
        editor.apply();
    }

    /**
     * Key formats must match loadFilters. An empty map clears the stored selection instead of
     * saving an empty array. A saved selection gets the current time as its timestamp, which
     * starts its five-hour lifetime.
     */
    public static void saveFilters(SharedPreferences pref, Map<String, Object> filters, long categoryId) {
        String timestamp_key = "codecheck.filter.timestamp.cat-" + categoryId;
        String settings_key = "codecheck.filter.settings.cat-" + categoryId;

        if (filters.size() == 0) {
            clearFilters(pref, timestamp_key, settings_key);
            return;
        }

        JSONArray serializedSettings = toJson(filters);
        String filterSettingsString = JsonBodies.toJsonString(serializedSettings);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(settings_key, filterSettingsString);
        editor.putLong(timestamp_key, System.currentTimeMillis());
        editor.apply();
    }

    private static void saveTimestamp(SharedPreferences pref, String timestamp_key, long timestamp) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(timestamp_key, timestamp);
        editor.apply();
    }

}
