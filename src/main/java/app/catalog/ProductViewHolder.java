/*
 * Holds one product tile's views. bind fills them from a Product2: the name, the selection check,
 * an image loaded through Picasso, the rating donut and a status warning icon. It also stores the
 * product and listener so that a tap on the row reports that product's id.
 */
package app.catalog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;

import com.squareup.picasso.Picasso;

import app.ui.RatingUtils;

import info.codecheck.android.view.DonutView;

public final class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView title;
    private final ImageView icon;
    private final ImageView selectIcon;
    private final DonutView donut;
    private final ImageView warningIcon;

    /**
     * Dummy product with id 0 so onClick has a product to read before the first bind.
     */
    private Product2 product = new Product2("", 0L, 0L, 0D, 0, "");

    private ProductClickListener listener;

    public ProductViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.idTVCourse);
        icon = (ImageView) itemView.findViewById(R.id.idIVCourse);
        selectIcon = (ImageView) itemView.findViewById(R.id.groupSelectIcon);
        donut = itemView.findViewById(R.id.product_donut_view);
        warningIcon = itemView.findViewById(R.id.product_warning_view);
    }

    public void bind(Product2 d, ProductClickListener l) {
        product = d;
        listener = l;
        title.setText(d.getName());
        selectIcon.setVisibility( d.isSelected() ? View.VISIBLE : View.GONE);
        String imageUrl = d.getImageUrl();
        // Picasso rejects an empty path, while a null path makes no request and shows the
        // placeholder, so both missing forms are mapped to null; fit() scales the image to the
        // ImageView's measured size.
        Picasso.get().load(imageUrl == null || imageUrl.isEmpty() ? null : imageUrl)
                .placeholder(R.drawable.prod_cosmetic).fit().into(icon);
        // Set on the whole row view, so a tap anywhere on the tile calls onClick.
        itemView.setOnClickListener(this);
        donut.setValue(d.getRating());
        // The status code becomes a drawable resource id through RatingUtils.
        warningIcon.setImageResource(RatingUtils.getWarningIcon(d.getStatus()));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onProductClick(product.getId());
        }
    }
}
