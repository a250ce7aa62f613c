/*
 * Adapts a list of Product2 to a RecyclerView grid. Each row inflates grid_product_list_item into
 * a ProductViewHolder, and binding passes the product and the adapter's current listener to the
 * holder's bind method, which does all the view setup.
 */
package app.catalog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;

import java.util.ArrayList;

public final class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {

    private  ArrayList<Product2> items = new ArrayList<>();
    private ProductClickListener listener;

    public  ArrayList<Product2> getItems() {
        return items;
    }

    /**
     * Only swaps the list reference and sends no notify call, so rows change only after the caller
     * notifies the adapter.
     */
    public void setItems(ArrayList<Product2> items) {
        this.items = items;
    }

    public ProductClickListener getListener() {
        return listener;
    }

    public void setListener(ProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * The holder keeps the listener passed here, so a listener set later reaches only rows rebound
     * afterwards.
     */
    public void bindItem( ProductViewHolder holder, int position) {
        Product2 product = (Product2)items.get(position);
        holder.bind(product, getListener());
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView attaches the view itself while the parent
        // still supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_product_list_item,
                parent, false
        );
        return new ProductViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
