/*
 * Turns the products of one AlternativeProducts group into grid cells. The adapter only reads the
 * group's list, so the item count and each bind follow that list as it stands. Each holder keeps
 * the product it was last bound to and uses it when the cell is clicked. The click passes the
 * group's kind to the product page.
 */
package gd;

import android.app.Activity;
import android.content.Intent;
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
import info.codecheck.android.model.AlternativeProducts;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.product.ProductActivity;
import info.codecheck.android.view.DonutView;

/**
 * Grid of a group of alternative products. A tap opens the product page with the group's kind,
 * so the page loads the product as an alternative. A preview shows only the first PREVIEW_COUNT
 * products.
 */
public class ProductGridAdapter extends RecyclerView.Adapter<ProductGridAdapter.ProductViewHolder> {

    public static final int PREVIEW_COUNT = 4;

    private final Activity activity;
    private final CodecheckApplication app;
    private final AlternativeProducts alternatives;
    private final boolean preview;

    /**
     * preview is fixed for the adapter's lifetime; showing the other mode needs a new adapter.
     */
    public ProductGridAdapter(Activity activity, CodecheckApplication app,
            AlternativeProducts alternatives, boolean preview) {
        this.activity = activity;
        this.app = app;
        this.alternatives = alternatives;
        this.preview = preview;
    }

    @Override
    public int getItemCount() {
        // A group without a list yields an empty grid rather than an exception.
        if (alternatives.productList == null) return 0;
        int count = alternatives.productList.size();
        // With 7 products, a preview shows 4 and the full grid 7; with 2 products, both show 2.
        return preview ? Math.min(count, PREVIEW_COUNT) : count;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fav_grid_view_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // position is always below getItemCount, so it stays inside the list even when a preview
        // hides the rest.
        holder.bind(alternatives.productList.get(position));
    }

    /**
     * An inner, non-static class, so clicks can reach the adapter's activity and group.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView subtitleView;
        private final SimpleDraweeView imageView;
        private final DonutView donutView;
        private final ImageView warningView;
        /**
         * Set by bind and read by onClick, so a click opens the product last bound to this
         * recycled cell.
         */
        private Product product;

        ProductViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.title_view);
            subtitleView = itemView.findViewById(R.id.subtitle_view);
            imageView = itemView.findViewById(R.id.image_view);
            donutView = itemView.findViewById(R.id.product_donut_view);
            warningView = itemView.findViewById(R.id.product_warning_view);
        }

        void bind(Product product) {
            this.product = product;
            titleView.setText(product.name);
            // Visibility is set on both branches because cells are recycled. Otherwise a cell that
            // last showed a subtitle would keep it visible for a product without one.
            if (product.subtitle != null) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(product.subtitle);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            donutView.setBadProduct(product.isBadProduct);
            donutView.setValue(RatingUtils.getDonut(product.badge));
            RatingUtils.updateWarningBadge(product, warningView, app);
            RatingUtils.loadProductImage(app.getSession(), product, imageView);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, ProductActivity.class);
            intent.putExtra("product", product);
            // A kind of 0 is not passed on, so the product page uses the plain fetch.
            if (alternatives.kindId != 0) {
                intent.putExtra("alternativeKindId", alternatives.kindId);
            }
            activity.startActivity(intent);
        }
    }
}
