/*
 * Feeds a RecyclerView with one row per filter group of a category, plus a trailing padding cell.
 * Each group's type string selects one of four row kinds. The selection map passed to
 * setSelectedValues is read by every holder while binding. Holders report user changes to the
 * FilterGroupView listener and never write the map. On-off, radio and multi-value rows share
 * BaseFilterViewHolder, which inflates at most two filter views, trims them to the row width and
 * may append a "+N" label for the filters it leaves out. Discrete-range rows step through a
 * group's filters with minus and plus buttons.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.Filter;
import info.codecheck.android.model.FilterGroup;

import app.ui.ColorFilterPostprocessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Untyped adapter. Each holder decides for itself how to read its group's entry in the shared
 * selection map.
 */
public class FilterGroupAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds returned by getItemViewType. VIEW_TYPE_EMPTY also covers a null or unrecognised
     * group type.
     */
    static final int VIEW_TYPE_ON_OFF = 1;
    static final int VIEW_TYPE_RANGE = 2;
    static final int VIEW_TYPE_MULTI_VALUE = 3;
    static final int VIEW_TYPE_RADIO = 4;
    static final int VIEW_TYPE_EMPTY = 5;
    /**
     * Value that marks an on-off filter as on, stored in the selection map under the filter's own
     * name.
     */
    static final String ON_OFF_ON = "on";
    private LayoutInflater inflater;
    private Activity activity;
    private FilterGroupView listener;
    /**
     * Keyed by group name for range and radio rows (a String) and for multi-value rows (a
     * String[]). Keyed by filter name for on-off filters. Must be set before any row binds,
     * because binding reads it directly.
     */
    private Map selectedValues;
    private int offTextColor;
    private List groups;

    public FilterGroupAdapter(Activity activity, Category category, FilterGroupView listener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // padding group is appended. The category's array itself stays unchanged.
        this.groups = new ArrayList(Arrays.asList(category.filterGroups));
        // trailing group without a type is shown as an empty padding cell
        FilterGroup empty = new FilterGroup();
        empty.groupType = null;
        empty.groupLabel = " ";
        groups.add(empty);
        this.listener = listener;
        // Passed to range rows as the fallback colour when a filter has no parsable colour.
        this.offTextColor = activity.getApplication().getResources().getColor(R.color.filter_off_text);
    }

    /**
     * Parses a hex RGB string and forces full alpha. For example, "ff0000" becomes 0xffff0000. A
     * null string or unparsable text yields defColor, and so does an 8-digit value above
     * Integer.MAX_VALUE such as "ff0000ff".
     */
    public static int parseColor(String colorStr, int defColor) {
        if (colorStr == null)
            return defColor;
        try {
            return Integer.parseInt(colorStr, 16) | 0xff000000;
        } catch (NumberFormatException e) {
            return defColor;
        }
    }

    /**
     * Returns the width of the glyphs' tight bounding box, not the advance width. Every width
     * estimate in the row layout uses this measure.
     */
    static int measureTextWidth(TextView tv, String text) {
        Rect r = new Rect();
        tv.getPaint().getTextBounds(text, 0, text.length(), r);
        return r.width();
    }

    /**
     * Keeps the given map itself and rebinds every row, including the padding cell, so all rows
     * reflect the new settings.
     */
    public void setSelectedValues(Map filterSettings) {
        this.selectedValues = filterSettings;
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares the type strings with the constant on the left, so the padding group's null
        // type safely falls through to VIEW_TYPE_EMPTY.
        FilterGroup g = (FilterGroup) groups.get(position);
        if ("MultiValue".equals(g.groupType))
            return VIEW_TYPE_MULTI_VALUE;
        if ("OnOff".equals(g.groupType))
            return VIEW_TYPE_ON_OFF;
        if ("DiscreteRange".equals(g.groupType))
            return VIEW_TYPE_RANGE;
        if ("Radio".equals(g.groupType))
            return VIEW_TYPE_RADIO;
        return VIEW_TYPE_EMPTY;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class. The padding cell is never bound, and range rows
        // receive only their group's String value instead of the whole map.
        if (holder instanceof OnOffViewHolder) {
            ((OnOffViewHolder) holder).bind((FilterGroup) groups.get(position), selectedValues);
        } else if (holder instanceof DiscreteRangeViewHolder) {
            FilterGroup g = (FilterGroup) groups.get(position);
            String selected = (String) selectedValues.get(g.groupName);
            ((DiscreteRangeViewHolder) holder).bind(g, selected);
        } else if (holder instanceof MultiValueViewHolder) {
            ((MultiValueViewHolder) holder).bind((FilterGroup) groups.get(position), selectedValues);
        } else if (holder instanceof RadioViewHolder) {
            ((RadioViewHolder) holder).bind((FilterGroup) groups.get(position), selectedValues);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_MULTI_VALUE) {
            holder = new MultiValueViewHolder(inflater.inflate(R.layout.filter_grp_multi_value_row, parent, false), activity, listener);
        } else if (viewType == VIEW_TYPE_ON_OFF) {
            holder = new OnOffViewHolder(inflater.inflate(R.layout.filter_grp_on_off_row, parent, false), activity, listener);
        } else if (viewType == VIEW_TYPE_RANGE) {
            holder = new DiscreteRangeViewHolder(inflater.inflate(R.layout.filter_grp_discrete_range_row, parent, false), listener, offTextColor);
        } else if (viewType == VIEW_TYPE_RADIO) {
            // Radio rows reuse the on-off row layout and differ only in how a selection is stored.
            holder = new RadioViewHolder(inflater.inflate(R.layout.filter_grp_on_off_row, parent, false), activity, listener);
        } else {
            // The padding cell gets a size from a dimension resource and no inflated layout.
            holder = new EmptyCellViewHolder(activity, R.dimen.filters_group_bottom_padding);
        }
        return holder;
    }

    /**
     * Single-choice row. The chosen filter's name is stored as a tag on itemView rather than in a
     * field, so the click listener and every child view read the same value.
     */
    static class RadioViewHolder extends BaseFilterViewHolder {

        public RadioViewHolder(View itemView, Activity activity, FilterGroupView listener) {
            super(itemView, activity, listener);
            // No count layout is set, because hasRoom here is always false and layoutFilters never
            // builds a "+N" label.
            filterLayoutRes = R.layout.view_on_off_filter;
            itemSpacingDp = 4;
            showDividers = true;
            dividerPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
        }

        static void refreshStatic(RadioViewHolder holder, View v, Filter filter) {
            holder.updateView(v, filter);
        }

        private void updateView(View v, Filter filter) {
            // A child view counts as on only when its filter's name equals the name stored on
            // itemView.
            boolean on = filter.name.equals(itemView.getTag(R.id.category_filter_value));
            ((TextView) v.findViewById(R.id.filter_text)).setTextColor(on ? selectedTextColor : offTextColor);
            loadIcon(v, filter.icon, on);
        }

        void bind(FilterGroup group, Map selectedValues) {
            String s = (String) selectedValues.get(group.groupName);
            // With no stored choice, the first filter is treated as selected. The tag must be set
            // before super.bind, because bind calls bindFilterView, which reads it through
            // updateView.
            itemView.setTag(R.id.category_filter_value, s != null ? s : group.filterList[0].name);
            super.bind(group, selectedValues);
        }

        @Override
        protected void bindFilterView(View v, final Filter filter, Map selectedValues) {
            updateView(v, filter);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Filter filter = (Filter) v.getTag(R.id.category_filter);
                    // Stores the new choice before notifying the listener. It then repaints every
                    // child, so the previously chosen filter turns off and the new one turns on.
                    itemView.setTag(R.id.category_filter_value, filter.name);
                    listener.onFilterChanged(filter, group);
                    int cou = filtersContainer.getChildCount();
                    for (int i = 0; i < cou; i++) {
                        View ch = filtersContainer.getChildAt(i);
                        refreshStatic(RadioViewHolder.this, ch, (Filter) ch.getTag(R.id.category_filter));
                    }
                }
            });
        }

        @Override
        protected boolean hasRoom(ArrayList addedFilters) {
            // Always false, so layoutFilters only drops views that do not fit and never adds a
            // count label.
            return false;
        }
    }

    /**
     * Summary row. A tap anywhere on the row asks the listener to show the whole group. The row
     * lists the selected filters when there are any, otherwise the first filters of the group.
     */
    static class MultiValueViewHolder extends BaseFilterViewHolder implements View.OnClickListener {
        public MultiValueViewHolder(View itemView, Activity activity, FilterGroupView listener) {
            super(itemView, activity, listener);
            countLayoutRes = R.layout.view_count_multi_value;
            filterLayoutRes = R.layout.view_multi_value;
            itemSpacingDp = 8;
            showDividers = false;
            itemView.setOnClickListener(this);
        }

        @Override
        protected void bindFilterView(View v, Filter filter, Map selectedValues) {
            TextView tv = (TextView) v.findViewById(R.id.filter_text);
            // The colour depends on whether the group has any selection at all, so every shown
            // view in the row shares one colour.
            String[] selValueList = (String[]) selectedValues.get(group.groupName);
            tv.setTextColor((selValueList != null && selValueList.length > 0) ? selectedTextColor : offTextColor);
        }

        @Override
        protected void setCountText(TextView tv, int cntShown, int cntTotal) {
            // Unlike the base version, this ignores selectedCount and always shows the number of
            // filters not shown. For example, 5 selected with 2 shown gives "+3". The measured
            // width is stored as the label's tag.
            String text = "+" + (cntTotal - cntShown);
            tv.setText(text);
            tv.setTag(measureTextWidth(tv, text));
            String[] selValueList = (String[]) selectedValues.get(group.groupName);
            tv.setTextColor(activity.getResources().getColor((selValueList != null && selValueList.length > 0) ? R.color.master_blue_color : R.color.filter_off_text));
        }

        @Override
        public void onClick(View v) {
            listener.showFilterGroup(group);
        }
    }

    /**
     * Stepper row that shows one filter of the group at a time. The current index lives as a tag
     * on valueText.
     */
    static class DiscreteRangeViewHolder extends RecyclerView.ViewHolder {

        private TextView groupTitle;
        private TextView minusButton, plusButton, valueText;
        private FilterGroupView listener;
        private FilterGroup group;
        private int defaultColor;

        public DiscreteRangeViewHolder(View itemView, FilterGroupView listener, int defColor) {
            super(itemView);
            this.listener = listener;
            this.defaultColor = defColor;
            groupTitle = (TextView) itemView.findViewById(R.id.filter_groups_title);
            valueText = (TextView) itemView.findViewById(R.id.text_view_title);
            minusButton = (TextView) itemView.findViewById(R.id.btn_minus);
            plusButton = (TextView) itemView.findViewById(R.id.btn_plus);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    step(-1);
                    applySelection();
                }
            });
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    step(1);
                    applySelection();
                }
            });
        }

        /**
         * Maps a stored filter name to its position in the group. A null or unknown name falls
         * back to index 0.
         */
        private static int indexOfFilter(FilterGroup g, String v) {
            if (v == null)
                return 0;
            for (int i = 0, cou = g.filterList.length; i < cou; i++)
                if (g.filterList[i].name.equals(v))
                    return i;
            return 0;
        }

        void bind(FilterGroup g, String selectedValue) {
            group = g;
            groupTitle.setText(g.groupLabel);
            valueText.setTag(R.id.category_filter_idx, indexOfFilter(g, selectedValue));
            // A step of 0 renders the stored index without moving it.
            step(0);
        }

        // moves the selection by s, wrapping around at both ends
        void step(int s) {
            // Wraps at both ends. With 3 filters, index 0 stepped by -1 becomes 2, and index 2
            // stepped by +1 becomes 0.
            int idx = (Integer) valueText.getTag(R.id.category_filter_idx) + s;
            if (idx < 0)
                idx = group.filterList.length - 1;
            else if (idx >= group.filterList.length)
                idx = 0;
            valueText.setText(group.filterList[idx].label);
            // Each filter may carry its own hex colour. Without one, the off-text colour given to
            // the constructor is used.
            valueText.setTextColor(parseColor(group.filterList[idx].color, defaultColor));
            valueText.setTag(R.id.category_filter_idx, idx);
        }

        void applySelection() {
            int idx = (Integer) valueText.getTag(R.id.category_filter_idx);
            // Reports the filter now shown. The listener is called on each button press, after
            // step has updated the index.
            listener.onFilterChanged(group.filterList[idx], group);
        }
    }

    /**
     * Row of independent toggles. Each child view holds its own on state as a Boolean tag, and the
     * "+N" label opens the full group.
     */
    static class OnOffViewHolder extends BaseFilterViewHolder {

        public OnOffViewHolder(View itemView, Activity activity, FilterGroupView listener) {
            super(itemView, activity, listener);
            countLayoutRes = R.layout.view_count_on_off_filters;
            filterLayoutRes = R.layout.view_on_off_filter;
            itemSpacingDp = 4;
            showDividers = true;
            dividerPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
        }

        static void refreshStatic(OnOffViewHolder holder, View v, Filter filter) {
            holder.updateView(v, filter);
        }

        private void updateView(View v, Filter filter) {
            // Reads the Boolean tag that bindFilterView sets, so bindFilterView must set it before
            // this runs.
            boolean on = (Boolean) v.getTag(R.id.category_filter_value);
            ((TextView) v.findViewById(R.id.filter_text)).setTextColor(on ? selectedTextColor : offTextColor);
            loadIcon(v, filter.icon, on);
        }

        @Override
        protected void bindFilterView(View v, final Filter filter, Map selectedValues) {
            // A filter is on only when the map holds exactly "on" under its name. A missing entry
            // counts as off.
            v.setTag(R.id.category_filter_value, ON_OFF_ON.equals(selectedValues.get(filter.name)));
            updateView(v, filter);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the view's own tag before notifying the listener. Only this child is
                    // repainted, because toggles do not affect each other.
                    v.setTag(R.id.category_filter_value, !((Boolean) v.getTag(R.id.category_filter_value)));
                    Filter filter = (Filter) v.getTag(R.id.category_filter);
                    listener.onFilterChanged(filter, group);
                    refreshStatic(OnOffViewHolder.this, v, filter);
                }
            });
        }

        @Override
        protected void setCountText(TextView tv, int cntShown, int cntTotal) {
            // Keeps the base text and colour logic, and makes the label open the whole group when
            // tapped.
            super.setCountText(tv, cntShown, cntTotal);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showFilterGroup(group);
                }
            });
        }
    }

    /**
     * Shared layout for rows that show a few filter views side by side. addFilterViews picks and
     * measures candidate views, layoutFilters trims them and maybe appends a count label, and bind
     * adds the result to the container.
     */
    abstract static class BaseFilterViewHolder extends RecyclerView.ViewHolder {

        protected int listWidthPx;
        protected int countLayoutRes;
        protected int filterLayoutRes;
        protected int itemSpacingDp = 0;
        protected int dividerPaddingPx = 0;
        protected boolean showDividers = false;
        protected int offTextColor;
        protected int selectedTextColor;
        protected int selectedCount = 0;
        protected Resources resources;
        protected LayoutInflater inflater;
        protected LinearLayout filtersContainer;
        protected TextView groupTitle;
        protected FilterGroup group;
        protected Map selectedValues;
        protected FilterGroupView listener;
        protected Activity activity;
        protected ColorFilterPostprocessor postprocessor;

        public BaseFilterViewHolder(View itemView, Activity activity, FilterGroupView listener) {
            super(itemView);
            this.activity = activity;
            resources = activity.getResources();
            inflater = activity.getLayoutInflater();
            this.listener = listener;
            groupTitle = (TextView) itemView.findViewById(R.id.filter_groups_title);
            filtersContainer = (LinearLayout) itemView.findViewById(R.id.filters_container);
            // The list width is captured once, when the holder is created, and every later bind
            // uses that value.
            listWidthPx = activity.findViewById(R.id.filter_groups_list).getWidth();
            selectedTextColor = resources.getColor(R.color.master_blue_color);
            offTextColor = resources.getColor(R.color.filter_off_text);
            postprocessor = new ColorFilterPostprocessor(selectedTextColor);
        }

        protected void addViewsToContainer(ArrayList addedFilters) {
            for (int i = 0; i < addedFilters.size(); i++) {
                filtersContainer.addView((View) addedFilters.get(i));
            }
        }

        // Drops trailing filter views until the rest (plus the "+N" count label, if needed) fit the row.
        protected void layoutFilters(boolean countAdded, int availPx, int usedPx, ArrayList addedFilters) {
            // countAdded is true when more filters exist than views are added. In that case the
            // total is the number of selections for a non-empty multi-value group, otherwise the
            // whole list.
            if (countAdded) {
                int cntTotal;
                cntTotal = group.filterList.length;
                if (group.groupType.equals("MultiValue") && selectedValues.containsKey(group.groupName)) {
                    String[] value = (String[]) selectedValues.get(group.groupName);
                    cntTotal = value == null ? 0 : value.length;
                    if (cntTotal == 0)
                        cntTotal = group.filterList.length;
                }
                TextView countText = (TextView) inflater.inflate(countLayoutRes, filtersContainer, false);
                // The label's width is estimated from "+0" before its real text is known.
                int txw = measureTextWidth(countText, "+0");
                // Compares the free space left after the texts and label with the spacing needed
                // between the current views. For example, with 2 views, 8dp spacing and density 2,
                // the spacing needs (2+2)*8dp = 64px. A free space of 60px then drops the last
                // view and recurses.
                if (availPx - (usedPx + txw) < computeSpacePx(addedFilters)) {
                    setCountText(countText, addedFilters.size(), cntTotal);
                    int i = usedPx;
                    i -= ((Integer) ((View) addedFilters.get(addedFilters.size() - 1)).getTag(R.id.category_filter_text_w));
                    usedPx = i + txw;
                    addedFilters.remove(addedFilters.size() - 1);
                    layoutFilters(hasRoom(addedFilters), availPx, usedPx, addedFilters);
                } else if (hasRoom(addedFilters)) {
                    setCountText(countText, addedFilters.size(), cntTotal);
                    addedFilters.add(countText);
                }
            } else if (availPx - usedPx < computeSpacePx(addedFilters)) {
                int i = usedPx;
                usedPx = i - ((Integer) ((View) addedFilters.get(addedFilters.size() - 1)).getTag(R.id.category_filter_text_w));
                addedFilters.remove(addedFilters.size() - 1);
                layoutFilters(hasRoom(addedFilters), availPx, usedPx, addedFilters);
            }
        }

        void bind(FilterGroup g, Map selected) {
            group = g;
            selectedValues = selected;
            groupTitle.setText(g.groupLabel);
            filtersContainer.removeAllViews();
            ArrayList addedFilters = new ArrayList();
            // Available width is the list width minus the horizontal padding on both sides.
            int availPx = listWidthPx - 2 * resources.getDimensionPixelOffset(R.dimen.filter_group_h_padding);
            int usedWidth = addFilterViews(availPx, addedFilters, selected);
            // The order matters: group and selectedValues are set first because hasRoom and
            // layoutFilters read them, and views are added to the container only after trimming.
            layoutFilters(hasRoom(addedFilters), availPx, usedWidth, addedFilters);
            addViewsToContainer(addedFilters);
            if (showDividers) {
                filtersContainer.setDividerDrawable(resources.getDrawable(R.drawable.filter_vertical_divider));
                filtersContainer.setDividerPadding(dividerPaddingPx);
                filtersContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            }
        }

        protected abstract void bindFilterView(View chview, Filter filter, Map selectedValues);

        protected void setCountText(TextView tv, int cntShown, int cntTotal) {
            // A positive selectedCount means selected filters are hidden, and then that count is
            // shown in the selected colour. Otherwise the label shows how many filters are not
            // shown. For example, 6 filters with 2 shown gives "+4".
            tv.setText("+" + (selectedCount > 0 ? selectedCount : (cntTotal - cntShown)));
            String text = tv.getText().toString();
            tv.setTag(measureTextWidth(tv, text));
            tv.setTextColor(selectedCount > 0 ? activity.getResources().getColor(R.color.master_blue_color) : activity.getResources().getColor(R.color.filter_off_text));
        }

        protected SimpleDraweeView findIconView(View chview) {
            return (SimpleDraweeView) chview.findViewById(R.id.filter_icon);
        }

        protected int computeSpacePx(ArrayList addedFilters) {
            // Spacing grows with the number of views plus two. For example, 2 views at 4dp gives
            // 16dp, converted to pixels and rounded.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (addedFilters.size() + 2) * itemSpacingDp, resources.getDisplayMetrics()));
        }

        protected boolean hasRoom(ArrayList addedFilters) {
            int totalFilters = group.filterList.length;
            // A multi-value group with a non-empty selection counts only its selections. Otherwise
            // the whole filter list is counted. Room remains while that total exceeds the views
            // added so far.
            if (group.groupType.equals("MultiValue") && selectedValues.containsKey(group.groupName) && ((String[]) selectedValues.get(group.groupName)) != null) {
                totalFilters = ((String[]) selectedValues.get(group.groupName)).length;
                if (totalFilters == 0)
                    totalFilters = group.filterList.length;
            }
            return totalFilters > addedFilters.size();
        }

        protected int addFilterViews(int availPx, ArrayList addedFilters, Map selected) {
            int cntTotalFilters;
            String[] selectedFilterValues = null;
            cntTotalFilters = group.filterList.length;
            // For a multi-value group, a non-empty selection array replaces the full list as the
            // source of views. An empty or null array falls back to the full list.
            if (group.groupType.equals("MultiValue") && selected.containsKey(group.groupName)) {
                selectedFilterValues = (String[]) selected.get(group.groupName);
                cntTotalFilters = selectedFilterValues == null ? 0 : selectedFilterValues.length;
                if (cntTotalFilters == 0) {
                    cntTotalFilters = group.filterList.length;
                    selectedFilterValues = null;
                }
            }
            int approxItemW = 0;
            // At most two filters are ever shown, or fewer if fewer are available.
            int maxFiltersToShow = cntTotalFilters > 1 ? 2 : cntTotalFilters;
            Filter[] filtersToUse = group.filterList;
            selectedCount = 0;
            if (selectedFilterValues == null) {
                // Without a selection array, this counts filters beyond the shown ones that have
                // an entry under their own name. This is how on-off selections are keyed.
                for (int i = maxFiltersToShow; i < group.filterList.length; i++) {
                    if (selected.containsKey(group.filterList[i].name)) {
                        selectedCount++;
                    }
                }
            } else {
                int j = 0;
                // Collects selected filters in the group's own order. Names not found in the group
                // are skipped, and j counts the matches.
                filtersToUse = new Filter[selectedFilterValues.length];
                for (int i = 0; i < group.filterList.length; i++) {
                    for (String sv : selectedFilterValues) {
                        if (group.filterList[i].name.equals(sv)) {
                            filtersToUse[j++] = group.filterList[i];
                            break;
                        }
                    }
                }
                // The shown count is capped at j so that unfilled trailing slots in filtersToUse
                // are never read.
                maxFiltersToShow = Math.min(maxFiltersToShow, j);
                selectedCount = selectedFilterValues.length - maxFiltersToShow;
            }
            for (int i = 0; i < maxFiltersToShow; i++) {
                Filter filter = filtersToUse[i];
                ViewGroup chview = (ViewGroup) inflater.inflate(filterLayoutRes, filtersContainer, false);
                TextView textView = ((TextView) chview.findViewById(R.id.filter_text));
                textView.setText(filter.label);
                int itemBasePx = measureTextWidth(textView, filter.label);
                chview.setTag(R.id.category_filter, filter);
                chview.setTag(R.id.category_filter_text_w, itemBasePx);
                // A view is kept only if its label is narrower than the space left. For example,
                // with 300px and labels of 120 and 200, only the first is kept, and the method
                // returns 120.
                if (availPx > itemBasePx) {
                    availPx -= itemBasePx;
                    approxItemW += itemBasePx;
                    addedFilters.add(chview);
                    bindFilterView(chview, filter, selected);
                }
            }
            return approxItemW;
        }

        protected void loadIcon(View v, String icon, boolean on) {
            SimpleDraweeView filterImage = (SimpleDraweeView) findIconView(v);
            if (filterImage != null && icon != null) {
                // The image URL comes from the application session and depends on the screen
                // density. Nothing is loaded when the view has no icon view or the filter has no
                // icon.
                Uri imageUri = Uri.parse(((CodecheckApplication) activity.getApplication()).getSession().getImageUrl(
                        resources.getDisplayMetrics().density, icon));
                ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                // Only selected filters get the postprocessor, which was built from the selected
                // text colour.
                if (on)
                    imageRequestBuilder.setPostprocessor(postprocessor);
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequestBuilder.build())
                        .setOldController(filterImage.getController())
                        .build();
                filterImage.setController(controller);
            }
        }
    }
}
