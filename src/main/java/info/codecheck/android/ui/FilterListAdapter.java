/*
 * Shows the filters of one filter group in a RecyclerView, sorted by name without regard to case
 * and followed by a blank spacer row. The constructor also sets the screen title and wires its
 * save and cancel buttons to the listener. Rows of multi-value groups become check box holders,
 * rows of on/off groups become checkable icon holders, and any other row is an empty cell.
 * Selection state is read from the map passed to setSelectedValues. Each tap is reported through
 * the listener's onFilterSelected, and the holders never write to that map.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.ui.ColorFilterPostprocessor;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Filter;
import info.codecheck.android.model.FilterGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * List adapter for the filters of one filter group. Multi value groups are
 * shown as check box rows, on/off groups as checkable rows with an icon.
 */
public class FilterListAdapter extends RecyclerView.Adapter {

	/**
	 * Current selections. For multi-value groups a group name maps to a String array of chosen
	 * filter names; for on/off groups a filter name is looked up as a key. It stays null until
	 * setSelectedValues is called, and on/off rows need it set before they bind.
	 */
	private Map selectedValues;
	private FilterGroup filterGroup;
	private FilterListener listener;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Copy of the group's filters, so sorting and appending the spacer leave
	 * filterGroup.filterList unchanged.
	 */
	private List<Filter> filters;

	public FilterListAdapter(Activity activity, FilterGroup filterGroup,final FilterListener listener) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.filterGroup = filterGroup;
		this.filters = new ArrayList<>(Arrays.asList(filterGroup.filterList));
		// Sorting runs before the spacer is added, so the spacer always ends up last.
		sortFilters(filters);

		// Spacer entry: its null name makes getItemViewType return 3, which becomes the bottom
		// padding cell.
		Filter f = new Filter();
		f.name = null;
		f.label = " ";
		this.filters.add(f);
		this.listener = listener;
		((TextView) activity.findViewById(R.id.filter_group_title)).setText(filterGroup.groupLabel);
		((TextView) activity.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Save tells the listener to dismiss the filter screen, and the cancel button
				// below asks it to reset.
				listener.onFilterDismissed();
			}
		});

		((ImageButton) activity.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onFilterReset();
			}
		});

	}

	/*
	 * Compare filters by their names
	 */
	private static int compareByName(Filter lhs, Filter rhs) {
		// Orders names without regard to case, e.g. "bio" before "Vegan". When either name is null
		// the pair counts as equal.
		if (lhs.name != null && rhs.name != null) {
			// Filters with both values available
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
		// Ignore compare cause lhs or rhs filters name is missing
		return 0;
	}

	private void sortFilters(List<Filter> filters) {
		// Collections.sort is stable, so filters that compare as equal keep their order from
		// filterList.
		Collections.sort(filters, (filter, filter2) -> compareByName(filter, filter2));
	}

	public void setSelectedValues(Map selectedValues) {
		this.selectedValues = selectedValues;
		// Rebinding every row, spacer included, makes each holder read the new map.
		notifyItemRangeChanged(0, getItemCount());
	}

	@Override
	public int getItemCount() {
		return filters.size();
	}

	@Override
	public int getItemViewType(int position) {
		Filter f = filters.get(position);

		// Type 1 is a multi-value check box row and type 2 an on/off row. The null-named spacer,
		// and every row of a group with any other type, gets 3.
		if ("MultiValue".equals(filterGroup.groupType) && f.name != null)
			return 1;
		if ("OnOff".equals(filterGroup.groupType)&& f.name != null)
			return 2;
		return 3;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The empty cell holder matches neither branch and needs no binding.
		if (holder instanceof CheckBoxFilterViewHolder)
			((CheckBoxFilterViewHolder) holder).bind(filters.get(position), selectedValues);
		else if (holder instanceof CheckableFilterViewHolder)
			((CheckableFilterViewHolder) holder).bind(filters.get(position), selectedValues);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View view = inflater.inflate(R.layout.filters_check_box_row, parent, false);
			// Every holder gets the adapter's single listener, so all toggles reach the same
			// FilterListener.
			return new CheckBoxFilterViewHolder(view, activity, filterGroup, listener);
		} else if (viewType == 2) {
			View view = inflater.inflate(info.codecheck.android.R.layout.filters_checkable_row, parent, false);
			return new CheckableFilterViewHolder(view, activity, filterGroup, listener);
		} else {
			// Every other type, including the spacer, becomes a blank row as tall as the
			// subfilters bottom padding.
			return new EmptyCellViewHolder(activity,R.dimen.subfilters_group_bottom_padding);
		}
	}

	/**
	 * View holder for filter items of a multi select filter
	 */
	static class CheckBoxFilterViewHolder extends RecyclerView.ViewHolder {

		protected int listWidth;

		protected Activity activity;
		protected Resources resources;
		protected LayoutInflater layoutInflater;

		protected FilterListener listener;
		protected FilterGroup filterGroup;

		protected AppCompatCheckBox checkBox;
		protected TextView label;
		protected RelativeLayout container;
		/**
		 * Filter currently bound. It is replaced on each bind as the holder is recycled.
		 */
		protected Filter filter;
		/**
		 * Text colors for checked and unchecked rows, read once per holder.
		 */
		protected int checkedColor;
		protected int uncheckedColor;

		public CheckBoxFilterViewHolder(View itemView, Activity activity, FilterGroup filterGroup,
				final FilterListener listener) {
			super(itemView);

			this.activity = activity;
			this.filterGroup = filterGroup;
			resources = activity.getResources();
			layoutInflater = activity.getLayoutInflater();
			this.listener = listener;

			checkBox = itemView.findViewById(R.id.filter_check);
			label = itemView.findViewById(R.id.filter_text);
			container = itemView.findViewById(R.id.filter_container);

			listWidth = activity.findViewById(R.id.filters_list).getWidth();

			checkedColor = activity.getResources().getColor(R.color.master_blue_color);
			uncheckedColor = activity.getResources().getColor(R.color.white_text);
		}

		/**
		 * Static helper that the change listener calls to recolor the label after a toggle.
		 */
		static void refresh(CheckBoxFilterViewHolder holder) {
			holder.updateTextColor();
		}

		private void updateTextColor() {
			label.setTextColor(checkBox.isChecked() ? checkedColor : uncheckedColor);
		}

		void bind(Filter filter, Map selectedItems) {
			this.filter = filter;
			label.setText(filter.label);
			// The old listener is removed first, so setChecked below, when run on a recycled
			// holder, does not report a change the user did not make.
			checkBox.setOnCheckedChangeListener(null);
			boolean isFilterEnabled = false;
			// Reads the group's String array by group name. The box is checked when that array
			// holds this filter's name, e.g. ["a","b"] checks filter "b" but not "c".
			if (selectedItems != null && selectedItems.containsKey(filterGroup.groupName)) {
				String[] selectedValues = (String[]) selectedItems.get(filterGroup.groupName);
				List filtersSelected = new ArrayList<>(Arrays.asList(selectedValues));
				if (filtersSelected.contains(filter.name)){
					isFilterEnabled = true;
				}
			}
			checkBox.setChecked(isFilterEnabled);
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping anywhere on the row toggles the box, which fires the change listener
					// set below.
					checkBox.toggle();
				}
			});
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Recolors the label, then reports the filter. The map is not written here, so
					// the new check state shows until the next setSelectedValues rebind.
					refresh(CheckBoxFilterViewHolder.this);
					listener.onFilterSelected(filter);
				}
			});

			// Sets the first label color from the state chosen above, since setChecked ran with no
			// listener attached.
			updateTextColor();
		}

	}

	/**
	 * View holder for filter items of an on/off filter
	 */
	static class CheckableFilterViewHolder extends RecyclerView.ViewHolder {

		protected int listWidth;
		/**
		 * Local on/off state of the bound filter. bind sets it from the map and each tap flips it.
		 */
		protected boolean selected;
		protected int checkedColor;
		protected int uncheckedColor;

		/**
		 * These tint the icon bitmap in the checked or unchecked text color. They are built once
		 * and reused by loadIcon.
		 */
		protected ColorFilterPostprocessor checkedPostprocessor;
		protected ColorFilterPostprocessor uncheckedPostprocessor;

		protected SimpleDraweeView icon;
		protected TextView label;
		protected RelativeLayout container;

		protected Activity activity;
		protected Resources resources;
		protected LayoutInflater layoutInflater;

		protected FilterListener listener;
		protected FilterGroup filterGroup;

		protected Filter filter;

		public CheckableFilterViewHolder(View itemView, Activity activity, FilterGroup filterGroup,
				final FilterListener listener) {
			super(itemView);

			this.activity = activity;
			this.filterGroup = filterGroup;
			resources = activity.getResources();
			layoutInflater = activity.getLayoutInflater();
			this.listener = listener;

			icon = itemView.findViewById(R.id.filter_icon);
			label = itemView.findViewById(R.id.filter_text);
			container = itemView.findViewById(R.id.filter_container);

			listWidth = activity.findViewById(R.id.filters_list).getWidth();

			checkedColor = activity.getResources().getColor(R.color.master_blue_color);
			uncheckedColor = activity.getResources().getColor(R.color.white_text);

			checkedPostprocessor = new ColorFilterPostprocessor(checkedColor);
			uncheckedPostprocessor = new ColorFilterPostprocessor(uncheckedColor);
		}

		private void loadIcon(String iconPartialUrl, boolean isSelected) {
			// The session builds the full icon URL from the partial path and the screen density.
			// The postprocessor picks the tint, and passing the old controller lets Fresco reuse
			// it for the recycled view.
			String url = ((CodecheckApplication) activity.getApplication()).
					getSession().getImageUrl(resources.getDisplayMetrics().density, iconPartialUrl);

			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
					.setPostprocessor(isSelected ? checkedPostprocessor : uncheckedPostprocessor).build();
			PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request)
					.setOldController(icon.getController()).build();
			icon.setController(controller);
		}

		void bind(Filter filter, Map selectedValues) {
			this.filter = filter;

			label.setText(filter.label);

			// An on/off row counts as selected when the map has the filter name as a key; the
			// value is never read.
			selected = selectedValues.containsKey(filter.name);

			updateView(filter);

			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the local state at once so the row redraws without waiting for a
					// rebind, then notifies the listener.
					selected = !selected;
					updateView(filter);
					listener.onFilterSelected(CheckableFilterViewHolder.this.filter);
				}
			});
		}

		/**
		 * Text color and icon tint both follow selected, and the icon is reloaded on every change.
		 */
		protected void updateView(Filter f) {
			label.setTextColor(selected ? checkedColor : uncheckedColor);
			loadIcon(f.icon, selected);
		}
	}


}
