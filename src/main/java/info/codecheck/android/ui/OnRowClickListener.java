/*
 * Callback receiving the clicked position, its ProductListAdapter row, and view.
 */
package info.codecheck.android.ui;

import android.view.View;

public interface OnRowClickListener {
	void onRowClick(int position, ProductListAdapter.RowItem row, View view);
}
