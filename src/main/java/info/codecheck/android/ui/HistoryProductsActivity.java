/*
 * Lists recently viewed products from a UsageHistory, shows their count and lets the user switch
 * between a one-column list and a two-column grid. The history comes from the application's
 * navigation helper when it has one; otherwise a new UsageHistory is built. Each layout switch
 * installs a new layout manager and a new ProductListAdapter over the same history, passing true
 * for list mode and false for grid. Product taps either open ProductActivity or, for a product
 * treated as not found, offer to capture it.
 */
package info.codecheck.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.product.ProductActivity;

import java.util.HashMap;

public class HistoryProductsActivity extends BaseActivity {

    UsageHistory usageHistory;
    private RecyclerView recyclerView;
    private ProductListAdapter adapter;
    /**
     * Starts true to match the linear layout set in onCreate; the toggle reads it to pick the
     * other layout.
     */
    private boolean listMode = true;

    private ImageView viewToggleIcon;
    private TextView viewToggleText;

    /**
     * Static, so each instance's assignment in onCreate overwrites the single value shared by all
     * instances.
     */
    protected static CodecheckApplication app;
    protected  BaseActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_tab_2);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.history_toolbar);
        this.setSupportActionBar(toolbar);
        setUpCustomActionBarForCategories(getResources().getString(R.string.product_history));
        this.app = (CodecheckApplication) getActivity().getApplication();
        this.activity = (BaseActivity) getActivity();
        this.viewToggleIcon = findViewById(R.id.grid_image);
        this.viewToggleText = findViewById(R.id.grid_list_text);
        if (((CodecheckApplication) getActivity().getApplication()).getNavigationHelper() != null) {
            this.usageHistory = ((CodecheckApplication) getActivity().getApplication()).getNavigationHelper();
        } else {
            this.usageHistory = new UsageHistory(getCurrentActivity());
        }
        // The count is read once here and is not refreshed if the history changes while the screen
        // is open.
        this.showProductCount(this.usageHistory.getProducts().size());
        this.recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        this.adapter = new ProductListAdapter(this.activity, usageHistory, clickListener, true);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((CodecheckApplication) getActivity().getApplication()).logConnectionEvent("cat_my_prod_recently_viewed");
    }


    /**
     * Handles taps from the adapter; category taps are ignored.
     */
    CategoryListener clickListener = new CategoryListener() {
        @Override
        public void onProductClick(Product product) {
            // An id of 0 with a positive EAN is treated as not found. For example, id 0 with EAN
            // 12345 opens the not-found dialog, while id 0 with EAN 0 falls through to
            // ProductActivity.
            if (product.id == 0 && product.ean > 0) {
                HistoryProductsActivity.this.showProductNotFound(product);
                return;
            }

            HashMap map = HistoryProductsActivity.this.app.getConnectionParams();
            map.put("product_id", String.valueOf(product.id));
            map.put("product_ean", String.valueOf(product.ean));
            map.put("category_name", String.valueOf(product.categoryName));
            ((CodecheckApplication) HistoryProductsActivity.this.getActivity().getApplication()).logEventWithMapAndConnection("cat_my_prod_recently_viewed", map);
            Intent intent = new Intent(HistoryProductsActivity.this.getActivity(), ProductActivity.class);
            intent.putExtra("product", product);
            // The cast stores the extra as a long.
            intent.putExtra("categoryId", (long) product.categoryId);
            HistoryProductsActivity.this.startActivity(intent);

        }

        @Override
        public void onCategoryClick(Category category) {

        }
    };

    private void showProductNotFound(Product product) {
        final long ean = product.ean;
        // The EAN is recorded in the history before the dialog appears, whatever the user then
        // picks.
        this.usageHistory.addByEan(ean);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getCurrentActivity(), R.style.CustomAlertTheme));
        builder.setMessage(
                String.format(this.getString(R.string.product_bar_code_not_recognized), ean))
                .setTitle(R.string.product_not_found).setCancelable(true)
                .setPositiveButton(R.string.capture,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                app.logEventWithLongParam("product", "create", Long.toString(ean), 0l);

                                // Capture opens the session's capture URL for this EAN through a
                                // view intent, then finishes this screen.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getSession().getCaptureUrl(ean)));
                                HistoryProductsActivity.this.startActivity(intent);
                                HistoryProductsActivity.this.getActivity().finish();

                            }
                        }
                )
                .setNegativeButton(R.string.abort,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }
                );

        builder.create().show();

    }

    /**
     * Also stores the count in the application and attaches the toggle handler, which switches to
     * whichever layout listMode says is not showing.
     */
    private void showProductCount(int count) {

        TextView productCountText = this.findViewById(R.id.product_count);
        LinearLayout changeViewIcon = this.findViewById(R.id.listView);

        changeViewIcon.setVisibility(View.VISIBLE);
        productCountText.setVisibility(View.VISIBLE);
        productCountText.setText(String.valueOf(count));
        app.setLastViewedProductsCount(count);

        changeViewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMode) {
                    setGridLayout();
                } else {
                    setListLayout();
                }
            }
        });
    }

    private void setGridLayout(){

        viewToggleText.setText(this.getText(R.string.list));
        viewToggleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.list));
        listMode = false;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // In the two-column grid, product rows (type 1) take one span, so two sit side by side;
        // any other type takes both spans and fills the row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter field at call time, so it queries the adapter assigned just
                // below rather than the one being replaced.
                int i = adapter.getItemViewType(position);
                if (i == 1) {
                    return 1;
                }
                return 2;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        this.adapter = new ProductListAdapter(this.activity, this.usageHistory, clickListener, false);
        recyclerView.setAdapter(this.adapter);

    }

    private  void setListLayout(){
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.adapter = new ProductListAdapter(this.activity, usageHistory, clickListener, true);
        viewToggleText.setText(this.getText(R.string.grid));
        viewToggleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid));
        listMode = true;
        recyclerView.setAdapter(this.adapter);
        // Notifying right after setAdapter asks the new adapter to redraw every row.
        this.adapter.notifyDataSetChanged();
    }
}
