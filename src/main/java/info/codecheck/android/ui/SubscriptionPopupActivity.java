/*
 * Shows the subscription offer screen: it lists the billing manager's products on two plan cards,
 * starts a purchase when a card is tapped, and closes itself after a successful purchase. onCreate
 * looks up the views, wires the read-more sections and then calls initPlans, which pairs each
 * product with a card by list index (0 to plan 2, 1 to plan 3) through parallel view lists. The
 * purchase runs through the billing manager. Its result comes back in onActivityResult, which
 * sends two local broadcasts on success before finishing. The products list and the per-position
 * view lists are the state shared between binding and purchasing.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import info.codecheck.android.R;
import info.codecheck.android.model.SubscriptionProduct;
import app.ui.FontManager;
import app.ui.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscriptionPopupActivity extends BaseActivity {

    /**
     * Filled by initPlans from the billing manager. A position here is also the index into every
     * plan view list below.
     */
    private List<SubscriptionProduct> products;

    /**
     * Parallel lists built in initPlans: the entry at index i belongs to the card for
     * products.get(i).
     */
    private ArrayList<TextView> planPriceViews;
    private ArrayList<TextView> planDurationViews;
    private ArrayList<TextView> discountPriceViews;
    private ArrayList<LinearLayout> planLayouts;

    /**
     * Resolves the same view ids as plan2LayoutRef and plan3LayoutRef. These two are used only to
     * set the German backgrounds.
     */
    private LinearLayout plan2Layout;
    private LinearLayout plan3Layout;

    private TextView readMore;
    private TextView closeOffline;
    private TextView readMoreNoAds;
    private TextView readMoreSupportUs;

    private TextView offlineTitle;
    private TextView noAdsTitle;
    private TextView supportUsTitle;

    private TextView plan2Price;
    private TextView plan3Price;

    private TextView plan2Duration;
    private TextView plan3Duration;

    private TextView discount2Price;
    private TextView discount3Price;

    private LinearLayout plan2LayoutRef;
    private LinearLayout plan3LayoutRef;

    private LinearLayout readMoreOfflineLayout;

    private LinearLayout readMoreNoAdsLayout;
    private LinearLayout readMoreSupportUsLayout;
    private TextView closeNoAdsLabel;
    private TextView closeSupportUsLabel;

    /**
     * Looked up with the same ids as closeNoAdsLabel and closeSupportUsLabel, so tapping the label
     * is what collapses its section.
     */
    private TextView closeNoAdsButton;
    private TextView closeSupportUsButton;

    /**
     * Logs a revenue event with the product's price, login method and region, then hands the
     * product id to the billing manager. The outcome arrives later in onActivityResult.
     */
    private void purchase(int position) {

        SubscriptionProduct product = products.get(position);

        Log.e("SubscriptionPopup", "+++++++++++++++++++++" + " position " + position + " productId " + product.getProductId() + "productType");

        codecheckApp.logEventWithThreeParams(
                "ad_free_promo_revenue",
                "revenue",
                String.valueOf(product.getPrice()),
                "login_method",
                codecheckApp.getLoginMethod(),
                "user_region",
                codecheckApp.getCountryCode()
        );

        codecheckApp.getBillingManager().launchPurchase(
                this
                ,product.getProductId()
        );

    }

    /**
     * Only yearly products get a per-month figure, found by dividing by 12: a price of 47.99 gives
     * 3.999…, which bindPlan shows as 4.00. Every other period, and a null one, gives 0.
     */
    private Double getMonthlyPrice(SubscriptionProduct product){
        String iso8601Duration = product.getSubscriptionPeriod();
        if (iso8601Duration == null) return 0d;
        if (iso8601Duration.equalsIgnoreCase("P1Y")) {
            return product.getPrice() / 12;
        }
        return 0d;
    }

    /**
     * Turns the two known trial periods into a label: P2W becomes "+14 " plus the free-trial
     * string, and P1W becomes "+7 " plus that string. Any other code is returned unchanged, and
     * null becomes an empty string.
     */
    private String formatTrialPeriod(String iso8601Duration){
        if (iso8601Duration == null) return "";
        if (iso8601Duration.equalsIgnoreCase("P2W")) {
            return "+14 " + getApplicationContext().getString(R.string.free_trial);
        } else if (iso8601Duration.equalsIgnoreCase("P1W")) {
            return "+7 " + getApplicationContext().getString(R.string.free_trial);
        } else {
            return iso8601Duration;
        }
    }

    /**
     * A null period gives an empty string. P1M gives the month label, and every other period,
     * yearly or not, gives the year label. German text is chosen when the app language code is
     * "de".
     */
    private String getDurationLabel(SubscriptionProduct product){
        String iso8601Duration = product.getSubscriptionPeriod();
        if (iso8601Duration == null) return "";

        if (iso8601Duration.equalsIgnoreCase("P1M")) {

            if("de".equalsIgnoreCase( LocaleHelper.getLanguage2(getActivity().getApplicationContext()))){

                return "1 Monat";
            }else{

                return "1 Month";
            }

        }

        boolean isGerman = "de".equalsIgnoreCase( LocaleHelper.getLanguage2(getActivity().getApplicationContext()));
        if(isGerman){
            return "1 Jahr";
        }
        else{
            return "1 Year";
        }
    }


    /**
     * The lists are rebuilt with exactly two entries each, so they hold the views that
     * bindTitleFonts and onCreate have already looked up. Both of those must run first, or the
     * entries are null.
     */
    private void initPlans() {
        planPriceViews = new ArrayList<>();
        planDurationViews = new ArrayList<>();
        discountPriceViews = new ArrayList<>();
        planLayouts = new ArrayList<>();

        if(planPriceViews != null){
            planPriceViews.add(0,plan2Price);
            planPriceViews.add(1,plan3Price);
        }

        if(planDurationViews != null){
            planDurationViews.add(0,plan2Duration);
            planDurationViews.add(1,plan3Duration);
        }

        if(discountPriceViews != null){
            discountPriceViews.add(0,discount2Price);
            discountPriceViews.add(1,discount3Price);
        }

        if(planLayouts != null){
            planLayouts.add(0,plan2LayoutRef);
            planLayouts.add(1,plan3LayoutRef);
        }

        this.products = codecheckApp.getBillingManager().getProducts();

        // With no products, nothing is bound, and the cards keep whatever the layout shows.
        if(products != null && products.size() > 0) {

            for (int position = 0; position < products.size(); position++) {
                bindPlan(position);
            }
        }
    }

    /**
     * Each of the three info sections works the same way: tapping its read-more link hides the
     * link and shows the detail layout and close label, and the close view reverses this. The open
     * links are used without a null check, so the layout must contain them.
     */
    private void bindReadMoreToggles() {
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readMore.setVisibility(View.GONE);
                readMoreOfflineLayout.setVisibility(View.VISIBLE);
                closeOffline.setVisibility(TextView.VISIBLE);
            }
        });

        if(closeOffline != null) {
            closeOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readMore.setVisibility(View.VISIBLE);
                    readMoreOfflineLayout.setVisibility(View.GONE);
                    closeOffline.setVisibility(TextView.GONE);
                }
            });
        }

        readMoreNoAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readMoreNoAds.setVisibility(View.GONE);
                readMoreNoAdsLayout.setVisibility(View.VISIBLE);
                closeNoAdsLabel.setVisibility(TextView.VISIBLE);
            }
        });

        if(closeNoAdsButton != null) {
            closeNoAdsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readMoreNoAds.setVisibility(View.VISIBLE);
                    readMoreNoAdsLayout.setVisibility(View.GONE);
                    closeNoAdsLabel.setVisibility(TextView.GONE);
                }
            });
        }

        readMoreSupportUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readMoreSupportUsLayout.setVisibility(View.VISIBLE);
                closeSupportUsLabel.setVisibility(TextView.VISIBLE);
                readMoreSupportUs.setVisibility(View.GONE);
            }
        });

        if(closeSupportUsButton != null) {
            closeSupportUsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readMoreSupportUs.setVisibility(View.VISIBLE);
                    readMoreSupportUsLayout.setVisibility(View.GONE);
                    closeSupportUsLabel.setVisibility(TextView.GONE);
                }
            });
        }
    }


    /**
     * Applies the bold condensed face from assets to the section titles, and also looks up the
     * plan price and duration views that initPlans later puts into its lists.
     */
    private void bindTitleFonts() {
        offlineTitle = (TextView) findViewById(R.id.offline_title_id);
        offlineTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

        noAdsTitle = (TextView) findViewById(R.id.no_ads_title_id);
        noAdsTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

        supportUsTitle = (TextView) findViewById(R.id.support_us_title_id);
        supportUsTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

        plan2Price = (TextView) findViewById(R.id.plan2_price);
        plan2Price.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

        plan3Price = (TextView) findViewById(R.id.plan3_price);
        plan3Price.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

        plan2Duration = (TextView) findViewById(R.id.plan2_duration);
        plan2Duration.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);

        plan3Duration = (TextView) findViewById(R.id.plan3_duration);
        plan3Duration.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
    }

    /**
     * Fills one card from products.get(position) and wires its tap to buy that same position. The
     * final parameter lets the click listener capture it.
     */
    private void bindPlan(final int position) {

        if(products == null || products.size() <= 0){
            plan2Price.setText(getResources().getString(R.string.unavailable));
            plan3Price.setText(getResources().getString(R.string.unavailable));
            return;
        }

        SubscriptionProduct product = products.get(position);
        String durationLabel = getDurationLabel(product);

        // getDurationLabel never returns null, so this block runs for every product here.
        if (durationLabel != null) {
            Double monthlyPrice = getMonthlyPrice(product);
            planPriceViews.get(position).setText(String.format("%s", product.getFormattedPrice()));
            planDurationViews.get(position).setText(durationLabel);

            // For a two-week trial the line shows the monthly figure plus the trial label, such as
            // "4.00/" + month + "+14 …". String.format uses the default locale, so a German device
            // shows "4,00". Other trials show only the trial label, or nothing when the trial
            // period is null.
            if("P2W".equalsIgnoreCase(product.getFreeTrialPeriod())){
                discountPriceViews.get(position).setText(String.format("%.2f", monthlyPrice) + "/" + getString(R.string.month) + formatTrialPeriod(product.getFreeTrialPeriod()));
            }else{
                discountPriceViews.get(position).setText(formatTrialPeriod(product.getFreeTrialPeriod()));
            }
        }

        planLayouts.get(position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(position);
            }
        });
    }

    /**
     * Results the billing manager does not claim go to the superclass. A claimed result that did
     * not end in a successful purchase leaves the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message = "onActivityResult(" + requestCode + "," + resultCode + "," + data;

        if (!codecheckApp.getBillingManager().handleActivityResult(requestCode,resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
        else {
            if (!codecheckApp.getBillingManager().isPurchaseSuccessful()) {
                return;
            }
            // LocalBroadcastManager delivers these two intents only to receivers in this app's own
            // process. Receivers of these actions can react to the new subscription before this
            // screen finishes.
            Intent changeServerIntent = new Intent("change_server");
            LocalBroadcastManager.getInstance(SubscriptionPopupActivity.this).sendBroadcast(changeServerIntent);

            Intent providerChanged = new Intent("ad_provider_changed");
            LocalBroadcastManager.getInstance(SubscriptionPopupActivity.this).sendBroadcast(providerChanged);

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view lookups below depend on this layout, and the order of the following calls
        // matters: fonts and views first, then toggles, then plan binding.
        setContentView(R.layout.activity_subscription_popup_new);

        bindTitleFonts();

        plan2Layout = findViewById(R.id.plan2_layout);
        plan3Layout = findViewById(R.id.plan3_layout);
        
        readMore = findViewById(R.id.read_more);
        closeOffline = findViewById(R.id.closeBtnOffline);
        readMoreOfflineLayout = findViewById(R.id.read_more_offline_layout);

        readMoreNoAds = findViewById(R.id.read_more_no_ads);
        readMoreNoAdsLayout = findViewById(R.id.read_more_no_ads_layout);
        closeNoAdsLabel = findViewById(R.id.closeBtnTxtNoAds);

        readMoreSupportUs = findViewById(R.id.read_more_support_us);
        readMoreSupportUsLayout = findViewById(R.id.read_more_support_us_layout);
        closeSupportUsLabel = findViewById(R.id.closeBtnTxtSupportUs);

        closeNoAdsButton = findViewById(R.id.closeBtnTxtNoAds);
        closeSupportUsButton = findViewById(R.id.closeBtnTxtSupportUs);

        discount2Price = findViewById(R.id.discount2_price);
        discount3Price = findViewById(R.id.discount3_price);

        plan2LayoutRef = findViewById(R.id.plan2_layout);
        plan3LayoutRef = findViewById(R.id.plan3_layout);

        // --- Apply German backgrounds if needed ---
        if (plan2Layout != null && plan3Layout != null) {
            BaseActivity.getCurrentActivity();
            // Only the German locale swaps the card backgrounds. Other languages keep the
            // backgrounds defined in the layout.
            if (BaseActivity.isGerman()) {
                // German layout
                plan2Layout.setBackground(getDrawable(R.drawable.de_trial_2)); // German plan 2 background
                plan3Layout.setBackground(getDrawable(R.drawable.de_trial_1)); // German plan 3 background
            }
        }

        // Plan binding comes last because it reads every plan view field assigned above.
        bindReadMoreToggles();
        initPlans();
    }

    /**
     * onPause, onResume and onStop only delegate to BaseActivity. onStart is the only lifecycle
     * override that adds behavior.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onStart runs each time the screen becomes visible again, so the view event is logged once
     * per appearance, not once per creation.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if( codecheckApp != null ) {
            codecheckApp.logEvent("ad_free_promo_view");
        }

        // The same view event also goes to AnalyticsTracker, with the login method as its only
        // parameter.
        if(AnalyticsTracker.getInstance() != null){
            HashMap<String, Object> map = new HashMap<>();
            map.put("login_method",codecheckApp.getLoginMethod());
            AnalyticsTracker.getInstance().logEvent("ad_free_promo_view",map);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
