/*
 * Builds RecyclerView holders whose item is a blank View spanning the parent's width, with its
 * height read from a dimension resource. The one-argument constructor uses the default empty-cell
 * height.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;

public class EmptyCellViewHolder extends RecyclerView.ViewHolder {

	public EmptyCellViewHolder(Context context) {
		this(context, R.dimen.empty_cell_def_height);
	}

	public EmptyCellViewHolder(Context context, int height) {
		super(createSpacerView(context, height));
	}

	private static View createSpacerView(Context context, int height) {
		Resources res = context.getResources();

		// The height argument is a dimension resource id, not pixels. getDimension returns pixels,
		// and the cast below truncates them.
		float h = res.getDimension(height);

		View view = new View(context);
		view.setLayoutParams(
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) h));

		return view;
	}

}
