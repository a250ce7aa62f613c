/*
 * Shows the subscription offer screen, with a swipeable slider, a benefits table, a yearly and a
 * monthly plan card, and terms text with two tappable links. onCreate binds the views first, then
 * reads Firebase Remote Config values that set the slide count, the A/B test event, the header
 * height and whether benefit 5 is shown. Plans come from the billing manager's product list and
 * are matched to A/B test product ids; tapping a card starts a purchase, and a successful purchase
 * sends two local broadcasts and closes the screen. Each onStart logs a page view and rebuilds the
 * terms links.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;
import info.codecheck.android.model.SubscriptionProduct2;
import app.ui.FontManager;
import app.ui.LocaleHelper;
import info.codecheck.android.monetization.SubscriptionManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Many view fields are filled once by bindViews and read later by the setup methods, so bindViews
 * must run before any of them.
 */
public class AdFreeIntroActivity extends BaseActivity {
	public static final String TAG = AdFreeIntroActivity.class
			.getSimpleName();

	private PriceSliderAdapter adapter;

	private Button reloadButton;
	private TextView bestValue;
	private TextView proFeature1, proFeature2, proFeature3, proFeature4, proFeatureTemp1;
	private TextView proFeatureTemp2;
	private TextView codecheckTitle;
	private TextView codecheckSubtitle;
	private TextView durationMonthly, durationYearly;
	private TextView priceMonthly, priceYearly;
	private TextView priceDiscountYearly;
	private TextView trialPeriod;
	private TextView offlineMsg;
	private TextView termsOfUse;
	private TextView tableTitle;
	private TextView communityTitle;
	private CardView monthlyPurchase, yearlyPurchase;
	private LinearLayout proFeature1Layout, proFeature2Layout, proFeature3Layout, proFeature4Layout, proFeatureTemp1Layout, proFeatureTemp2Layout;
	private LinearLayout offlineLayout;
	private ImageView proFeature1Icon, proFeature12Icon, proFeature2Icon, proFeature21Icon, proFeature3Icon, proFeature31Icon,proFeature4Icon, proFeature41Icon, tempIcon1, tempIcon11, tempIcon2, tempIcon21;
	private ImageView divider2, divider3, divider4, divider5, dividerTemp1, dividerTemp2;
	private ImageView closeButton;
	/**
	 * priceViews, durationViews, purchaseCards and skuIds are parallel lists where index 0 is the
	 * yearly plan and index 1 the monthly plan; discountViews and trialViews hold only index 0,
	 * the yearly plan.
	 */
	private ArrayList<TextView> priceViews;
	private ArrayList<TextView> durationViews;
	private ArrayList<CardView> purchaseCards;
	private ArrayList<TextView> discountViews;
	private ArrayList<TextView> trialViews;
	/**
	 * Default product ids per plan index, passed to the A/B test lookup, which returns the id
	 * actually matched against billing products.
	 */
	private ArrayList<String> skuIds;
	private String testVariant;
	private String testName;
	/**
	 * Cached billing product list, set by setupPlans and checked again by bindPlan before it binds
	 * anything.
	 */
	private List<SubscriptionProduct2> products;

	private ImageView greenRect;
	/**
	 * Benefit row count read from remote config; it drives both the header height and whether
	 * benefit 5 is shown.
	 */
	private int benefitsCount;

    private RecyclerView sliderView;
    private ImageView sliderIndicator;
	/**
	 * Number of slides handed to the slider adapter; 0 when the remote config value is missing or
	 * not an integer.
	 */
	private int sliderSlideCount;

	private AnalyticsTracker analytics;

	/**
	 * Maps the benefit count to a header height in dp: 3 gives 216, 5 gives 310, 6 gives 360, and
	 * any other value, including 4 or 0, falls to 260.
	 */
	private void adjustHeaderHeight(int count){
		switch (count){
			case 3: greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(216);
					greenRect.requestLayout();
					break;
			case 5: greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(310);
					greenRect.requestLayout();
					break;
			case 6: greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(360);
					greenRect.requestLayout();
					break;
			// requestLayout is needed after changing the height on the existing LayoutParams, or
			// the view keeps its old measured size.
			default: greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(260);
					 greenRect.requestLayout();
					 break;
		}
	}

	/**
	 * Called from a plan card's click listener with the plan index and the matched product.
	 */
	private void startPurchase(int index, SubscriptionProduct2 product) {
		Log.e(TAG, "++++++++++++++++++++++++++++++++++ position " + index + " productId " + product.getProductId() + "productType" + product.getProductType());

		// The product is stored as selected on the billing manager before the purchase flow is
		// launched.
		codecheckApp.getBillingManager().setSelectedProduct(product);

		// Logs the revenue event with the product price as a string, plus the login method and
		// country code.
		codecheckApp.logEventWithThreeParams("Sub_pg_revenue", "revenue", String.valueOf(product.getPrice()), "login_method", codecheckApp
				.getLoginMethod(), "user_region", codecheckApp.getCountryCode());

		codecheckApp.getBillingManager().launchPurchase(this, product.getProductId());
	}

	/**
	 * Returns the monthly price for six-month and yearly periods and 0.0 for any other period or a
	 * null period. Example: a P1Y product priced 47.99 gives 47.99 / 12 = 3.999..., which bindPlan
	 * formats as 4.00.
	 */
	private Double computePricePerMonth(SubscriptionProduct2 product){
		Double pricePerMonth = 0.0;
		String period = product.getSubscriptionPeriod();
		if ( period == null ) return pricePerMonth;

		if (period.equalsIgnoreCase("P6M")) {
			//6 months
			pricePerMonth = product.getPrice()/6.0;
		}
		else if (period.equalsIgnoreCase("P1Y")) {
			//1 year
			pricePerMonth = product.getPrice()/12.0;
		}
		// A monthly (P1M) plan also returns 0.0 here; only position 0 ever shows this value.
		return pricePerMonth;
	}

	/**
	 * Builds the terms text with two clickable spans that open StaticActivity with a "row" extra;
	 * US users get a different text and different link targets.
	 */
	private void setupTermsText(){
		String term = "";
		//Start index of the first string to be hyper-linked
		int firstLinkStart = 0;
		//Last character index of the First string
		int firstLinkEnd = 0;
		//Start index of the second string to be hyper-linked
		int secondLinkStart = 0;
		//Last character index of the Second string
		int secondLinkEnd = 0;
		//Locate the strings to be hyper-linked
		if ("US".equals(codecheckApp.getCountryCode())) {
			// Each link's span is located by finding the link text inside the full sentence;
			// indexOf returns -1 when it is missing.
			term = getResources().getString(R.string.ad_free_lifetime_agree_text_us);
			firstLinkStart = term.indexOf(getResources().getString(R.string.ad_free_lifetime_agree_text_us_first_link_text));
			firstLinkEnd = firstLinkStart + getString(R.string.ad_free_lifetime_agree_text_us_first_link_text).length();
		} else {
			term = getResources().getString(R.string.ad_free_lifetime_agree_text);
			firstLinkStart = term.indexOf(getResources().getString(R.string.ad_free_lifetime_active_first_link_text));
			firstLinkEnd = firstLinkStart + getString(R.string.ad_free_lifetime_active_first_link_text).length();
		}
		// LinkMovementMethod is required, or the clickable spans are drawn but taps are not
		// delivered to them.
		termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
		// Setting the text as SPANNABLE lets the following cast to Spannable succeed so spans can
		// be attached to the shown text.
		termsOfUse.setText(term, TextView.BufferType.SPANNABLE);
		Spannable spans = (Spannable) termsOfUse.getText();
		// Both spans draw in the blue master colour without an underline; the first always opens
		// row 80.
		ClickableSpan firstClick = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				Intent intent = new Intent(getActivity(), StaticActivity.class);
				intent.putExtra("row", 80);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				ds.setUnderlineText(false);
				ds.setColor(getResources().getColor(R.color.master_blue_color));
			}
		};

		// A span is added only when the start index is above 0 and before the end, so a missing
		// link (start -1, end -1 + length) or a link at index 0 gets no span.
		if ( firstLinkStart > 0  && (firstLinkStart < firstLinkEnd)) {
			spans.setSpan(firstClick, firstLinkStart, firstLinkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// The second link is the EULA text for US users, and the second link text otherwise.
		if ("US".equals(codecheckApp.getCountryCode())) {
			secondLinkStart = term.indexOf(getResources().getString(R.string.static_eula));
			secondLinkEnd = secondLinkStart + getResources().getString(R.string.static_eula).length();
		} else {
			secondLinkStart = term.indexOf(getResources().getString(R.string.ad_free_lifetime_active_second_link_text));
			secondLinkEnd = secondLinkStart + getResources().getString(R.string.ad_free_lifetime_active_second_link_text).length();
		}
		// The second span reads the country code again at tap time: row 90 for US, row 81 for
		// others.
		ClickableSpan secondClick = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				Intent intent = new Intent(getActivity(), StaticActivity.class);
				if ( "US".equals(codecheckApp.getCountryCode()) ) {
					intent.putExtra("row", 90);
				} else {
					intent.putExtra("row", 81);
				}
				startActivity(intent);
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				ds.setUnderlineText(false);
				ds.setColor(getResources().getColor(R.color.master_blue_color));
			}
		};
		if ( secondLinkStart > 0  && (secondLinkStart < secondLinkEnd))  spans.setSpan(secondClick, secondLinkStart, secondLinkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Reads the slide count, test variant and test name from remote config and logs the A/B test
	 * event with the variant at most once, guarded by a preference flag.
	 */
	private int loadRemoteConfig() {
		int sliderSlideCount = 0;
		try {
			// If the slide-count string cannot be parsed, the exception jumps to the catch, so the
			// variant and name are not read and the event is not logged; the method then returns
			// 0.
			sliderSlideCount = Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("more_subs_slide_number"));
			testVariant = FirebaseRemoteConfig.getInstance().getString("test_variant");
			testName = FirebaseRemoteConfig.getInstance().getString("test_name");
			if (analytics != null) {
				// The flag is persisted in shared preferences, so the event is logged once across
				// launches, not once per screen.
				if (!isAbTestEventFired()) {
					HashMap<String, Object> props = new HashMap<>();
					props.put("ab_test_variant", testVariant);
					analytics.logEvent(testName, props);
					setAbTestEventFired(true);
				}
			}
		} catch (Exception e) {
			e.toString();
		}

		return sliderSlideCount;
	}

	/**
	 * Turns an ISO 8601 trial period into a label: P2W gives "+14 " plus the free-trial string,
	 * P1W gives "+7 " plus it, any other value is returned unchanged, and null gives an empty
	 * string.
	 */
	private String trialLabel(String trialPeriod) {
		String trialLabel = "";
		if (trialPeriod == null) return trialLabel;

		if (trialPeriod.equalsIgnoreCase("P2W")) {
			// 2 weeks
			trialLabel = "+14 "+getApplicationContext().getString(R.string.free_trial);
		} else if (trialPeriod.equalsIgnoreCase("P1W")) {
			// 1 week
			trialLabel = "+7 "+getApplicationContext().getString(R.string.free_trial);
		} else {
			// P1M & other strange combination
			trialLabel = trialPeriod;
		}

		return trialLabel;
	}

	/**
	 * Returns a hard-coded German label when the app language is "de" and an English one
	 * otherwise; P1M is monthly, P6M is six months, and any other non-null period, not only P1Y,
	 * is labelled yearly.
	 */
	private String periodLabel(SubscriptionProduct2 product) {
		String periodLabel = "";
		String period = product.getSubscriptionPeriod();
		if ( period == null ) return periodLabel;

		if (period.equalsIgnoreCase("P1M")) {
			//month
			String language = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
			if("de".equalsIgnoreCase(language)) periodLabel="Monatlich";
			else periodLabel="Monthly";
		}
		else if (period.equalsIgnoreCase("P6M")) {
			//6 months
			String language = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
			if("de".equalsIgnoreCase(language)) periodLabel="6 Monate";
			else periodLabel="6 Months";
		} else {
			//year
			//P1Y
			String language = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
			if("de".equalsIgnoreCase(language)) periodLabel="Jährlich";
			else periodLabel="Yearly";
		}

		return periodLabel;
	}

	/**
	 * Looks up every view used by the screen and applies the bold condensed asset font to the
	 * title, feature, price and badge texts.
	 */
	private void bindViews(){
		greenRect = findViewById(R.id.green_rect);

        sliderView = findViewById(R.id.slider_view);
		sliderIndicator = findViewById(R.id.slider_view_indicator);

		bestValue = findViewById(R.id.bestValue);
		// bringToFront keeps the best-value badge drawn above the overlapping plan card.
		bestValue.bringToFront();
		proFeature1 = (TextView) findViewById(R.id.pro_feature1);
		proFeature2 = (TextView) findViewById(R.id.pro_feature2);
		proFeature3 = (TextView) findViewById(R.id.pro_feature3);
		proFeature4 = (TextView) findViewById(R.id.pro_feature4);
		proFeatureTemp1 = (TextView) findViewById(R.id.pro_feature_temp);
		proFeatureTemp2 = (TextView) findViewById(R.id.pro_feature_temp2);
		tableTitle = (TextView) findViewById(R.id.table_title);
		communityTitle = (TextView)findViewById(R.id.community_title);
		codecheckTitle = (TextView) findViewById(R.id.codecheck_title);
		codecheckSubtitle = (TextView) findViewById(R.id.codecheck_subtitle);
		durationMonthly = (TextView) findViewById(R.id.duration_monthly);
		durationYearly = (TextView) findViewById(R.id.duration_yearly);
		priceMonthly = (TextView) findViewById(R.id.price_monthly);
		priceYearly = (TextView) findViewById(R.id.price_yearly);
		monthlyPurchase = (CardView) findViewById(R.id.monthly_purchase);
		yearlyPurchase = (CardView) findViewById(R.id.yearly_purchase);
		priceDiscountYearly = (TextView) findViewById(R.id.price_discount_yearly);
		offlineLayout = (LinearLayout) findViewById(R.id.offline_btn_layout);
		trialPeriod = (TextView) findViewById(R.id.trial_period);
		offlineMsg = (TextView) findViewById(R.id.offline_msg);
		termsOfUse = (TextView) findViewById(R.id.termsOfUse);

		//Font setup
		proFeature1.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		proFeature2.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		proFeature3.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		proFeature4.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		proFeatureTemp1.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		tableTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		communityTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		bestValue.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		codecheckTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		priceMonthly.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		priceYearly.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		priceDiscountYearly.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

		closeButton = (ImageView) findViewById(R.id.codecheck_pro_close_btn);
		// These three views are null-checked before styling, unlike the views styled above.
		if (proFeatureTemp2 != null) proFeatureTemp2.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		if (trialPeriod != null) trialPeriod.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
		if (offlineMsg != null) offlineMsg.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

		//more layout
		proFeature1Layout = (LinearLayout) findViewById(R.id.pro_feature1_layout);
		// Each feature row has a layout, a divider and two icons; only the first temporary row's
		// views are changed later, by setBenefit5Visibility.
		divider2 = findViewById(R.id.divider2);
		proFeature1Icon = findViewById(R.id.pro_f1_img);
		proFeature12Icon = findViewById(R.id.pro_f12_img);
		proFeature2Layout = (LinearLayout) findViewById(R.id.pro_feature2_layout);
		divider3 = findViewById(R.id.divider3);
		proFeature2Icon = findViewById(R.id.pro_f2_img);
		proFeature21Icon = findViewById(R.id.pro_f21_img);
		proFeature3Layout = (LinearLayout) findViewById(R.id.pro_feature3_layout);
		divider4 = findViewById(R.id.divider4);
		proFeature3Icon = findViewById(R.id.pro_f3_img);
		proFeature31Icon = findViewById(R.id.pro_f31_img);
		proFeature4Layout = (LinearLayout) findViewById(R.id.pro_feature4_layout);
		divider5 = findViewById(R.id.divider5);
		proFeature4Icon = findViewById(R.id.pro_f4_img);
		proFeature41Icon = findViewById(R.id.pro_f41_img);
		proFeatureTemp1Layout = (LinearLayout) findViewById(R.id.pro_featureTemp1_layout);
		dividerTemp1 = findViewById(R.id.dividerTemp1);
		tempIcon1 = findViewById(R.id.pro_temp1_img);
		tempIcon11 = findViewById(R.id.pro_temp11_img);
		proFeatureTemp2Layout = (LinearLayout) findViewById(R.id.pro_featureTemp2_layout);
		dividerTemp2 = findViewById(R.id.dividerTemp2);
		tempIcon2 = findViewById(R.id.pro_temp2_img);
		tempIcon21 = findViewById(R.id.pro_temp21_img);
	}

	/**
	 * Rebuilds the plan lists from scratch on each call, so calling it again after reload does not
	 * duplicate entries.
	 */
	private void setupPlans(){
		priceViews = new ArrayList<>();
		durationViews = new ArrayList<>();
		purchaseCards = new ArrayList<>();
		discountViews = new ArrayList<>();
		trialViews = new ArrayList<>();
		skuIds = new ArrayList<>();
		if (priceViews!=null){
			priceViews.add(0, priceYearly);
			priceViews.add(1, priceMonthly);
		}
		if (durationViews!=null){
			durationViews.add(0, durationYearly);
			durationViews.add(1, durationMonthly);
		}
		if (purchaseCards!=null){
			purchaseCards.add(0, yearlyPurchase);
			purchaseCards.add(1, monthlyPurchase);
		}
		if (discountViews!=null){
			discountViews.add(0, priceDiscountYearly);
		}
		if (trialViews!=null){
			trialViews.add(0, trialPeriod);
		}
		if (skuIds!=null){
			skuIds.add(0, "info.codecheck.addfree.yearly_2");
			skuIds.add(1, "info.codecheck.premium2");
		}

		// When the product list is null or empty nothing is bound, and the cards keep no purchase
		// click listener.
		products = codecheckApp.getBillingManager().getProducts();
		if ( products != null ) {
			if (products.size() > 0) {
				String aBTestProductId = "";
				// For each plan index, the A/B test lookup turns the default id into the id to
				// sell, for example index 0 with the yearly default.
				for (int i = 0; i < skuIds.size(); i++){
					aBTestProductId = AnalyticsTracker.getInstance().getAbTests().getProductId(i, skuIds.get(i));   //a/b test product Id for this plan
					for(int j = 0; j < products.size(); j++){
						// Matching ignores case, and every product with the matching id is bound
						// to the same plan index.
						if (aBTestProductId.equalsIgnoreCase(products.get(j).getProductId())){
							bindPlan(i, products.get(j));
						}
					}
				}
			}
		}
	}

	/**
	 * Plans are only loaded when the network is available; otherwise the cards and badge are
	 * hidden and an offline layout with a reload button is shown.
	 */
	private void setupPurchaseButtons(){
		//Check internet availability and buttons
		if (!codecheckApp.isNetworkAvailable()){
			// The best-value badge is hidden offline but is not set visible in the online branch
			// below, so it keeps its layout visibility there.
			bestValue.setVisibility(View.GONE);
			monthlyPurchase.setVisibility(View.GONE);
			yearlyPurchase.setVisibility(View.GONE);
			offlineLayout.setVisibility(View.VISIBLE);
			reloadButton = findViewById(R.id.pro_subs_reload_btn);
			if (reloadButton != null) {
				reloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//Reload plans
						if (codecheckApp.isNetworkAvailable()) {
							// On reload, plans are loaded and the cards shown only if the network
							// has come back; otherwise tapping does nothing.
							setupPlans();
							monthlyPurchase.setVisibility(View.VISIBLE);
							yearlyPurchase.setVisibility(View.VISIBLE);
							bestValue.setVisibility(View.VISIBLE);
							offlineLayout.setVisibility(View.GONE);
						}
					}
				});
			}
		}
		else {
			setupPlans();
			monthlyPurchase.setVisibility(View.VISIBLE);
			yearlyPurchase.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both branches read the same remote config number and set the same header height, then
	 * benefit 5 is shown or hidden from that count.
	 */
	private void setupBenefits(){
		if (!SubscriptionManager.Companion.getInstance().isSubscribed() && !codecheckApp.isLoggedIn()){ // a trial is a subscription too
			// The long from remote config is cast to int; a missing key reads as 0, which takes
			// the default 260 dp height.
			benefitsCount = (int) FirebaseRemoteConfig.getInstance().getLong("more_subs_benefits_number");
			adjustHeaderHeight(benefitsCount);
		}
		else {
			benefitsCount = (int) FirebaseRemoteConfig.getInstance().getLong("more_subs_benefits_number");
			adjustHeaderHeight(benefitsCount);
		}
		//Show or hide benefit 5
		setBenefit5Visibility(benefitsCount);
	}

	/**
	 * Uses the remote config value stored under the given key as a drawable resource name for the
	 * slider indicator.
	 */
	private void setNaviIndicator(String navi){
		String indicator = FirebaseRemoteConfig.getInstance().getString(navi);
		if (indicator != null){
			int imageId = getResources().getIdentifier(indicator, "drawable", getActivity().getPackageName());
			// getIdentifier returns 0 when no drawable has that name; the indicator is then
			// hidden, and this method never makes it visible again.
			if (imageId != 0) {   //0 means no resource found
				Drawable res = getDrawable(imageId);
				sliderIndicator.setImageDrawable(res);
			}
			else {
				sliderIndicator.setVisibility(View.GONE);
			}
		}
		return;
	}

	/**
	 * Benefit 5 is shown only when the count is above 4 and the "more_subs_benefit_5_show" flag is
	 * true; in every other case its row and divider are hidden.
	 */
	private void setBenefit5Visibility(int count){
		if (count > 4){ //more than 4 benefits
			if (FirebaseRemoteConfig.getInstance().getBoolean("more_subs_benefit_5_show")==true){  //Show benefit 5+
				proFeatureTemp1Layout.setVisibility(View.VISIBLE);

				//Default languages (en and de) of benefit 5 text
				String benefit_5_text = "";
				// The benefit text comes from remote config, German for a German locale and
				// English for all others.
				if ( LocaleHelper.isGerman(getApplicationContext()) ) {
					//German
					benefit_5_text = FirebaseRemoteConfig.getInstance().getString("benefit_5_text_de");
				} else {
					//Others: English
					benefit_5_text = FirebaseRemoteConfig.getInstance().getString("benefit_5_text_en");
				}
				proFeatureTemp1.setVisibility(View.VISIBLE);
				dividerTemp1.setVisibility(View.VISIBLE);
				proFeatureTemp1.setText(benefit_5_text);

				// Each icon gets R.drawable.vi when its flag is true and R.drawable.ex otherwise;
				// the free and pro columns are set independently.
				if (FirebaseRemoteConfig.getInstance().getBoolean("benefit_5_free_icon_cross")==true){
					tempIcon1.setImageDrawable(getDrawable(R.drawable.vi));
				}
				else {
					tempIcon1.setImageDrawable(getDrawable(R.drawable.ex));
				}
				if (FirebaseRemoteConfig.getInstance().getBoolean("benefit_5_pro_icon_check")==true){
					tempIcon11.setImageDrawable(getDrawable(R.drawable.vi));
				}
				else {
					tempIcon11.setImageDrawable(getDrawable(R.drawable.ex));
				}
			}
			else {
				proFeatureTemp1Layout.setVisibility(View.GONE);
				dividerTemp1.setVisibility(View.GONE);
			}
		}
		else {
			proFeatureTemp1Layout.setVisibility(View.GONE);
			dividerTemp1.setVisibility(View.GONE);
		}
		return;
	}

	/**
	 * Passes the English and German subtitle strings to the A/B test lookup and shows entry 1 for
	 * German and entry 0 otherwise, so the returned list must keep that order.
	 */
	private void setSubtitle(){
		List<String> keys = Arrays.asList(
				LocaleHelper.getLocalizedString(R.string.codecheck_subtitle, "en", getApplicationContext()),
				LocaleHelper.getLocalizedString(R.string.codecheck_subtitle, "de", getApplicationContext())
		);
		List<String> subtitles = AnalyticsTracker.getInstance().getAbTests().getTexts(keys);
		String subtitle = "";
		if ( LocaleHelper.isGerman(getApplicationContext()) ) {
			//German
			subtitle = subtitles.get(1);
		} else {
			//Others: English
			subtitle = subtitles.get(0);
		}
		codecheckSubtitle.setText(subtitle);
	}

	/**
	 * Fills the price, duration, per-month and trial texts for one plan index and attaches the
	 * purchase click listener to that plan's card.
	 */
	private void bindPlan(int index, SubscriptionProduct2 product) {
		if ( products != null && products.size() > 0 ) {
			final int position = index;
			// periodLabel returns an empty string rather than null for a missing period, so this
			// block still runs and sets an empty duration.
			String durationLabel = periodLabel(product);    //time
			if (durationLabel != null ){
				Double pricePerMonth = computePricePerMonth(product);

				// Only the monthly price text (index 1) gets a gradient shader; its width comes
				// from measuring a fixed sample string in the view's paint.
				if ( position == 1 ){
					TextView priceView = priceViews.get(position);
					float width = priceView.getPaint().measureText("Tianjin, China");
					Shader textShader = new LinearGradient(0, 0, width, priceView.getTextSize(),
							new int[]{Color.parseColor("#FF6666"), Color.parseColor("#A1BFFA")}, null, Shader.TileMode.CLAMP);
					priceView.getPaint().setShader(textShader);
					// The text colour is set in addition to the shader; the shader sets how the
					// glyphs are painted.
					priceView.setTextColor(0xFF666600);
					priceView.setText(String.format("%s", product.getFormattedPrice()));
				}
				else {
					priceViews.get(position).setText(String.format("%s", product.getFormattedPrice()));
				}
				durationViews.get(position).setText(durationLabel);
				if ( position == 0 ) {
					// Uses the default locale, so a German device may produce "4,00"; the replace
					// turns it into "4.00".
					String discountText = String.format("%.2f",pricePerMonth);
					if ( LocaleHelper.isGerman(codecheckApp.getApplicationContext()) ) discountText = discountText.replace(",",".");
					discountViews.get(position).setText("/ " + discountText+" "+getString(R.string.month));
				}
			}

			// A trial label is shown only for the yearly plan; a monthly trial is ignored.
			if ( product.hasFreeTrial() ){
				if ( position == 0 ) {
					trialPeriod.setVisibility(View.VISIBLE);
					trialViews.get(0).setText(trialLabel(product.getFreeTrialPeriod()));
				}
			}
			// The listener captures this position and product, so a later setupPlans call replaces
			// it with a fresh one.
			purchaseCards.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPurchase(position, product);
				}
			});
		}
		else {
			// Both prices show "unavailable" when no products are cached.
			priceYearly.setText(getResources().getString(R.string.unavailable));
			priceMonthly.setText(getResources().getString(R.string.unavailable));
		}
	}

	/**
	 * Reads the one-time A/B test event flag, false when it has never been written.
	 */
	public boolean isAbTestEventFired() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("is_tree_app_ab_test_event_fired", false);
	}
	public void setAbTestEventFired(boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("is_tree_app_ab_test_event_fired", value);
		// apply writes the flag in the background; the in-memory preferences already reflect it
		// for the next read.
		editor.apply();
	}

	/**
	 * Gives the billing manager the first chance at every activity result; only results it does
	 * not handle go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String message = "onActivityResult("+requestCode+","+resultCode+","+data;

		if (codecheckApp.getBillingManager().handleActivityResult(requestCode, resultCode, data)) {
			// After a successful purchase, "change_server" and "ad_provider_changed" are sent as
			// local broadcasts, in that order, to in-process listeners before the screen closes.
			if (codecheckApp.getBillingManager().isPurchaseSuccessful()) {
				// Broadcast "change_server"
				Intent intent = new Intent("change_server");
				// Send Local Broadcast
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				// Broadcast "ad_provider_changed"
				intent = new Intent("ad_provider_changed");
				// Send Local Broadcast
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				finish();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below depend on their order: views are bound before use, and the slide count
		// is loaded before the adapter is built with it.
		super.onCreate(savedInstanceState);
		//Set up layout from XML
		setContentView(R.layout.activity_subscription_pro_new);
		//set up analytics
		analytics = AnalyticsTracker.getInstance();

		//bind view
		bindViews();

		//Set up subtitle
		setSubtitle();

		// Load sliderSlideCount information from remote config
		sliderSlideCount = loadRemoteConfig();

		// A horizontal list plus PagerSnapHelper makes the slider move one full slide per swipe.
		LinearLayoutManager horizontalLayout = new LinearLayoutManager(
				AdFreeIntroActivity.this, LinearLayoutManager.HORIZONTAL, false);
		sliderView.setLayoutManager(horizontalLayout);

		adapter = new PriceSliderAdapter(getActivity(), sliderSlideCount);
		androidx.recyclerview.widget.PagerSnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
		snapHelper.attachToRecyclerView(sliderView);

		sliderView.setAdapter(adapter);

		// The first indicator image depends on the slide count; for other counts the layout's own
		// image stays until the first scroll.
		if (sliderSlideCount == 3) {
			sliderIndicator.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.one));
		} else if (sliderSlideCount == 4) {
			sliderIndicator.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.navi_1));
		}
		//Update the page indicator when the scroll state changes
		sliderView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// After each scroll state change, the snapped slide's position picks the remote
				// config key navi_1 to navi_4; positions beyond 3 leave the indicator unchanged.
				View centerView = snapHelper.findSnapView(sliderView.getLayoutManager());
				int pos = sliderView.getLayoutManager().getPosition(centerView);

				switch (pos){
					case 0: setNaviIndicator("navi_1"); break;
					case 1: setNaviIndicator("navi_2"); break;
					case 2: setNaviIndicator("navi_3"); break;
					case 3: setNaviIndicator("navi_4"); break;
					default: break;
				}
				Log.e("indicator", String.valueOf(pos));
			}
		});

		//Setup benefits information, including benefits number and benefits number relevant parameters
		setupBenefits();

		//Setup purchase buttons
		setupPurchaseButtons();

		// Close the screen
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on every start, including returning from the purchase flow or the static pages, so the
	 * view event is logged each time and the terms spans are rebuilt.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (codecheckApp != null) codecheckApp.logEvent("Sub_pg_view");
		// The second view event adds the login method and the current purchased subscription
		// duration.
		if (AnalyticsTracker.getInstance() != null) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("login_method", codecheckApp.getLoginMethod());
			params.put("subscription_type", codecheckApp.getPurchasedSubscriptionDuration());
			AnalyticsTracker.getInstance().logEvent("Sub_pg_view", params);
		}
		//setup hyper link connecting to lifetime agreement
		setupTermsText();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
