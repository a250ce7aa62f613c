/*
 * Adapts a list of products for a RecyclerView, showing either product rows or one status row for
 * loading, a reload prompt or an empty list. The view type drives everything. getItemViewType
 * checks the loading state first, then whether the list is empty, then the item's id. Placeholder
 * products carry a negative id, and the negation of that id is their view type. onCreateViewHolder
 * builds a holder for each type, and onBindViewHolder binds product rows and wires the login
 * button of the empty-list row. setLoadingState keeps the items list and the loading state in step
 * by removing and appending the placeholder, with change notifications.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import login.LoginDialog;
import app.ui.FontManager;
import app.ui.RatingUtils;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Product;
import info.codecheck.android.view.DonutView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteProductAdapter extends RecyclerView.Adapter {

    /**
     * Raw list of Product objects, with at most one trailing placeholder added by setLoadingState;
     * setItems replaces it wholesale.
     */
    private List items = new ArrayList<>();
    private int layoutResId;
    private AppCompatActivity activity;
    private LayoutInflater inflater;
    /**
     * Starts as Loading, so until the state changes every row reports view type 1004.
     */
    private LoadingState loadingState = LoadingState.Loading;
    /**
     * FilterGroupView is passed where a CategoryListener is expected, so it receives product taps
     * and is also the filter-clearing target of reload holders.
     */
    private FilterGroupView callback;
    private CodecheckApplication app;

    public enum LoadingState {Idle, Loading, Error}

    /**
     * Changes the state field only. Unlike setLoadingState, it neither adds nor removes a
     * placeholder item, and it does not notify the RecyclerView.
     */
    protected void setErrorState(boolean hasFailed) {
        loadingState = hasFailed ? LoadingState.Error : LoadingState.Idle;
    }

    public FavoriteProductAdapter(AppCompatActivity activity, int layoutResId, FilterGroupView callback) {
        super();
        init(activity, layoutResId, callback);
    }

    private void init(AppCompatActivity activity, int layoutResId, FilterGroupView callback) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.layoutResId = layoutResId;
        this.callback = callback;
        this.app = (CodecheckApplication) activity.getApplication();
    }

    /**
     * Does nothing when the state is unchanged. Leaving a non-Idle state removes the last item,
     * taken to be the placeholder appended on entry; entering a non-Idle state appends a new one.
     * Example: with five items while Loading, a switch to Error removes index 4 and inserts a
     * product with id -1005 at index 4.
     */
    public void setLoadingState(LoadingState loadingState) {
        if (this.loadingState == loadingState) return;
        int loadingItemIndex = items.size();
        if (this.loadingState != LoadingState.Idle) {
            items.remove(--loadingItemIndex);
            notifyItemRemoved(loadingItemIndex);
        }
        this.loadingState = loadingState;
        if (loadingState != LoadingState.Idle) {
            // Insert a placeholder item for the loading or reload row
            Product loadingProduct = new Product();
            loadingProduct.id = loadingState == LoadingState.Loading ? -1004 : -1005; // view types 1004 and 1005
            items.add(loadingItemIndex, loadingProduct);
            notifyItemInserted(loadingItemIndex);
        }
    }

    /**
     * Swaps the list reference without notifying, so the caller has to trigger a refresh; the
     * adapter then uses the caller's list object itself.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty list so the empty-state or status row still appears: 0
        // items gives 1, and 7 items give 7.
        return items.size() > 0 ? items.size() : 1;
    }

    @Override
    public long getItemId(int position) {
        // Placeholder products yield negative ids here, -1004 or -1005.
        return ((Product) items.get(position)).id;
    }

    // View types: 1 product, 3 empty list, 1004 loading, 1005 reload
    @Override
    public int getItemViewType(int position) {
        // The state is checked before the position, so while Loading or Error every position gets
        // the status type, whatever the list holds.
        if (loadingState == LoadingState.Error) return 1005;
        if (loadingState == LoadingState.Loading) return 1004;
        if (items.size() == 0) return 3;

        long id = ((Product) items.get(position)).id;
        // A negative id maps to its own view type, so -1005 gives 1005; every non-negative id is a
        // product row, type 1.
        return id < 0 ? (int) -id : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only product holders get product binding. Otherwise only the
        // empty-state holder needs binding, to wire its login button.
        if (holder instanceof ProductViewHolder) {
            ((ProductViewHolder) holder).bindProduct((Product) items.get(position));
        } else if (holder instanceof GenericViewHolder) {
            View view = holder.itemView.findViewById(R.id.fav_login_btn);
            // Setting the listener on each bind replaces any earlier one, so a recycled row keeps
            // a single handler.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    LoginDialog loginDialog = new LoginDialog( activity,"Favourites","fav_screen");
                    loginDialog.show(fm, activity.getResources().getString(R.string.more_app_login));
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case 3:
                // The text and the button's visibility are chosen once, at creation, from the
                // login state; binding does not revisit them.
                vh = new GenericViewHolder(inflater, R.layout.favorites_no_favorites, parent);
                TextView favoritesWeekHintTextView = vh.itemView.findViewById(R.id.favorites_text_2);
                Button favoritesWeekly = vh.itemView.findViewById(R.id.fav_login_btn);

                favoritesWeekHintTextView.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", activity.getAssets()), Typeface.BOLD);
                favoritesWeekly.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", activity.getAssets()), Typeface.BOLD);

                // Logged-in users see the empty-favourites text with the login button hidden;
                // everyone else sees the sign-up prompt with the button shown.
                if (((CodecheckApplication) activity.getApplication()).isLoggedIn()) {
                    favoritesWeekHintTextView.setText(activity.getText(R.string.favorites_empty));
                    favoritesWeekly.setVisibility(View.GONE);
                } else {
                    favoritesWeekHintTextView.setText(activity.getText(R.string.sign_up_favourites));
                    favoritesWeekly.setVisibility(View.VISIBLE);
                }
                break;

            case 1005:
                vh = new ReloadViewHolder(inflater.inflate(R.layout.view_reload, parent, false), callback);
                // This replaces the click listener that the ReloadViewHolder constructor installs
                // on the same view, so tapping the reload row recreates the activity instead of
                // calling clearFilters.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.recreate();
                    }
                });
                break;
            case 1004:
                vh = new LoadingViewHolder(inflater.inflate(R.layout.view_loading_center, parent, false));
                break;
            // Any type not matched above, including product type 1, inflates the caller-supplied
            // row layout.
            default:
                vh = new ProductViewHolder(inflater.inflate(layoutResId, parent, false), activity, callback);
                break;
        }


        return vh;
    }

    /**
     * Non-static so that bindProduct can read the adapter's app field; it keeps the bound product
     * so a tap reports the product currently shown.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView subtitleView;
        private SimpleDraweeView imageView;
        private DonutView donutView;
        private ImageView warningView;
        private Product product;
        private CategoryListener listener;
        private Activity activity;

        public ProductViewHolder(View itemView, Activity activity, CategoryListener listener) {
            super(itemView);
            this.activity = activity;
            this.listener = listener;
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.title_view);
            subtitleView = itemView.findViewById(R.id.subtitle_view);
            imageView = itemView.findViewById(R.id.image_view);
            donutView = (DonutView) itemView.findViewById(R.id.product_donut_view);
            warningView = itemView.findViewById(R.id.product_warning_view);
        }

        /**
         * Each branch sets visibility explicitly because holders are recycled. A row that showed a
         * subtitle must hide it when rebound to a product without one.
         */
        private void bindProduct(Product product) {
            this.product = product;
            titleView.setText(product.name);
            donutView.setBadProduct(product.isBadProduct);

            String subtitle = product.subtitle;
            if (subtitle != null) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                subtitleView.setVisibility(View.GONE);
            }

            donutView.setValue(RatingUtils.getDonut(product.badge));

            RatingUtils.updateWarningBadge(product, warningView, app);
            RatingUtils.loadProductImage(((CodecheckApplication) activity.getApplication()).getSession(), product, imageView);
        }

        @Override
        public void onClick(View view) {
            listener.onProductClick(product);
        }
    }

    /**
     * Shows the centred loading layout and needs no binding.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Clears filters through the callback when its view is tapped, as long as no other click
     * listener has replaced this one.
     */
    static class ReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FilterGroupView callback;

        public ReloadViewHolder(View itemView, FilterGroupView callback) {
            super(itemView);
            this.callback = callback;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            callback.clearFilters();
        }
    }
}
