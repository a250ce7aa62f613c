/*
 * Shows the product's labels in a RecyclerView. Before display, each label's scope is filled in.
 * When the product has no label summary, the scope comes from a label detail titled "bereich" (any
 * case). Otherwise it comes from a name-to-scope map built from the summary. The labels are then
 * sorted. onStart refreshes personalized content and logs a view event, and tapping a label opens
 * its detail screen.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;
import info.codecheck.android.model.IngredientDetail;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.Rating;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.ui.util.IngredientListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LabelsActivity extends ProductCommonActivity implements IngredientClickListener{
	
	private RecyclerView recyclerView;
	private int layoutId;
	
	/**
	 * Only labels whose name is a key in the map are changed; the others keep their scope. A key
	 * mapped to null sets the scope to null.
	 */
	private void applyScopes(HashMap<String, String> scopes, Label[] labelList){
		for (int i = 0; i < labelList.length; i++){
			Label label = labelList[i];
			if (scopes.containsKey(label.name)){
				label.scope = scopes.get(label.name);
			}
		}
	}
	
	/**
	 * If two summary labels share a name, the later one's scope replaces the earlier one.
	 */
	private HashMap<String, String> buildScopeMap(Label[] labels){
		HashMap<String, String> map = new HashMap<>();
		for (int i =0; i < labels.length; i++){
			Label l = labels[i];
			map.put(l.name, l.scope);
		}
		return map;
	}
	
	@Override
	protected void showProduct(Product product) {
		this.currentProduct = product;
		ArrayList<Rating> allLabels = new ArrayList<>();
		
		if (this.currentProduct.labelList != null && this.currentProduct.labelList.length > 0){
			if (this.currentProduct.labelSummary == null){
				for (int i = 0; i < this.currentProduct.labelList.length; i++){
					Label label = this.currentProduct.labelList[i];
					// Null detail entries are skipped; if several details are titled "bereich",
					// the last one wins.
					for (int j = 0; j < label.details.length; j++){
						IngredientDetail d = label.details[j];
						if (d != null){
							if ("bereich".equalsIgnoreCase(d.title)){
								label.scope = d.text;
							}
						}
					}
				}
			}else{
				HashMap<String, String> labelSummaries = buildScopeMap(this.currentProduct.labelSummary);
				applyScopes(labelSummaries, this.currentProduct.labelList);
			}
			allLabels.addAll(Arrays.asList(this.currentProduct.labelList));
			IngredientListUtils.sortLabels(allLabels);
			// Passing null for banners means no ad rows are added to this list.
			IngredientAdapter adapter = new IngredientAdapter(this, allLabels, layoutId, LabelsActivity.this, null);
			recyclerView.setAdapter(adapter);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_intermediate);
		loadFlags = 8388617l;
	    setupCommonElements();
	    setTitle(resources.getString(R.string.title_labels));
		
		// set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		layoutId = R.layout.intermediate_list_item;
	}
	
	@Override
	protected void onStart() {
		toggleFullscreenWebView(true);
		super.onStart();
		// Personalized content is refreshed when the app is logged in or when the session user is
		// marked personalized.
		if (codecheckApp.isLoggedIn() || (SessionManager.getInstance().getUser() != null && SessionManager.getInstance().getUser().isPersonalized())) {
			updatePersonalizedContent();
		}
		// Reads currentProduct, which showProduct sets.
		String identifier = String.valueOf(currentProduct.ean) + "_" + String.valueOf(currentProduct.id);
		codecheckApp.logEventWithThreeParams("prod_label_view", "product_ean_id", identifier, "category_id", String.valueOf(currentProduct.categoryId), "category_name", currentProduct.categoryName);
	}

	@Override
	public void onItemClick(int position, Rating ingredient){
		Intent intent = new Intent(LabelsActivity.this, LabelDetailActivity.class);
		intent.putExtra("label", ingredient);
		intent.putExtra("product", currentProduct);
		startActivity(intent);
	}
}
