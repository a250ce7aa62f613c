/*
 * Shows one product label's ratings and ingredient details as a list of inflated rows under a
 * header with the label's name. onCreate reads the "label", "product" and "labelIndex" extras.
 * With a label it binds the label at once. With only a product it sets loadFlags, calls
 * setupCommonElements and binds nothing; showProduct then picks the label at labelIndex from the
 * product's labelList and binds it the same way. Every row goes into the shared detailsList
 * container. resources must be set before any row is built.
 */
package info.codecheck.android.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.RatingUtils;

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.IngredientDetail;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.Rating;

import java.util.HashMap;

public class LabelDetailActivity extends ProductCommonActivity {

	/**
	 * Built in onCreate as "<ean>_<id>" and reused by showProduct's analytics event.
	 */
	private String productKey;
	private Product product;
	private Resources resources;
	private int labelIndex;
	private Label label;
	ViewGroup detailsList;


	private void populateDetails(Label label) {

		// Clears earlier rows so that binding again, as showProduct does after onCreate, does not
		// duplicate the list.
		detailsList.removeAllViews();

		Rating[] ratings = label.ratings;
		if(ratings != null && ratings.length > 0){
			// Ratings are added before ingredient details, so they always appear above them.
			addRatings(ratings);
		}
		IngredientDetail[] labelDetails = label.details;
		if (labelDetails != null && labelDetails.length > 0) {
			addIngredientDetails(labelDetails);
		}
	}

	private void bindLabelHeader(Label label) {
		if(label != null)
		{
			ImageView labelIcon = (ImageView) findViewById(R.id.label_icon);
			TextView labelName = (TextView) findViewById(R.id.label_name);
			labelName.setText(label.name);
		}
	}

	private void setUpActionBar() {
		Toolbar toolbar = findViewById(R.id.prod_label_detail_toolbar);
		setSupportActionBar( toolbar );
		LayoutInflater mInflater = getLayoutInflater();
		final View actionBarView = mInflater.inflate(R.layout.prod_label_custom_action_bar, null);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setCustomView(actionBarView);
			// 16 is ActionBar.DISPLAY_SHOW_CUSTOM, and setDisplayOptions(int) replaces the whole
			// option mask, so after this call that is the only display flag set.
			actionBar.setDisplayOptions(16);
		}
		
		TextView labelCerti = (TextView) findViewById(R.id.label_and_certi);
		TextView switchBtn = (TextView) findViewById(R.id.prod);
		setTitlesFontsInActionBar(switchBtn,labelCerti );
	}

	/**
	 * A null text hides the view with GONE; an empty string still leaves the view visible with no
	 * text.
	 */
	private void bindText(String text, int color, TextView textView) {
		if(text != null){
			textView.setVisibility(LinearLayout.VISIBLE);
			textView.setTextColor(color);
			textView.setText(text);
		}else{
			textView.setVisibility(LinearLayout.GONE);
		}
	}

	private void addIngredientDetails(IngredientDetail[] detailsList) {
		for (int i=0; i<detailsList.length; i++) {
			IngredientDetail detail = detailsList[i];
			if (detail != null) {
				View sectionView = createDetailView(R.layout.common_labels_detail_item, detail);
				this.detailsList.addView(sectionView);
			}
		}
	}

	/**
	 * Maps a rating or an ingredient detail onto one title/text row. For a Rating, the rating text
	 * becomes the title, its source becomes the body, and the title colour comes from the score
	 * through RatingUtils. Any other type returns null, but both callers pass only these two
	 * types.
	 */
	private View createDetailView(int layoutId, Object obj){

		int textColor = resources.getColor(R.color.detail_text);
		int titleColor = resources.getColor(R.color.detail_title);

		String text = "";
		String title = "";

		if(obj instanceof IngredientDetail){
			IngredientDetail detail = (IngredientDetail) obj;
			text = detail.text;
			title = detail.title;
		}else if(obj instanceof Rating){
			Rating rating = (Rating) obj;
			title = rating.text;
			text = rating.source;
			titleColor = RatingUtils.getRatingColor(rating.score, codecheckApp);
		}else{
			return null;
		}

		// Inflating against detailsList without attaching gives the row that container's layout
		// params; the caller adds it.
		View detailView = getLayoutInflater().inflate(layoutId, detailsList, false);
		TextView detailTitleView = (TextView) detailView.findViewById(R.id.detail_title);
		TextView detailTextView = (TextView) detailView.findViewById(R.id.detail_text);
		setDetailTitlesFont(detailTitleView, detailTextView);
		bindText(title, titleColor, detailTitleView);
		bindText(text, textColor, detailTextView);
		return detailView;
	}

	/**
	 * The parameter shadows the field, so the container is reached through this.detailsList; null
	 * entries are skipped.
	 */
	private void addRatings(Rating[] detailsList) {
		for (int i=0; i<detailsList.length; i++) {
			Rating rating = detailsList[i];
			if (rating != null) {
				View sectionView = createDetailView(R.layout.label_rating_item, rating);
				this.detailsList.addView(sectionView);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label_detail);

		setUpActionBar();

		// Set before populateDetails runs below, because createDetailView reads colours from it.
		resources = this.getResources();
		LinearLayout cosmeticdBackFromDetail = findViewById(R.id.action_bar_icon_back);
		detailsList = findViewById(R.id.details_list);
		label = (Label) getIntent().getSerializableExtra("label");
		product = (Product) getIntent().getSerializableExtra("product");
		// Defaults to 0, the first label, when the extra is missing.
		labelIndex = (int) getIntent().getIntExtra("labelIndex",0);
		// For example, ean 4001 and id 57 give "4001_57"; without a product the key is null.
		productKey = product != null ? String.valueOf(product.ean).concat("_" + String.valueOf(product.id)) : null;

		// A passed label takes precedence; the product path defers binding to showProduct.
		if(label != null){
			setupCommonElements();
			bindLabelHeader(label);
			populateDetails(label);
		}else if (product != null){
			loadFlags = 8388617L;
			setupCommonElements();
		}


		cosmeticdBackFromDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
    	
    	// String.valueOf turns null product fields into the text "null" rather than omitting them.
    	HashMap<String, String> dimensions = getCodecheckApp().getConnectionParams();
	    if (product != null) {
	    	dimensions.put ("product_id", String.valueOf(product.id));
	    	dimensions.put("product_ean", String.valueOf(product.ean));
	    	dimensions.put("category_main", String.valueOf(product.rootCatName));
	    	dimensions.put("category_name", String.valueOf(product.categoryName));
	    	dimensions.put("category_id", String.valueOf(product.categoryId));
	    }
		getCodecheckApp().logEventWithMapAndConnection("prod_label_detail_view", dimensions);
	}


	@Override
	protected void onStart() {
		toggleFullscreenWebView(true);
		super.onStart();
		displayReviewIfNeeded();
	}


	@Override
	public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
		return CCFirebaseAnalitycs.CodecheckAppScreen.labelDetail;
	}

	@Override
	protected void showProduct(Product product)
	{
		this.product = product;
		Label[] labels = product.labelList;
		if(labels != null && labels.length > 0){
			// labelIndex is used unchecked, so it must be less than labels.length or this throws.
			label = labels[labelIndex];
			bindLabelHeader(label);
			populateDetails(label);

			// productKey still comes from the product passed in the intent, not from the product
			// given to this method.
			codecheckApp.logConnectionEventWithFourParams("prod_label_detail_view", "product_ean_id", productKey, "category_id", String.valueOf(this.product.categoryId), "category_name", this.product.categoryName, "label", label.name);
		}
	}

}
