/*
 * Feeds a RecyclerView with a category's products mixed with special cells, all stored as Product
 * objects in one list. A negative id marks a special cell, and its negation is the view type: 1002
 * is the top cell, 1003 the filter button, 1004 loading, 1005 reload and 1006 the bottom spacer.
 * Any other negative id is the list position of an ad. setItems builds the whole list.
 * appendItems, setLoadingState and setFilterQuery then edit it in place and rely on the top cell
 * at index 0 and the spacer as the last item. onCreateViewHolder and onBindViewHolder turn the
 * view type back into the matching holder.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import app.ui.RatingUtils;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.BaseObject;
import info.codecheck.android.model.Product;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.view.DonutView;
import ads.AdBannerViewHolder;
import ads.AdLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryProductsAdapter extends RecyclerView.Adapter {
    public enum LoadingState {
        Idle, Loading, Error
    }

    private int itemLayoutRes;
    private boolean compactMode = false;
    private List items; // Products and visual hints
    /**
     * Counts only real products; special cells and ad placeholders are left out, so it is smaller
     * than getItemCount.
     */
    private int productCount;
    /**
     * Null until setItems sets it to Idle.
     */
    private LoadingState loadingState;
    private LayoutInflater inflater;
    private BaseActivity activity;
    private String filterQuery;
    private FilterGroupView listener;
    private SparseArray adSlots;        // Ad loaders keyed by list position
    private SparseArray adProductSlots; // Ad loaders keyed by product index, as first passed in
    private boolean hasWarning = false;

    /**
     * Keeps a reference to the caller's adSlots, which setItems clears and refills with position
     * keys. Stable ids come from Product.id, so each cell needs a distinct id.
     */
    public CategoryProductsAdapter(BaseActivity activity, int itemLayoutRes, FilterGroupView listener, SparseArray adSlots, boolean warning) {
        super();
        setHasStableIds(true);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.itemLayoutRes = itemLayoutRes;
        this.items = new ArrayList();
        this.listener = listener;
        this.adSlots = adSlots;
        this.hasWarning = warning;
    }

    /**
     * Clears any loading or error cell first, so the last item is the bottom spacer and new
     * products go just before it. Example: with 12 items, startPos is 11, and the spacer moves to
     * 11 plus the number added. Expects setItems to have run so that the spacer exists. No ads are
     * placed among appended products.
     */
    public void appendItems(List list) {
        setLoadingState(LoadingState.Idle);

        int startPos = items.size() - 1; // Last cell
        int addCount = list.size();
        items.addAll(startPos, list);
        productCount += addCount;
        notifyItemRangeInserted(startPos, addCount);
    }

    public LoadingState getLoadingState() {
        return loadingState;
    }

    public int getProductCount() {
        return productCount;
    }

    /**
     * Rebuilds the list in this order: top cell, optional filter cell, products with ad
     * placeholders inserted, bottom spacer; then refreshes the whole view. adOffset is the number
     * of cells before the first product.
     */
    public void setItems(List list) {
        items.clear();
        loadingState = LoadingState.Idle;
        Product p;
        int adOffset = 1;

        // Hints and filters should be added first
        p = new Product();
        p.id = -1002;
        items.add(p);

        // Add filter button as separate view and count in offset
        if (filterQuery != null) {
            p = new Product();
            p.id = -1003;
            items.add(p);
            adOffset = 2;
        }

        items.addAll(list);
        productCount = list.size();

        //check for Ads
        if (adSlots != null && adSlots.size() > 0) {
            // The first call snapshots the product-index keys. adSlots is then rewritten with list
            // positions and could not be read back as product indices on later calls.
            if (adProductSlots == null) adProductSlots = adSlots.clone();
            adSlots.clear();
            // SparseArray keys ascend, so ads are inserted front to back. Example: keys 3 and 8,
            // no filter and ten products put an ad at index 4, before product 3, and then one at
            // index 9, where product 7 sits after the first insert.
            for (int i = 0; i < adProductSlots.size(); i++) {
                int k = adProductSlots.keyAt(i);
                AdLoader o = (AdLoader) adProductSlots.valueAt(i);

                if (o != null && list.size() > k) {
                    //just add an item at that place and put into the shifted location in adarray
                    adSlots.put(k + adOffset, o);

                    p = new Product();
                    // The negated position is both the placeholder's id and its view type, which
                    // is the key the loader is stored under in adSlots.
                    p.id = -(k + adOffset);
                    items.add(k + adOffset, p);
                } else if (o != null && adSlots.get(k) == null) {
                    adSlots.put(k, o);
                }
            }
        }

        // Bottom spacer cell
        p = new Product();
        p.id = -1006;
        items.add(p);

        notifyDataSetChanged();
    }

    /**
     * The filter cell always sits at index 1, right after the top cell. Before setItems has run,
     * the list is empty and only the field is stored; setItems adds the cell later. A change from
     * one non-null value to another only rebinds the cell to show the new label, and null to null
     * does nothing.
     */
    public void setFilterQuery(String s) {
        String prev = filterQuery;
        filterQuery = s;
        if (items.size() == 0) return;
        if (prev == null && s != null) {
            Product p = new Product();
            p.id = -1003;
            items.add(1, p);
            notifyItemInserted(1);
        } else if (prev != null && s == null) {
            items.remove(1);
            notifyItemRemoved(1);
        } else if (prev != null) {
            notifyItemChanged(1);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return ((Product) items.get(position)).id;
    }

    // Special cells use their negated id as view type
    @Override
    public int getItemViewType(int position) {
        Product product = (Product) items.get(position);
        if (product.id < 0) {
            return (int) -product.id;
        }
        // Every real product shares view type 1.
        return 1;
    }

    /**
     * The status cell, when present, sits just before the bottom spacer. Example: with 12 items
     * and a loading cell, loadingPos starts at 11, the cell at 10 is removed, and the new cell is
     * inserted at 10, again before the spacer. From Idle nothing is removed, and the new cell goes
     * at the spacer's index, which pushes the spacer back to the end. Setting the current state
     * again changes nothing.
     */
    public void setLoadingState(LoadingState loadingState) {
        if (this.loadingState == loadingState) return;

        int loadingPos = items.size() - 1;

        if (this.loadingState != LoadingState.Idle) {
            items.remove(--loadingPos);
            notifyItemRemoved(loadingPos);
        }

        this.loadingState = loadingState;

        if (loadingState != LoadingState.Idle) {
            Product loading = new Product();
            loading.id = loadingState == LoadingState.Loading ?
                    -LoadingViewHolder.STATE_LOADING : -ReloadViewHolder.STATE_ERROR;
            items.add(loadingPos, loading);
            notifyItemInserted(loadingPos);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductViewHolder) {
            Product product = (Product) items.get(position);
            ((ProductViewHolder) holder).bind(product);
        } else if (holder instanceof AdBannerViewHolder) {
            final Product product = (Product) items.get(position);
            // note: the corresponding adprovider id is stored in the ID...
            AdLoader o = (AdLoader) adSlots.get((int) -product.id);

            // When the loader reports no ad, the banner and label are hidden, and the method
            // returns before wiring the button or binding the loader.
            Integer vis = o.shouldShowAd() ? View.VISIBLE : View.GONE;
            ((AdBannerViewHolder) holder).adView.setVisibility(vis);
            ((AdBannerViewHolder) holder).adLabel.setVisibility(vis);

            if(vis == View.GONE)
                return;

            ((AdBannerViewHolder) holder).removeAdsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the switch_off_ads event with the category screen marked, then opens
                    // the paywall at its default placement.
                    HashMap params = activity.getCodecheckApp().getConnectionParams();
                    params.put("app_screen", "categoryScreen");
                    activity.getCodecheckApp().logEventWithMapAndConnection("switch_off_ads", params);

                    final SubscriptionManager subscriptionManager = SubscriptionManager.Companion.getInstance();
                    if (subscriptionManager.isSubscribed()) {
                        Intent intent = PaywallPurchasley.createIntent(activity, PaywallPurchasley.defaultPlacement);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = PaywallPurchasley.createIntent(activity, PaywallPurchasley.defaultPlacement);
                        activity.startActivity(intent);
                    }
                }
            });

            ((AdBannerViewHolder) holder).bind(o);
            ((AdBannerViewHolder) holder).setAdVisible(o.shouldShowAd());
        } else if (holder instanceof FilterViewHolder) {
            ((FilterViewHolder) holder).setLabel(filterQuery);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeId) {
        if (compactMode) {
            return new ProductViewHolder(inflater.inflate(itemLayoutRes, parent, false), activity, listener);
        }
        // Check adslot, which requires even more view type offsets, but these are consumed first
        if(adSlots.get(typeId) != null) {
            View v = inflater.inflate(R.layout.ad_block_banner, parent, false);
            return new AdBannerViewHolder(v);
        }

        RecyclerView.ViewHolder holder;

        switch (typeId) {
            case FilterViewHolder.FILTER:
                holder = new FilterViewHolder(inflater.inflate(R.layout.view_btn_cat_filters, parent, false), listener);
                break;
            case LoadingViewHolder.STATE_LOADING:
                holder = new LoadingViewHolder(inflater.inflate(R.layout.view_loading, parent, false));
                break;
            case ReloadViewHolder.STATE_ERROR:
                holder = new ReloadViewHolder(inflater.inflate(R.layout.view_reload, parent, false), listener);
                break;
            // Top cell: an empty cell sized by the warning-distance dimension.
            case 1002:
                holder = hasWarning ?
                        new EmptyCellViewHolder(activity, R.dimen.cat_donut_warning_distance) :
                        new EmptyCellViewHolder(activity, R.dimen.cat_donut_warning_distance);
                break;
            // Bottom spacer: a plain empty cell.
            case 1006:
                holder = new EmptyCellViewHolder(activity);
                break;
            // Type 1, and any type not matched above, becomes a product row.
            default:
                holder = new ProductViewHolder(inflater.inflate(itemLayoutRes, parent, false), activity, listener);
        }

        return holder;
    }

    /**
     * Product row; it keeps the last bound product so that a tap on the row reports that product
     * to the listener.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Product product;
        private Activity activity;
        private TextView titleView;
        private TextView subtitleView;
        private SimpleDraweeView imageView;
        private ImageView warningView;
        private DonutView donutView;
        private FilterGroupView listener;

        public ProductViewHolder(View itemView, Activity activity, FilterGroupView listener) {
            super(itemView);
            this.activity = activity;
            this.listener = listener;
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_view);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
            donutView = (DonutView) itemView.findViewById(R.id.product_donut_view);
            warningView = (ImageView) itemView.findViewById(R.id.product_warning_view);
        }


        /**
         * A null subtitle hides its view, so a reused row never shows a previous product's
         * subtitle. The donut comes from the badge, and RatingUtils fills the warning icon and the
         * image, the image through the app session.
         */
        void bind(Product product) {
            this.product = product;
            titleView.setText(product.name);
            if (product.subtitle != null) {
                subtitleView.setText(product.subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            donutView.setValue(RatingUtils.getDonut(product.badge));
            RatingUtils.updateWarningBadge(product, warningView, BaseActivity.codecheckApp);
            RatingUtils.loadProductImage(((CodecheckApplication) activity.getApplication()).getSession(), product, imageView);
            donutView.setBadProduct(product.isBadProduct);
        }

        @Override
        public void onClick(View v) {
            listener.onProductClick(product);
        }
    }

    /**
     * Filter button cell; its constant matches the -1003 id. A tap on the more-filters label calls
     * showNoResults on the listener.
     */
    static class FilterViewHolder extends RecyclerView.ViewHolder {
        public static final int FILTER = 1003;

        private TextView moreFiltersView;

        public FilterViewHolder(View itemView, final FilterGroupView listener) {
            super(itemView);
            moreFiltersView = (TextView) itemView.findViewById(R.id.more_filters);
            moreFiltersView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showNoResults();
                }
            });
        }

        public void setLabel(String s) {
            this.moreFiltersView.setText(s);
        }
    }

    /**
     * Loading cell with no bindings; its constant is the view type for the Loading state.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public static final int STATE_LOADING = 1004;

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reload cell shown in the Error state; a tap anywhere on it clears the listener's filters.
     */
    static class ReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public static final int STATE_ERROR = 1005;

        private FilterGroupView listener;

        public ReloadViewHolder(View itemView, FilterGroupView listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.clearFilters();
        }
    }
}
