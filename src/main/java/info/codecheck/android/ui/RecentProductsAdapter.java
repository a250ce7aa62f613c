/*
 * Feeds a RecyclerView with a short strip of recently viewed products: up to five product cards
 * followed by a button that opens the favorites screen, or a single placeholder row when the list
 * is empty. The constructor fixes the row count once from the list size. getItemViewType maps each
 * position to one of three view types, and onCreateViewHolder and onBindViewHolder build and fill
 * the matching holder. Binding a product card records its key in lastEan, which the button's click
 * handler later sends with its analytics event. Tapping a card logs an event and opens the product
 * screen with that product as an extra.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.product.ProductActivity;
import info.codecheck.android.view.DonutView;
import app.ui.RatingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentProductsAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    /**
     * Replaced in the constructor by the caller's list reference itself, so later changes to that
     * list show up in binding, while itemCount keeps the value computed at construction.
     */
    private List products = new ArrayList();
    private int layoutResId;
    private CategoryListener listener;
    private CodecheckApplication app;
    private CodecheckService repository;
    private Activity activity;
    /**
     * Row count fixed at construction: 1 for an empty list, the list size below five, otherwise 6,
     * which is five product cards plus the button.
     */
    private int itemCount;
    /**
     * Key of the product card bound most recently, in the generateEanValue form; the more-products
     * handler reads it when clicked, not when bound.
     */
    private String lastEan;

    /**
     * Joins ean and id with an underscore; for example ean 4006040 with id 17 gives "4006040_17".
     */
    private String generateEanValue(Product product) {
        return String.valueOf(product.ean).concat("_" + String.valueOf(product.id));
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView title, subtitle;
        ImageView warningIcon;
        SimpleDraweeView image;
        DonutView donutView;
        private CategoryListener listener;
        RelativeLayout container;

        public ProductViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title_view);
            subtitle = itemView.findViewById(R.id.subtitle_view);
            image = itemView.findViewById(R.id.image_view);
            donutView = itemView.findViewById(R.id.product_donut_view);
            warningIcon = itemView.findViewById(R.id.product_warning_view);
            container = itemView.findViewById(R.id.cat_subcat_view);
        }

        static void setListener(ProductViewHolder holder, CategoryListener listener) {
            holder.listener = listener;
        }
    }

    static class MoreProductsViewHolder extends RecyclerView.ViewHolder {
        private TextView moreButton;

        public MoreProductsViewHolder(View itemView) {
            super(itemView);

            moreButton = itemView.findViewById(R.id.more_products_btn);
        }
    }

    public RecentProductsAdapter(Activity activity, List arrayList, int layoutResId, CategoryListener listener) {
        super();
        this.activity = activity;
        init(activity, layoutResId, listener);
        products = arrayList;
        // Traced: an empty list gives 1 row (the placeholder), three products give 3 rows, and
        // five or more give 6 rows with the sixth as the button.
        itemCount = 6;
        if (arrayList.size() == 0)
            itemCount = 1;
        else if (arrayList.size() < 5)
            itemCount = arrayList.size();
    }

    private void init(Activity context, int layoutResId, CategoryListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.listener = listener;
        // The activity's Application must be a CodecheckApplication, or this cast throws
        // ClassCastException.
        app = ((CodecheckApplication) context.getApplication());
        repository = new CodecheckService(app.getSession());
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 products itemCount is 3: positions 0 and 1 pass the first test and position 2
        // passes the last-item test, so all are products. With 8 products itemCount is 6:
        // positions 0 to 4 are products and position 5 falls through to the button type 5. With no
        // products, position 0 fails both tests and gets the generic type 3.
        if (position < itemCount - 1 || (itemCount < 6 && position == products.size() - 1))
            return 1; //TYPE_PRODUCT
        else if (products.size() == 0)
            return 3; //TYPE_GENERIC
        else
            return 5; //TYPE_BUTTON
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rHolder, int holderPos) {
        // Only a default; the product branch replaces it with the list entry before any use.
        Product rProduct = new Product();
        if (rHolder instanceof ProductViewHolder) {
            rProduct = (Product) products.get(holderPos);
            ProductViewHolder holder = (ProductViewHolder) rHolder;
            holder.title.setText(rProduct.name);
            holder.subtitle.setText(rProduct.subtitle);
            ProductViewHolder.setListener(holder, listener);

            // Overwritten on every product bind, so it ends up holding whichever card RecyclerView
            // bound last.
            lastEan = generateEanValue(rProduct);
            holder.donutView.setValue(RatingUtils.getDonut(rProduct.badge));
            RatingUtils.updateWarningBadge(rProduct, holder.warningIcon, app);
            // Product image
            RatingUtils.loadProductImage(app.getSession(), rProduct, holder.image);

            holder.donutView.setBadProduct(rProduct.isBadProduct);
            // Final copy so the anonymous listener can capture it; each bind sets a new listener,
            // replacing the one left by the holder's previous product.
            final Product finalRProduct = rProduct;
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> connection = new HashMap<>();
                    connection.put("product_ean", generateEanValue(finalRProduct));
                    app.logEventWithMapAndConnection("scan_recently_viewed", connection);

                    Intent prodIntent = new Intent(activity, ProductActivity.class);
                    prodIntent.putExtra("product", finalRProduct);
                    activity.startActivity(prodIntent);
                }
            });
        } else if (rHolder instanceof MoreProductsViewHolder) {
            // The button holder shows no product data; only its click handler is set here.
            MoreProductsViewHolder holder = (MoreProductsViewHolder) rHolder;

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> connection = new HashMap<>();
                    // Read when the click happens, so the event carries the key of the last
                    // product card bound before then.
                    connection.put("product_ean", lastEan.toString());
                    app.logEventWithMapAndConnection("scan_recently_viewed_more_prod", connection);
                    Intent intent = new Intent(activity, FavoriteActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            });
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 3 uses a fixed empty-category layout, type 5 the more-products button layout, and
        // every other type, including 1, the layout passed to the constructor.
        if (viewType == 3) // TYPE_GENERIC
            holder = new GenericViewHolder(inflater, R.layout.category_no_products, parent);
        else if (viewType == 5)
            holder = new MoreProductsViewHolder(inflater.inflate(R.layout.item_scanner_recently_viewed_more_product, parent, false));
        else
            holder = new ProductViewHolder(inflater.inflate(layoutResId, parent, false));

        return holder;
    }
}
