/*
 * Callbacks a filter-group screen implements to show a group, clear filters, report no results and
 * react to filter changes.
 */
package info.codecheck.android.ui;

import info.codecheck.android.model.Filter;
import info.codecheck.android.model.FilterGroup;

public interface FilterGroupView extends CategoryListener {
	void showFilterGroup(FilterGroup group);
	void clearFilters();
	void showNoResults();

	void onFilterChanged(Filter filter, FilterGroup filterGroup);
}
