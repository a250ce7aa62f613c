/*
 * Draws the full product sheet. showProduct clears the details list and rebuilds it as a column of
 * inflated rows, most of them followed by a divider: description, category, amount, barcode,
 * coloured ingredients, seal, nutrition table, further text fields and the last change date. It
 * then sets the data-source line from the product's user role. onCreate installs the toolbar with
 * a custom back view and sets loadFlags before setupCommonElements, and the inherited onStart then
 * shows or fetches the product. Nutrition rows go through addNutrientRow and addTwoNutrientRow,
 * which skip missing keys and format amounts with formatAmount. After each display, editable
 * products outside region 2 log an analytics event keyed by barcode.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.Product;

import app.ui.ColorMath;
import app.ui.FontManager;
import app.ui.RatingUtils;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ProductDetailActivity extends ProductCommonActivity {
	/**
	 * HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.25 prints as "0.3" rather than
	 * "0.2".
	 */
	private static final DecimalFormat oneDecimalFormat =
			new DecimalFormat("0.0");
	static {
		oneDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
	}

	private static final DecimalFormat wholeNumberFormat =
			new DecimalFormat("0");
	static {
		wholeNumberFormat.setRoundingMode(RoundingMode.HALF_UP);
	}

	ViewGroup detailsList;
	private LinearLayout backIcon;
	/**
	 * The last-change row below formats with this fixed day.month.year, 24-hour pattern.
	 */
	public static final DateFormat dateFormatEu= new SimpleDateFormat("dd.MM.yyyy HH:mm");
	public static final DateFormat dateFormatUs= new SimpleDateFormat("MM/dd/yyyy HH:mm");
	private TextView userRoleView;

	/**
	 * A null value turns the row into a section heading, with a bold title in a fixed dark colour
	 * and no value text; when a value is given, the title uses the regular face instead.
	 */
	private void addNutriItem(String title, String value) {
		View detailItem = (View) getLayoutInflater().inflate
				(R.layout.nutri_detail_item, detailsList, false);

		TextView detailTitle = (TextView) detailItem.findViewById(R.id.detail_title);
		if (value == null) {
			Typeface poppinsFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
			detailTitle.setTypeface(poppinsFont, Typeface.BOLD);
			detailTitle.setTextColor(Color.parseColor("#373C56"));
		}
		detailTitle.setText(title);

		TextView text = (TextView) detailItem.findViewById(R.id.detail_text);
		Typeface poppinsFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
		if (value != null)
			detailTitle.setTypeface(poppinsFont);
		text.setTypeface(poppinsFont);
		text.setText(value);
		detailsList.addView(detailItem);

		// Every nutrition row, the heading included, is followed by its own divider.
		addDivider();
	}

	private void addNutritionInfo() {

		// The heading comes first, then one row for each nutrient present, in the order of these
		// calls.
		addNutriItem(getString(R.string.product_nutritional_info), null);
		addTwoNutrientRow(getString(R.string.product_energy_condensing),
				"%s\u00a0kJ / %s\u00a0kcal", "energy", "calories");
		addNutrientRow(getString(R.string.product_protein_proteins),
				"%s\u00a0g", "protein");
		addNutrientRow(getString(R.string.product_fat),
				"%s\u00a0g", "fat");
		addTwoNutrientRow(getString(R.string.product_sodium_salt),
				"%s\u00a0g / %s\u00a0g", "sodium", "salt");
		addNutrientRow(getString(R.string.product_sugar),
				"%s\u00a0g", "sugar");
		addNutrientRow(getString(R.string.product_carbohydrates),
				"%s\u00a0g", "carbonhydrate");
		addNutrientRow(getString(R.string.product_saturated_fat),
				"%s\u00a0g", "saturatedFat");
		addNutrientRow(getString(R.string.product_fibers),
				"%s\u00a0g", "fibers");
		// Alcohol takes its unit from the table's alcoholUnit entry instead of a fixed unit in the
		// format.
		if (currentProduct.nutritionTable.hasKey("alcohol")) {
			addNutriItem(getString(R.string.product_alcohol),
					String.format("%s\u00a0%s",
							formatAmount(currentProduct.nutritionTable.getDouble("alcohol")),
							currentProduct.nutritionTable.getString("alcoholUnit")));
		}
	}

	/**
	 * A null title or null text hides that view, so a row can be a bare text block or a bare
	 * heading.
	 */
	private View createCommonItem(String title, CharSequence text) {
		View view = getLayoutInflater().inflate(
				R.layout.common_detail_item, detailsList , false);

		TextView detailsTitle = (TextView) view.findViewById(R.id.detail_title);
		Typeface poppinsFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
		detailsTitle.setTypeface(poppinsFont, Typeface.BOLD);

		if (title != null) {
			detailsTitle.setVisibility(View.VISIBLE);
			detailsTitle.setText(title);
		} else {
			detailsTitle.setVisibility(View.GONE);
		}

		TextView detailsText = (TextView) view.findViewById(R.id.detail_text);
		detailsText.setTypeface(poppinsFont);
		if (text != null) {
			detailsText.setVisibility(View.VISIBLE);
			detailsText.setText(text);
		} else {
			detailsText.setVisibility(View.GONE);

		}

		return view;
	}

	// small amounts get one decimal, larger ones are rounded to whole numbers
	private static String formatAmount(double d) {
		// Examples: 0.04 gives "0", 3.25 gives "3.3", 9.49 gives "9.5", 9.5 gives "10" and 12.4
		// gives "12".
		if (d < 0.05)
			return "0";
		else if (d < 9.5)
			return oneDecimalFormat.format(d);
		else
			return wholeNumberFormat.format(d);
	}

	/**
	 * Each description's text is HTML-escaped. Entries with a type key are wrapped in a font tag
	 * coloured by their score's rating colour, and the others are added plain. Two line breaks go
	 * only before the last entry.
	 */
	private CharSequence buildIngredientsText() {
		StringBuilder html = new StringBuilder();
		int cnt = currentProduct.ingredientsDescription.length();

		for (int i = 0; i < cnt; ++i) {
			if (i == cnt - 1)
				html.append("<br><br>");
			JSONObject descr = currentProduct.ingredientsDescription.getJSONObject(i);
			String text = TextUtils.htmlEncode(descr.getString("text"));
			if (descr.hasKey("type")) {
				// A description without a score is coloured as score 0.
				int color = RatingUtils.getRatingColor(descr.optInt("score", 0), codecheckApp);
				int rgba = ColorMath.withAlpha(color, 229);
				// The mask keeps only the low 24 bits, so the tag carries just the RGB part; for
				// example, rgba 0xE5336699 yields "#336699".
				html.append(String.format("<font color=\"#%06x\">", rgba & 0xffffff));
				html.append(text);
				html.append("</font>");
			} else {
				html.append(text);
			}
		}

		// Html.fromHtml turns the markup into styled text that the TextView can show.
		return Html.fromHtml(html.toString());
	}

	private void showProductDetails(Product product) {
		// Looked up on each call and emptied, so a reload replaces the rows instead of adding to
		// them.
		detailsList = (ViewGroup) findViewById(R.id.details_list);
		detailsList.removeAllViews();

		// With a null product no rows are added and the role text keeps its previous value.
		if (product != null) {
			TextView textProdktName = (TextView) findViewById(R.id.text_title);

			Typeface poppinsFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
			textProdktName.setTypeface(poppinsFont);

			textProdktName.setText(product.name);
			// The description is the only row with a divider before it as well, which separates it
			// from the title.
			if (product.subtitle != null) {
				addDivider();
				addItemView(createCommonItem(resources.getString(R.string.product_description),
						product.subtitle));
				addDivider();
			}

			if (product.categoryName!=null) {
				addItemView(createCommonItem(resources.getString(R.string.title_category),
						product.categoryName));
				addDivider();
			}

			if (product.quantitySize != null) {
				addItemView(createCommonItem(resources.getString(R.string.product_amount),
						product.quantitySize));
				addDivider();
			}

			// An ean of 0 is treated as no barcode, so the row is skipped.
			if (product.ean != 0) {
				addItemView(createCommonItem(resources.getString(R.string.product_barcode_number),
						Long.toString(product.ean)));
				addDivider();
			}

			// Both fields must be present, although only ingredientsDescription is read to build
			// the text.
			if (product.ingredients != null && product.ingredientsDescription != null) {
				addItemView(createCommonItem(resources.getString(R.string.title_ingredients),
						buildIngredientsText()));
				addDivider();
			}

			if (product.label != null) {
				addItemView(createCommonItem(resources.getString(R.string.product_approval_seal),
						product.label));
				addDivider();
			}

			// addNutritionInfo adds its own dividers, so no divider follows here.
			if (product.nutritionTable != null &&
					product.nutritionTable.length() > 0) {
				addNutritionInfo();
			}

			if (product.additionalInfo != null) {
				addItemView(createCommonItem(resources.getString(R.string.product_additional_Info),
						product.additionalInfo));
				addDivider();
			}

			if (product.brand != null) {
				addItemView(createCommonItem(resources.getString(R.string.product_brand),
						product.brand));
				addDivider();
			}

			if (product.manufacturer != null) {
				addItemView(createCommonItem(resources.getString(R.string.product_manufacturer),
						product.manufacturer));
				addDivider();
			}

			if (product.gs1Manufacturer != null) {
				addItemView(createCommonItem(resources.getString(R.string
						.product_gs1_manufacturer), product.gs1Manufacturer));
				addDivider();
			}

			if (product.origin != null) {
				addItemView(createCommonItem(resources.getString(R.string.product_origin),
						product.origin));
				addDivider();
			}

			if (product.lastChange != null) {
				addItemView(createCommonItem(resources.getString(R.string.product_last_change),
						dateFormatEu.format(product.lastChange)));
				addDivider();
			}

		// Maps the role to one of three source texts. "API" and "Manufacturer" give manufacturer
		// data; "1 WS", "Affiliate", "Scraper" and "Admin" give manufacturer and user data;
		// "User", a null role and any other value give user data. Matching is case-sensitive.
		if(product.userRoles != null) {
			String role;
			switch (product.userRoles){
				case "API":
					 role = getResources().getString(R.string.manufacture_data1_prod_detail);
					break;
				case "1 WS":
					 role = getResources().getString(R.string.manu_and_user_data_prod_detail);
					break;
				case "Affiliate":
					 role = getResources().getString(R.string.manu_and_user_data_prod_detail);
					break;
				case "Scraper":
					 role = getResources().getString(R.string.manu_and_user_data_prod_detail);
					break;
				case "Manufacturer":
					 role = getResources().getString(R.string.manufacture_data1_prod_detail);
					break;
				case "User":
					 role = getResources().getString(R.string.user_data_prod_detail);
					break;
				case "Admin":
					 role = getResources().getString(R.string.manu_and_user_data_prod_detail);
					break;
				default:
					role = getResources().getString(R.string.user_data_prod_detail);
					break;
			}
			userRoleView.setText(role);
		} else{
			userRoleView.setText(getResources().getString(R.string.user_data_prod_detail));
		}


		}
	}

	/**
	 * Sets a 100-pixel left margin and zero on the other sides, and only when the view's params
	 * support margins; other params are left untouched.
	 */
	public static void setMargins(View view) {
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			params.setMargins(100, 0, 0, 0);
			view.requestLayout();
		}
	}

	private void addDivider() {
		// Inflated against the list but not attached, so it gets the list's layout params before
		// addView.
		View divider = getLayoutInflater().inflate(R.layout.divider, detailsList, false);
		detailsList.addView(divider);
	}

	/**
	 * Null views are skipped instead of being added.
	 */
	private void addItemView(View view) {
		if (view != null) {
			detailsList.addView(view);
		}
	}

	private void addNutrientRow(String title, String format, String key) {
		if (!currentProduct.nutritionTable.hasKey(key)) {
			return;
		}
		addNutriItem(title, String.format(format,
				formatAmount(currentProduct.nutritionTable.getDouble(key))));
	}

	// only the first key decides whether the row is shown
	private void addTwoNutrientRow(String title, String format, String key, String secondKey) {
		if (!currentProduct.nutritionTable.hasKey(key)) {
			return;
		}
		// The second key is read whenever the first one exists. Example: energy 1500 and calories
		// 358.5 give "1500 kJ / 359 kcal".
		addNutriItem(title, String.format(format,
				formatAmount(currentProduct.nutritionTable.getDouble(key)),
				formatAmount(currentProduct.nutritionTable.getDouble(secondKey))));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below and before
		// setupCommonElements.
		setContentView(R.layout.activity_product_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.prod_detail_toolbar);
		setSupportActionBar(toolbar);

		LayoutInflater inflator = getLayoutInflater();
		// Inflated without a parent and set as the custom view. setDisplayOptions with
		// DISPLAY_SHOW_CUSTOM alone replaces the display flags set just before it.
		View customNav = inflator.inflate(R.layout.prod_detail_custom_action_bar, null);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setCustomView(customNav);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		}


		TextView moreInfoTextView = (TextView) findViewById(R.id.more_info_text_view);
		TextView prodDetailTitle = (TextView)findViewById(R.id.prod_detail_title);

		backIcon = (LinearLayout)findViewById(R.id.action_bar_icon_back);

		Typeface poppinsFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
		moreInfoTextView.setTypeface(poppinsFont, Typeface.BOLD);  // setting custom font to your text component.
		prodDetailTitle.setTypeface(poppinsFont, Typeface.BOLD);  // setting custom font to your text component.


		// Set before setupCommonElements and before the inherited onStart reads it, so both the
		// fetch and the details check use this activity's flags.
		loadFlags = 771L;
		setupCommonElements();

		// currentProduct here is still the one read from the intent by the parent's onCreate.
		setTitle(currentProduct.name);

		// Kept in a field because showProductDetails writes the role text into it on every
		// display.
		userRoleView = (TextView)findViewById(R.id.user_role_info);

		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	public void onProductEdit(View view) {
		codecheckApp.lastCheckTime =
                currentProduct.id;
		// Records the product id in codecheckApp.lastCheckTime, then opens the session's edit URL
		// for the product through an ACTION_VIEW intent.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(codecheckApp.getSession().getProductEditUrl(currentProduct.id))));
	}

	@Override
	protected void onStart() {
		toggleFullscreenWebView(true);
		super.onStart();
		// Runs after the parent has chosen between showing and fetching the product.
		displayReviewIfNeeded();
	}

	@Override
	public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
		return CCFirebaseAnalitycs.CodecheckAppScreen.productData;
	}

	@Override
	protected void showProduct(Product product) {
		// Stored first because the nutrition and ingredient helpers read currentProduct, not their
		// argument.
		currentProduct = product;
		showProductDetails(product);
		if (currentProduct.region != 2 && currentProduct.productEditable) {
			String value =
					Long.toString(currentProduct.ean);
			// isBadProduct chooses between update_outdated and update_regular, and the same event
			// goes to both logging calls, once with a long parameter of 0.
			if (currentProduct.isBadProduct) {
				codecheckApp.logEventWithLongParam("product", "update_outdated", value, 0L);
				codecheckApp.logEventWithOneParam("product", "update_outdated", value);
			} else {
				codecheckApp.logEventWithLongParam("product", "update_regular", value, 0L);
				codecheckApp.logEventWithOneParam("product", "update_regular", value);
			}
		}
	}
}
