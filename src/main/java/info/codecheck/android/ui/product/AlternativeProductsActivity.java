/*
 * Lists the alternative products passed in as a serializable AlternativeProducts extra in a
 * two-column grid and shows how many there are. When the intent, the extra or its product list is
 * missing or empty, the screen keeps its toolbar and an empty grid with no count.
 */
package info.codecheck.android.ui.product;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gd.ProductGridAdapter;

import info.codecheck.android.R;
import info.codecheck.android.model.AlternativeProducts;
import info.codecheck.android.ui.BaseActivity;

public class AlternativeProductsActivity extends BaseActivity {

    RecyclerView productsRecyclerView;
    ProductGridAdapter productsAdapter;
    TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alternative_products);
        Toolbar toolbar = findViewById(R.id.prod_alternative_toolbar);
        this.setSupportActionBar(toolbar);
        this.setUpCustomActionBar(this.getResources().getString(R.string.alternative_products), false);

        this.productsRecyclerView = findViewById(R.id.alternative_prod_recycler_view);
        this.productsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        this.countView = findViewById(R.id.alternative_prod_count);

        Intent intent = getIntent();

        if(intent == null) return;

        AlternativeProducts altProducts = (AlternativeProducts) intent.getSerializableExtra("AlternativeProducts");

        // Returning here leaves the grid with no adapter and the count text unchanged.
        if(altProducts == null || altProducts.productList == null || altProducts.productList.isEmpty()) return;

        this.productsAdapter = new ProductGridAdapter(this.getActivity(), codecheckApp, altProducts, false);
        this.productsRecyclerView.setAdapter(productsAdapter);

        // With 3 products the count line reads "3 " followed by the alternative products label.
        String countText = String.format("%d %s", altProducts.productList.size(), this.getResources().getString(R.string.alternative_products));
        this.countView.setText(countText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
