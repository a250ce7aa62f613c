/*
 * Receives a chosen filter, a filter reset, or dismissal without choice.
 */
package info.codecheck.android.ui;

public interface FilterListener {

    void onFilterSelected(info.codecheck.android.model.Filter filter);

    void onFilterReset();

    void onFilterDismissed();
}
