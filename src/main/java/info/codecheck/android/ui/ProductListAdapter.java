/*
 * Feeds a RecyclerView with a flat list of RowItem rows, built from either a category tree or the
 * usage history, and maps each row's item type to a view type and a view holder.
 * buildCategoryItems or buildHistoryItems builds the list in a constructor or in showHistory, and
 * onBindViewHolder then reads it by position. A click on a load-more row goes through onRowClick,
 * which runs requestProducts on the io scheduler. The page comes back on the main thread, where
 * insertProducts splices the new products in before that row and notifyDataSetChanged redraws.
 * Product clicks go straight to the CategoryListener.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.view.DonutView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.ui.RatingUtils;

import rx.Observer;

public class ProductListAdapter extends RecyclerView.Adapter implements OnRowClickListener {

	private CategoryListener listener;
	private LayoutInflater inflater;
	private BaseActivity activity;
	/**
	 * Static, so every adapter instance shares it; the third constructor never sets it and relies
	 * on a value stored by an earlier instance.
	 */
	private static CodecheckApplication app;
	private List items;
	private int layoutResId;
	private boolean grid;
	private CodecheckService store;
	private String query;
	/**
	 * Only the third constructor sets this; the other constructors leave it false, so an empty
	 * history shows the no-products layout in onCreateViewHolder.
	 */
	private boolean hasHistory;
	/**
	 * Set to 1 by the category constructor and to 2 by the history constructors and showHistory.
	 */
	private int mode;
	/**
	 * Overwritten on every product bind, so it holds the key of the most recently bound product.
	 */
	private String lastKey;

	/**
	 * One row of the flat list; parent links a product or load-more row to its group row, and item
	 * decides the view type in getItemViewType.
	 */
	public static class RowItem {
		private RowItem parent;
		private Object item;
		private List children;

		RowItem(RowItem parent, Object item) {
			this.parent = parent;
			this.item = item;
			children = new ArrayList();
		}

		public Object getItem() {
			return item;
		}

		public RowItem getParent() {
			return parent;
		}

		/**
		 * RowItem does not override equals, so the duplicate check compares identity and only
		 * stops the same instance being added twice; adding also re-points the child's parent at
		 * this row.
		 */
		public RowItem addChild(RowItem item) {
			// check if child already exists
			if (!children.contains(item)) {
				children.add(item);
				item.parent = this;
			}

			return this;
		}

		public RowItem removeChild(RowItem item) {
			children.remove(item);
			return this;
		}

		/**
		 * Group rows show a Category name or a history section label String; null comes back for
		 * load-more and marker rows.
		 */
		public String getTitle() {
			if (item instanceof Category) {
				return ((Category) item).name;
			}
			else
			if (item instanceof Product) {
				return ((Product) item).name;
			}
			else
			if (item instanceof String) {
				return (String) item;
			}

			return null;
		}

		public String getSubtitle() {
			if (item instanceof Product) {
				return ((Product) item).subtitle;
			}

			return null;
		}
	}

	/**
	 * Builds the category listing; store stays null here and is created lazily by requestProducts.
	 */
	public ProductListAdapter(BaseActivity activity, Category category, CategoryListener listener, String query, boolean grid) {
		mode = 1;
		this.query = query;
		items = buildCategoryItems(category);
		this.activity = activity;
		this.listener = listener;
		this.grid = grid;
		app = (CodecheckApplication) activity.getApplication();
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * History list with a custom product layout id in split, which onCreateViewHolder inflates for
	 * product rows.
	 */
	public ProductListAdapter(BaseActivity activity, UsageHistory history, int split, CategoryListener listener) {
		mode = 2;
		initWithActivity(activity, split, listener);
		items = buildHistoryItems(history);
		this.activity = activity;
	}

	/**
	 * History list without a layout id; grid chooses the product layout, and hasHistory is derived
	 * from whether any products exist.
	 */
	public ProductListAdapter(BaseActivity activity, UsageHistory history, CategoryListener listener, boolean grid) {
		mode = 2;
		items = buildHistoryItems(history);
		this.activity = activity;
		this.listener = listener;
		this.grid = grid;
		inflater = LayoutInflater.from(activity);

		if (history.getProducts().size() > 0) {
			hasHistory = true;
		}
		else {
			hasHistory = false;
		}
	}

	/**
	 * Flattens one level of subcategories: each gets a group row, then its product rows, then a
	 * load-more row if it has more products. The root row current is never added to the list.
	 */
	private List buildCategoryItems(Category category) {
		List items = new ArrayList();

		RowItem parent = null;
		RowItem current = new RowItem(null, category);

		for (int i = 0; i < category.categories.length; i++) {
			Category childCategory = category.categories[i];
			RowItem child = new RowItem(current, childCategory);
			items.add(child);
			for (int j = 0; j < category.categories[i].productList.length; j++) {
				Product childProduct = category.categories[i].productList[j];
				RowItem child1 = new RowItem(child, childProduct);
				child.addChild(child1);
				items.add(child1);
			}

			// The load-more row has a null item, which getItemViewType turns into view type 2; its
			// parent is the group row, which insertProducts later casts back to the Category.
			if (category.categories[i].hasMoreProducts) {
				RowItem row = new RowItem(child, null);
				items.add(row);
			}

			parent = child;
		}

		// A footer follows the last group only when at least one subcategory exists; an empty
		// category produces an empty list.
		if (parent != null)
			items.add(new RowItem(parent, new FooterMarker()));

		return items;
	}

	/**
	 * Groups the newest-first history products into date sections and emits only sections that
	 * contain products, each followed by its products. The label at index i of getDateLabels
	 * belongs to the threshold at index i of getDateThresholds.
	 */
	private List buildHistoryItems(UsageHistory history) {
		List items = new ArrayList();

		RowItem parent = null;
		Category category = new Category();
		RowItem current = new RowItem(null, category);

		// The reference date must be set before the threshold and label lists are built, because
		// both read it.
		history.setReferenceDate(new Date());

		List products = history.getProducts();
		List dateLabels = history.getDateLabels();
		List dateThresholds = history.getDateThresholds();

		int sectionCount = dateLabels.size();
		int[] sectionItemCount = new int[sectionCount];

		// For each section label, get number of items in the section
		int itemCount = products.size();
		int pi = 0;
		int si = 0;
		int dsi = 0;
		Date threshold = (Date) dateThresholds.get(0);

		// Walks products and sections together and only ever moves forward, so it relies on
		// products being ordered newest first; products older than the last threshold end the loop
		// uncounted and are not shown.
		while (si < sectionCount && pi < itemCount) {
			Product product = (Product) products.get(pi);
			// Compare date of product is newer than threshold date
			int index = threshold.compareTo(product.lastVisit);
			// A threshold later than the visit means the product belongs to an older section, so
			// the same product is tested again against the next threshold.
			if (index > 0) {
				// Try next section
				si++;

				// Also do the same with threshold barrier
				if (si < dateThresholds.size())
					threshold = (Date) dateThresholds.get(si);

				continue;
			}

			// dsi counts sections the first time they receive a product, giving the number of
			// sections that will be displayed.
			sectionItemCount[si]++;
			if (sectionItemCount[si] == 1)
				dsi++;
			pi++;
		}

		// displaySections maps display index to label index, and cum holds where each display
		// section starts in products. For sectionItemCount [2,0,3], dsi is 2, displaySections
		// becomes [0,2] and cum becomes [0,2,5].
		int[] displaySections = new int[dsi];
		int[] cum = new int[dsi + 1];

		// build cummulative sum
		int indexSum = 0;
		int itemSum = 0;
		int ai = 0;

		// Skips empty sections by advancing ai until dsi non-empty ones are found; itemSum
		// accumulates their counts.
		while (indexSum < dsi) {
			int ic = sectionItemCount[ai];

			if (ic > 0) {
				// ai = section index
				// indexSum = display section index
				displaySections[indexSum] = ai;
				cum[indexSum] = itemSum;
				itemSum += ic;
				indexSum++;
			}

			ai++;
		}

		// The closing sum marks the end of the last section, so cum[i + 1] - cum[i] gives every
		// section's size.
		cum[indexSum] = itemSum;

		// now, build display list from items
		if (dsi == 0) {
			// No sections
			RowItem section = new RowItem(current, new EmptyMarker());
			// With no non-empty section, a single EmptyMarker row (view type 3) replaces the list,
			// and the footer is still appended after it.
			items.add(section);
			parent = section;
		}
		else {
			for (int i = 0; i < dsi; i++) {
				// Products for section i are the contiguous slice of products from cum[i] up to
				// cum[i + 1].
				itemCount = cum[i + 1] - cum[i];
				int labelIndex = displaySections[i];
				String name = (String) dateLabels.get(labelIndex);
				RowItem section = new RowItem(current, name);
				items.add(section);

				for (int j = 0; j < itemCount; j++) {
					Product childProduct = (Product) products.get(cum[i] + j);
					RowItem child1 = new RowItem(section, childProduct);
					section.addChild(child1);
					items.add(child1);
				}

				parent = section;
			}
		}

		if (parent != null)
			items.add(new RowItem(parent, new FooterMarker()));

		return items;
	}

	/**
	 * Handles the result of a load-more request on the main thread; on error it flips the row's
	 * ViewFlipper back from the loading indicator so the user can retry.
	 */
	private Observer createLoadMoreSubscriber(final int position, final RowItem row, final View view) {
		final ViewFlipper viewSwitcher = (ViewFlipper) view.findViewById(R.id.view_switcher);

		return new Observer() {
			public void onProductsLoaded(Product[] products) {
				// The row's index is looked up again on delivery, because the list may have
				// changed since the click.
				insertProducts(items.indexOf(row), row, products);
				notifyDataSetChanged();
			}

			@Override
			public void onNext(Object o) {
				onProductsLoaded((Product[]) o);
			}

			@Override
			public void onError(Throwable e) {
				if (viewSwitcher.getCurrentView().getId() == R.id.loading_indicator) {
					viewSwitcher.showNext();
				}
			}

			@Override
			public void onCompleted() {

			}
		};
	}

	/**
	 * Requests further products of the row's category; the service is created on first use.
	 */
	private rx.Observable requestProducts(final RowItem row, final String query) {
		return rx.Observable.create(new rx.Observable.OnSubscribe() {
			public void emitProducts(rx.Subscriber emitter) {
				final Category category = (Category) row.getParent().getItem();
				if (store == null) {
					store = new CodecheckService(app.getSession());
				}

				// The offset is the number of products the category already holds, so each request
				// continues after the products loaded so far.
				Product[] products = store.searchProducts(query, category.id, 16777216L, category.productList.length);
				// Growing the category's product list moves the offset forward for the next
				// request and updates its hasMoreProducts state that insertProducts reads.
				category.addProducts(products);
				emitter.onNext(products);
				emitter.onCompleted();
			}

			@Override
			public void call(Object o) {
				emitProducts((rx.Subscriber) o);
			}
		});
	}

	/**
	 * Inserts the loaded products at position, the load-more row's index, so they appear before
	 * that row and are added as children of the group row.
	 */
	private void insertProducts(final int position, final RowItem row, Product[] products) {
		final Category category = (Category) row.getParent().getItem();
		// insert into root item
		final RowItem parent = row.getParent();

		// With more to come, the last product only marks that (Category.addProducts keeps the others).
		int index = category.hasMoreProducts ? products.length - 2 : products.length - 1;

		// Iterate from the end to keep order
		while (index >= 0) {
			// Inserting each earlier product at the same index pushes the later ones down, which
			// keeps the page order. With [A,B,C] at index 5, C goes in first, then B, then A,
			// leaving A,B,C at 5 to 7 and the load-more row at 8.
			Product product = products[index];
			RowItem child1 = new RowItem(parent, product);
			parent.addChild(child1);
			items.add(position, child1);
			index--;
		}

		// Once the category reports no more products, the load-more row leaves both its parent's
		// children and the list.
		if (!category.hasMoreProducts) {
			row.getParent().removeChild(row);
			items.remove(row);
		}
	}

	/**
	 * Flips the row from the load-more text to the loading indicator and starts the request; a
	 * second tap while the indicator shows returns early, so one request runs per row at a time.
	 */
	@Override
	public void onRowClick(final int position, final RowItem row, final View view) {
		// Make switch to loading indicator
		ViewFlipper viewSwitcher = (ViewFlipper) view.findViewById(R.id.view_switcher);
		// If the indicator is already showing, a request is still running.
		if (viewSwitcher.getCurrentView().getId() == R.id.load_more_view) {
			viewSwitcher.showNext();
		}
		else {
			return;
		}

		final rx.Observable products = requestProducts(row, query);
		// The connection parameters are tagged with the search event before logging; the map comes
		// from the application and is changed in place.
		HashMap params = activity.codecheckApp.getConnectionParams();
		params.put("search","moreData");

		activity.codecheckApp.logEventWithMapAndConnection("search", params);

		// The search runs on the io scheduler and results are observed on the main thread, so
		// insertProducts and notifyDataSetChanged touch the list and views only from the UI
		// thread.
		products
			.subscribeOn(rx.schedulers.Schedulers.io())
			.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
			.subscribe(createLoadMoreSubscriber(position, row, view));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Joins ean and id with an underscore, for example ean 4001234 and id 17 give "4001234_17".
	 */
	private String productKey(Product product) {
		return String.valueOf(product.ean).concat("_" + String.valueOf(product.id));
	}

	/**
	 * Unlike the other constructors, this creates the service eagerly and stores the layout id
	 * used for product rows.
	 */
	private void initWithActivity(Activity activity, int id, CategoryListener listener) {
		inflater = LayoutInflater.from(activity);
		layoutResId = id;
		this.listener = listener;
		app = (CodecheckApplication) activity.getApplication();
		store = new CodecheckService(app.getSession());
	}

	/**
	 * Types: 0 group (Category or String label), 1 product, 2 load-more (null item), 3 empty
	 * history, 5 footer; out-of-range positions also fall through to 2.
	 */
	@Override
	public int getItemViewType(int position) {
		Object rowItem;
		if ((position < 0) || (position >= items.size())) {
			rowItem = null;
		}
		else {
			RowItem item = (RowItem) items.get(position);
			rowItem = item.getItem();
		}

		if (rowItem instanceof Product) {
			return 1;
		}
		else
		if (rowItem instanceof Category) {
			return 0;
		}
		else
		if (rowItem instanceof String) {
			return 0;
		}
		else
		if (rowItem instanceof EmptyMarker) {
			return 3;
		}
		else
		if (rowItem instanceof FooterMarker) {
			return 5;
		}
		else {
			// Default view
			return 2;
		}
	}

	/**
	 * Rebuilds the rows from the history with a fresh reference date and redraws everything;
	 * hasHistory is not recomputed.
	 */
	public void showHistory(UsageHistory history) {
		mode = 2;
		items = buildHistoryItems(history);
		notifyDataSetChanged();
	}

	/**
	 * Each holder kind is filled from the row at position; holders also keep the row so their
	 * click handlers can find the item.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RowItem row = (RowItem) items.get(position);
		if (holder instanceof ProductViewHolder) {
			ProductViewHolder pvh = (ProductViewHolder) holder;
			pvh.titleView.setText(row.getTitle());
			String subtitle = row.getSubtitle();
			if (row.getSubtitle() != null) {
				pvh.subtitleView.setVisibility(View.VISIBLE);
				pvh.subtitleView.setText(subtitle);
			}
			else {
				pvh.subtitleView.setVisibility(View.GONE);
			}
			pvh.row = row;
			ProductViewHolder.setListener(pvh, listener);
			Product product = (Product) row.getItem();
			lastKey = productKey(product);
			pvh.donutView.setValue(RatingUtils.getDonut(product.badge));
			RatingUtils.updateWarningBadge(product, pvh.warningView, app);
			// Image loading is skipped while no application has been stored yet.
			if (app != null)
				RatingUtils.loadProductImage(app.getSession(), product, pvh.imageView);
			pvh.donutView.setBadProduct(product.isBadProduct);
		}
		else
		if (holder instanceof GroupViewHolder) {
			GroupViewHolder gvh = (GroupViewHolder) holder;
			gvh.titleView.setText(row.getTitle());
			gvh.row = row;
		}
		else
		if (holder instanceof LoadMoreViewHolder) {
			LoadMoreViewHolder lvh = (LoadMoreViewHolder) holder;
			lvh.row = row;
			LoadMoreViewHolder.setListener(lvh, this);
			// A recycled load-more view may still show the indicator from an earlier row, so it is
			// flipped away from it when rebound.
			if (lvh.viewSwitcher.getCurrentView().getId() == R.id.loading_indicator) {
				lvh.viewSwitcher.showNext();
			}
		}
	}

	/**
	 * Product rows use the default branch; type 3 shows the no-products layout only when no
	 * history exists, otherwise an empty cell.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 0:
				GroupViewHolder gvh = new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.category_product_group_item, parent, false));
				return gvh;
			case 5:
				// For type 5 use a normal EmptyCellViewHolder
				return new EmptyCellViewHolder(activity);
			case 2:
				View loadMoreView = inflater.inflate(R.layout.category_product_load, parent, false);
				return new LoadMoreViewHolder(loadMoreView);
			case 3:
				if (!hasHistory) {
					 return new GenericViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.category_no_products, parent, false));
				}
				else {
					return new EmptyCellViewHolder(activity);
				}
			default:
				// grid selects the list product layout, then a zero layout id selects the grid
				// product layout, and any other id is inflated as given.
				if (grid) {
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_list_view_product_view, parent, false);
					ProductViewHolder holder = new ProductViewHolder(view);
					return holder;
				}
				else
				if (layoutResId == 0) {
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_grid_view_product_item, parent, false);
					ProductViewHolder holder = new ProductViewHolder(view);
					return holder;
				}
				else {
					return new ProductViewHolder(inflater.inflate(layoutResId, parent, false));
				}
		}
	}

	/**
	 * Product cell; the listener is set on every bind, because holders are reused across rows.
	 */
	static class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private CategoryListener listener;
		TextView titleView;
		TextView subtitleView;
		SimpleDraweeView imageView;
		DonutView donutView;
		ImageView warningView;
		RelativeLayout categorySubcatView;
		RowItem row;

		public ProductViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.title_view);
			subtitleView = (TextView) itemView.findViewById(R.id.subtitle_view);
			imageView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
			donutView = (DonutView) itemView.findViewById(R.id.product_donut_view);
			warningView = (ImageView) itemView.findViewById(R.id.product_warning_view);
			categorySubcatView = (RelativeLayout) itemView.findViewById(R.id.cat_subcat_view);
			itemView.setOnClickListener(this);
		}

		static void setListener(ProductViewHolder lvh, CategoryListener cl) {
			lvh.listener = cl;
		}

		@Override
		public void onClick(View view) {
			// Rows with no item are ignored, so only a product row reaches the listener.
			if ((row != null) && (row.getItem() != null)) {
				listener.onProductClick((Product) row.getItem());
			}
		}
	}

	/**
	 * Load-more cell holding the ViewFlipper that onRowClick and the subscriber toggle between
	 * text and loading indicator.
	 */
	static class LoadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView loadMoreView;
		ViewFlipper viewSwitcher;
		RowItem row;
		private OnRowClickListener listener;

		public LoadMoreViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			viewSwitcher = (ViewFlipper) itemView.findViewById(R.id.view_switcher);
			loadMoreView = (TextView) itemView.findViewById(R.id.load_more_view);
			// Bold and underlined so the load-more text reads as a link.
			loadMoreView.setTypeface(null, Typeface.BOLD);
			loadMoreView.setPaintFlags(loadMoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		static void setListener(LoadMoreViewHolder lvh, OnRowClickListener cl) {
			lvh.listener = cl;
		}

		@Override
		public void onClick(View view) {
			// The clicked item view is passed along so onRowClick can find the ViewFlipper inside
			// it.
			listener.onRowClick(this.getAdapterPosition(), this.row, view);
		}
	}

	/**
	 * Header row for a category or a history date section; it only shows a title and does not
	 * react to clicks.
	 */
	static class GroupViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		RowItem row;

		public GroupViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.title_view);
		}
	}

	/**
	 * Marks an empty history list
	 */
	private static class EmptyMarker {

	}

	/**
	 * Row item for the end of the list, mapped to view type 5 and an empty cell.
	 */
	private static class FooterMarker {

	}
}
