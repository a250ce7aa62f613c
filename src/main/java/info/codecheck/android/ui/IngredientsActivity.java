/*
 * Gathers everything that gets a rating for the loaded product into one list and shows it in a
 * RecyclerView. The list holds the product's own ingredients plus built entries for microbeads and
 * nanoparticles (outside the US), palm oil and each fish. It is sorted, and when there are six or
 * more entries a banner placeholder is inserted. onCreate must run first, because onProductLoaded
 * uses the recycler view and layoutId it sets. Tapping a row logs an event and opens the detail
 * screen with the rating and product as extras.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.RatedIngredient;
import info.codecheck.android.model.Rating;
import info.codecheck.android.ui.util.BannerAd;
import info.codecheck.android.ui.util.IngredientFactory;
import info.codecheck.android.ui.util.IngredientListUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class IngredientsActivity extends ProductCommonActivity implements IngredientClickListener{
	
	private RecyclerView recyclerView;
	/**
	 * Stays null until onProductLoaded builds it; the ad callbacks check for null before
	 * forwarding to it.
	 */
	private IngredientAdapter adapter;
	private int layoutId;
	
	@Override
	protected void onProductLoaded(Product product) {
		this.product = product;
		
		ArrayList<Rating> ingredients = new ArrayList<>();
		
		// A null ingredients list leaves only the built entries below, so the list can still be
		// empty.
		if (product.ingredientsList != null){
			ingredients.addAll(Arrays.asList(product.ingredientsList));
		}
	    
	    if (! BaseActivity.isUS() && product.polymerDetails != null) {
	    	ingredients.add(IngredientFactory.createIngredient(getResources().getString(R.string.title_microbead), "microbead", "Codecheck.info", product.polymerDetails, product));
	    }
	    
	    if (!isUS() && product.nanoParticlesDetails != null){
	    	ingredients.add(IngredientFactory.createIngredient("", "nanoparticles", "bund", product.nanoParticlesDetails, product));
	    }
	    
	    if (product.palmOilDetails != null) {
	    	RatedIngredient palmOil = new RatedIngredient();
	    	palmOil.type = "palmoil";
	    	palmOil.source = "greenpeace";
	    	palmOil.name = getResources().getString(R.string.title_palmoil);
	    	// Name, text and score each use the same fallback order: the details JSON value when
	    	// its key is present and non-null, then the palm oil summary, then the default set
	    	// just above it (the title string, empty text, score 0).
	    	if (product.palmOilDetails.hasKey("ingrListText") && product.palmOilDetails.getString("ingrListText") != null){
	    		palmOil.name = product.palmOilDetails.getString("ingrListText");
	    	}else{
	    		if (this.product.palmOilSummary != null){
	    			palmOil.name = this.product.palmOilSummary.ingrListText;
	    		}
	    	}
	    	palmOil.text = "";
	    	if (product.palmOilDetails.hasKey("rateText") && product.palmOilDetails.getString("rateText") != null){
	    		palmOil.text = product.palmOilDetails.getString("rateText");
	    	}else{
	    		if (this.product.palmOilSummary != null){
	    			palmOil.text = this.product.palmOilSummary.text;
	    		}
	    	}
	    	palmOil.score = 0;
	    	if (product.palmOilDetails.hasKey("rateScore") && product.palmOilDetails.getString("rateScore") != null){
	    		palmOil.score = product.palmOilDetails.getInt("rateScore");
	    	}else{
	    		if (this.product.palmOilSummary != null){
	    			palmOil.score = this.product.palmOilSummary.score;
	    		}
	    	}
	    	palmOil.details = IngredientFactory.parseDetails(product.palmOilDetails);
	    	if (this.product.palmOilSummary != null) {
	    		if (this.product.palmOilSummary.datasources != null) {
	    			palmOil.datasources =this.product.palmOilSummary.datasources;
	    		}
	    	}
	    	ingredients.add(palmOil);
	    }
    	// Makes one entry per element of the fishDetails array; every entry takes the datasources
    	// of the first fishSummary element only.
    	if (product.fishDetails != null) {
    		for (int i = 0; i < product.fishDetails.length(); i++){
    			JSONObject obj = product.fishDetails.getJSONObject(i);
    			RatedIngredient fishRating = new RatedIngredient();
    			fishRating.type = "fish";
    			fishRating.source = "greenpeace";
    			fishRating.name = obj.getString("labeling");
    			fishRating.text = obj.getString("ratingText");
    	    	fishRating.score = 0;
    	    	if (obj.hasKey("rateScore")){
    	    		fishRating.score = obj.getInt("rateScore");
    	    	}
    	    	fishRating.details = IngredientFactory.parseDetails(obj);
    	    	if (product.fishSummary != null && product.fishSummary.length > 0){
    	    		fishRating.datasources = product.fishSummary[0].datasources;
    	    	}
    	    	fishRating.details = IngredientFactory.parseDetails(obj);
    	    	
    	    	ingredients.add(fishRating);
    		}
    	}
    	
    	// display ingredients
    	if ( ingredients.size() > 0){
    		// Sorting happens before the placeholder is inserted, so the sort order cannot move
    		// the banner row.
    		IngredientListUtils.sortIngredients(ingredients);
			SparseArray<BannerAd> banners = new SparseArray<>(1);
			
			// banner ad
			if (ingredients.size() >= 6){
				RatedIngredient dummy = new RatedIngredient();
				dummy.isBanner = true;
				ingredients.add(5, dummy);
				BannerAd bannerAd = createBanner(GoogleAdController.AdSlot.IngredientsOverview);
	    		// The single banner is stored under key 0, matching the initial capacity of 1.
	    		banners.append(0, bannerAd);
				// The callbacks may arrive while adapter is still unset, so each one checks for
				// null and is dropped in that case.
				app.getAdController().requestBannerAd(this, null, new CodecheckApplication.AdEventListener() {
					@Override
					public void onAdLoaded(String slot) {
						if (adapter != null){
							adapter.onAdLoaded(slot);
						}
					}

					@Override
					public void onAdShown(String slot, View adView) {
						if (adapter != null) {
							adapter.onAdShown(slot, adView);
						}
					}
				}, GoogleAdController.AdSlot.IngredientsOverview);
			}
			
			// Runs only for a non-empty list, so a product with nothing to rate leaves the
			// recycler view without an adapter.
			adapter = new IngredientAdapter(this, ingredients, layoutId, IngredientsActivity.this, banners);
			recyclerView.setAdapter(adapter);
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_intermediate);
		displayFlags = 73016827908l;
	    setupCommonElements();
	    setTitle(resources.getString(R.string.title_ingredients_list));
		
		// set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		layoutId = R.layout.intermediate_list_item;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		toggleFullscreenWebView(true);
		super.onStart();
	}

	@Override
	public void onItemClick(int position, Rating ingredient){
		// Joins EAN and id with an underscore; for example, EAN 4000 and id 12 give "4000_12".
		String identifier = String.valueOf(product.ean) + "_" + String.valueOf(product.id);
		app.trackEvent("prod_ing_view", "product_ean_id", identifier, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName);
		Intent intent = new Intent(IngredientsActivity.this, IngredientDetailActivity.class);
		intent.putExtra("ingredient", ingredient);
		intent.putExtra("product", product);
		startActivity(intent);
	}

	@Override
	public void onAdDidLoad(AdViewContainer adContainer) {

	}
}
