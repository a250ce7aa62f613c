/*
 * Shows a subscription paywall screen. onCreate binds the views and sets up a horizontal, snapping
 * price slider whose page indicator follows the snapped item. It then fills the yearly and monthly
 * purchase cards from the billing manager's product list, or shows an offline layout with a reload
 * button when there is no network. Products and views are paired by index: product 0 fills the
 * yearly views and product 1 the monthly ones. Tapping a card logs a revenue event and launches
 * the purchase for that product. onActivityResult passes the billing result to the billing manager
 * and, after a successful purchase, sends two local broadcasts and closes the screen.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import info.codecheck.android.R;
import info.codecheck.android.model.SubscriptionProduct;
import app.ui.FontManager;
import app.ui.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscriptionPopupActivityNew extends BaseActivity {
    public static final String TAG = SubscriptionPopupActivityNew.class.getSimpleName();

    private TextView termsOfUse, tableTitle, codecheckTitle, communityTitle, offlineMessage, proFeatureTemp, priceDiscountYearly, bottomSheetTitle, limitedOffer;
    private TextView proFeature1, proFeature2, proFeature3, proFeature4, proFeatureTemp2, durationYearly, priceYearly, durationMonthly, priceMonthly, trialPeriodMonthly, trialPeriodYearly, bestValueLabel;
    /**
     * Index-aligned view lists filled by populateProducts: index 0 holds the yearly view and index
     * 1 the monthly one, while discountViews has only index 0.
     */
    private ArrayList<TextView> priceViews, durationViews, discountViews, trialViews;
    private ImageView greenRect, divider2, proCloseButton, sliderIndicator;
    private ArrayList<CardView> cardViews;
    /**
     * Product list from the billing manager. bindProduct indexes it by the same position as the
     * view lists, and the card click listeners read it again at tap time.
     */
    private List<SubscriptionProduct> products;

    private CardView yearlyPurchase, monthlyPurchase;

    private Button reloadButton;
    private LinearLayout offlineButtonLayout;

    private ConstraintLayout bottomSheetTermsLayout;
    private ImageView closeTermsButton;
    private LinearLayout proFeature2Layout;

    private RecyclerView slider;
    private PriceSliderAdapter sliderAdapter;
    /**
     * Start page of the price slider, read from remote config in onCreate (3 is passed to the
     * getter) and handed to the slider adapter.
     */
    private int initialPosition;

    /**
     * Assigned afresh on every showTermsOfUse call from the terms bottom-sheet layout.
     */
    BottomSheetBehavior bottomSheetBehavior;

    // Adjusts the height of the green background to the number of listed features
    private void adjustGreenRectHeight(int listSize){

        // Heights are dp values converted to pixels: 3 features give 208, 5 give 302, 6 give 352,
        // and any other count, including 4, gives 254. requestLayout is needed because changing
        // the LayoutParams height alone does not re-measure the view.
        switch (listSize){
            case 3:
                greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(208);
                greenRect.requestLayout();
                break;

            case 5:
                greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(302);
                greenRect.requestLayout();
                break;

            case 6:
                greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(352);
                greenRect.requestLayout();
                break;

            default:
                greenRect.getLayoutParams().height = (int) codecheckApp.dpToPixels(254);
                greenRect.requestLayout();
                break;
        }
    }

    private void startPurchase(int position, SubscriptionProduct product) {
        Log.e("AdFreeIntroActivity", "++++++++++++++++++++++++++++++++++ position " + position + " productId " + product.getProductId());

        // The revenue event carries the raw price as a string plus login method and country code.
        // It is sent before the billing flow starts, so it is logged whatever the purchase
        // outcome.
        codecheckApp.logEventWithThreeParams("ad_free_promo_revenue",
                "revenue", String.valueOf(product.getPrice()),
                "login_method", codecheckApp.getLoginMethod(),
                "user_region", codecheckApp.getCountryCode());

        codecheckApp.getBillingManager().launchPurchase(this, product.getProductId());
    }

    /**
     * Spreads the price over the period's months: P6M divides by 6 and P1Y by 12, so a yearly
     * price of 23.99 gives 1.999… per month. A null period returns 0.0, and any other period,
     * including P1M, also yields 0.0.
     */
    private Double computeMonthlyPrice(SubscriptionProduct product) {
        String period = product.getSubscriptionPeriod();
        if (period == null) {
            return 0.0;
        }
        Double monthlyPrice = 0.0;
        if (period.equalsIgnoreCase("P6M")) {
            monthlyPrice = product.getPrice() / 6D;
        } else if (period.equalsIgnoreCase("P1Y")) {
            monthlyPrice = product.getPrice() / 12D;
        }
        return monthlyPrice;
    }

    private int getInitialPosition() {
        return AnalyticsTracker.getInstance().getRemoteConfig().getSliderStartPosition(3);
    }

    /**
     * Turns trial period codes into a day-count label: P2W gives "+14 " followed by the free-trial
     * string and P1W gives "+7 ". Null becomes an empty string, and any other code is shown
     * unchanged.
     */
    private String formatTrialLabel(String trialPeriod) {
        if (trialPeriod == null) {
            return "";
        }
        if (trialPeriod.equalsIgnoreCase("P2W")) {
            return "+" + 14 + " " + getApplicationContext().getString(R.string.free_trial);
        } else if (trialPeriod.equalsIgnoreCase("P1W")) {
            return "+" + 7 + " " + getApplicationContext().getString(R.string.free_trial);
        }
        return trialPeriod;
    }

    /**
     * Picks a hard-coded German or English label from the two-letter app language. P1M is monthly
     * and P6M six months, and every other non-null period, not only P1Y, falls to the yearly
     * label. The method never returns null, so the null check in bindProduct always passes.
     */
    private String periodLabel(SubscriptionProduct product) {
        String period = product.getSubscriptionPeriod();
        if (period == null) {
            return "";
        }
        if (period.equalsIgnoreCase("P1M")) {
            if ("de".equalsIgnoreCase(LocaleHelper.getLanguage2(getActivity().getApplicationContext()))) {
                return "Monatlich";
            } else {
                return "Monthly";
            }
        } else if (period.equalsIgnoreCase("P6M")) {
            if ("de".equalsIgnoreCase(LocaleHelper.getLanguage2(getActivity().getApplicationContext()))) {
                return "6 Monate";
            } else {
                return "6 Months";
            }
        } else {
            if ("de".equalsIgnoreCase(LocaleHelper.getLanguage2(getActivity().getApplicationContext()))) {
                return "Jährlich";
            } else {
                return "Yearly";
            }
        }
    }

    /**
     * Must run after setContentView, since every lookup goes through the inflated layout. The
     * views used without checks must exist in that layout, while the null-checked ones may be
     * absent.
     */
    private void bindViews() {
        greenRect = findViewById(R.id.green_rect);
        slider = findViewById(R.id.slider_view);
        sliderIndicator = findViewById(R.id.slider_view_indicator);
        bestValueLabel = findViewById(R.id.bestValue);
        // Raises the best-value label above overlapping siblings in draw order; it needs the view
        // already bound.
        bestValueLabel.bringToFront(); // after bind
        proFeature2Layout = findViewById(R.id.pro_feature2_layout);

        divider2 = findViewById(R.id.divider2);
        proFeature1 = findViewById(R.id.pro_feature1);
        proFeature2 = findViewById(R.id.pro_feature2);
        proFeature3 = findViewById(R.id.pro_feature3);
        proFeature4 = findViewById(R.id.pro_feature4);
        proFeatureTemp = findViewById(R.id.pro_feature_temp);
        proFeatureTemp2 = findViewById(R.id.pro_feature_temp2);
        tableTitle = findViewById(R.id.table_title);
        communityTitle = findViewById(R.id.community_title);
        codecheckTitle = findViewById(R.id.codecheck_title);
        durationMonthly = findViewById(R.id.duration_monthly);
        durationYearly = findViewById(R.id.duration_yearly);
        priceMonthly = findViewById(R.id.price_monthly);
        priceYearly = findViewById(R.id.price_yearly);
        monthlyPurchase = findViewById(R.id.monthly_purchase);
        yearlyPurchase = findViewById(R.id.yearly_purchase);
        priceDiscountYearly = findViewById(R.id.price_discount_yearly);
        offlineButtonLayout = findViewById(R.id.offline_btn_layout);
        trialPeriodMonthly = findViewById(R.id.trial_period_monthly);
        trialPeriodYearly = findViewById(R.id.trial_period_yearly);
        limitedOffer = findViewById(R.id.codecheck_limited_offer);
        offlineMessage = findViewById(R.id.offline_msg);
        termsOfUse = findViewById(R.id.termsOfUse);
        proCloseButton = findViewById(R.id.codecheck_pro_close_btn);

        // One typeface loaded from a bundled font asset is applied in bold to titles, features and
        // prices.
        Typeface mt = FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets());
        proFeature1.setTypeface(mt, Typeface.BOLD);
        proFeature2.setTypeface(mt, Typeface.BOLD);
        proFeature3.setTypeface(mt, Typeface.BOLD);
        proFeature4.setTypeface(mt, Typeface.BOLD);
        proFeatureTemp.setTypeface(mt, Typeface.BOLD);
        tableTitle.setTypeface(mt, Typeface.BOLD);
        communityTitle.setTypeface(mt, Typeface.BOLD);
        bestValueLabel.setTypeface(mt, Typeface.BOLD);
        codecheckTitle.setTypeface(mt, Typeface.BOLD);
        priceMonthly.setTypeface(mt, Typeface.BOLD);
        priceYearly.setTypeface(mt, Typeface.BOLD);
        priceDiscountYearly.setTypeface(mt, Typeface.BOLD);

        if (proFeatureTemp2 != null) {
            proFeatureTemp2.setTypeface(mt, Typeface.BOLD);
        }
        if (trialPeriodMonthly != null) {
            trialPeriodMonthly.setTypeface(mt, Typeface.BOLD);
        }
        if (trialPeriodYearly != null) {
            trialPeriodYearly.setTypeface(mt, Typeface.BOLD);
        }
        if (offlineMessage != null) {
            offlineMessage.setTypeface(mt, Typeface.BOLD);
        }
        if (limitedOffer != null) {
            limitedOffer.setTypeface(mt, Typeface.BOLD);
        }
        if (termsOfUse != null) {
            termsOfUse.setTypeface(mt, Typeface.BOLD);
        }
    }

    /**
     * Rebuilds the view lists each time, so a second call from the reload button does not append
     * duplicate entries. The null checks on the freshly created lists are always true.
     */
    private void populateProducts() {
        priceViews = new ArrayList<>();
        durationViews = new ArrayList<>();
        discountViews = new ArrayList<>();
        trialViews = new ArrayList<>();
        cardViews = new ArrayList<>();

        if (priceViews != null) {
            priceViews.add(0, priceYearly);
            priceViews.add(1, priceMonthly);
        }

        if (durationViews != null) {
            durationViews.add(0, durationYearly);
            durationViews.add(1, durationMonthly);
        }

        if (cardViews != null) {
            cardViews.add(0, yearlyPurchase);
            cardViews.add(1, monthlyPurchase);
        }

        if (discountViews != null) {
            discountViews.add(0, priceDiscountYearly);
        }
        if (trialViews != null) {
            trialViews.add(0, trialPeriodYearly);
            trialViews.add(1, trialPeriodMonthly);
        }

        products = codecheckApp.getBillingManager().getProducts();

        // Each product index is passed to bindProduct. That method reads the view lists at the
        // same index, and those lists hold entries only at 0 and 1.
        if (products != null && products.size() > 0) {
            for (int i = 0; i < products.size(); i++) {
                bindProduct(i);
            }
        }
}

/**
 * When offline, hides the cards and best-value label and shows the offline layout. The reload
 * button acts only once the network is back; it then populates the products and restores the
 * views. When online, products are populated at once and the best-value label keeps its layout
 * visibility.
 */
private void setupPurchaseViews() {
    if (codecheckApp.isNetworkAvailable() == false) {
        bestValueLabel.setVisibility(View.GONE);
        monthlyPurchase.setVisibility(View.GONE);
        yearlyPurchase.setVisibility(View.GONE);
        offlineButtonLayout.setVisibility(View.VISIBLE);
        reloadButton = findViewById(R.id.pro_subs_reload_btn);
        if (reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (codecheckApp.isNetworkAvailable() == true) {
                        populateProducts();
                        monthlyPurchase.setVisibility(View.VISIBLE);
                        yearlyPurchase.setVisibility(View.VISIBLE);
                        bestValueLabel.setVisibility(View.VISIBLE);
                        offlineButtonLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    } else {
        populateProducts();
        monthlyPurchase.setVisibility(View.VISIBLE);
        yearlyPurchase.setVisibility(View.VISIBLE);
    }
}

    /**
     * Each call looks up the sheet again, attaches a new close listener and expands it. Closing
     * only hides the layout, so the next call must set it visible and expanded again.
     */
    private void showTermsOfUse() {
        //show bottom sheet with terms of use
        bottomSheetTermsLayout = findViewById(R.id.bottom_sheet_term_of_use);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetTermsLayout);
        bottomSheetTermsLayout.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetTitle = bottomSheetTermsLayout.findViewById(R.id.title);
        bottomSheetTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", getAssets()), Typeface.BOLD);
        closeTermsButton = bottomSheetTermsLayout.findViewById(R.id.close_btn_ToU);
        closeTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetTermsLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the price, trial, duration and, for index 0, per-month views at the given index, and
     * wires that card to buy its product. The empty-list branch writes "unavailable" into both
     * price views.
     */
    private void bindProduct(int position) {
        if (products == null || products.size() == 0) {
            priceYearly.setText(getResources().getString(R.string.unavailable));
            priceMonthly.setText(getResources().getString(R.string.unavailable));
            return;
        }
        String text = periodLabel(products.get(position));
        if (text != null) {
            Double monthlyPrice;
            monthlyPrice = computeMonthlyPrice(products.get(position));

            // The index-1 price gets a gradient text shader. Its horizontal span is the measured
            // width of a fixed sample string rather than of the price, and it runs diagonally down
            // to the text size. CLAMP keeps the end colours beyond that span.
            if(position == 1){
                // create Text shader for advantage price
                TextView priceText = priceViews.get(position);

                float width = priceText.getPaint().measureText("Tianjin, China");
                Shader textShader = new LinearGradient(0, 0, width, priceText.getTextSize(),
                        new int[]{Color.parseColor("#FF6666"), Color.parseColor("#A1BFFA")}, //ff6666, a1bffa
                        null, Shader.TileMode.CLAMP);

                priceText.getPaint().setShader(textShader);
                priceText.setTextColor(0xFF666600);

                priceText.setText(String.format("%s", products.get(position).getFormattedPrice()));
            }else {
                priceViews.get(position).setText(String.format("%s", products.get(position).getFormattedPrice()));
            }

            // Trial text is set only when the product has a free trial; otherwise the view keeps
            // its layout text.
            if (products.get(position).hasFreeTrial()) {
                trialViews.get(position).setText(formatTrialLabel(products.get(position).getFreeTrialPeriod()));
            }
            durationViews.get(position).setText(text);
            if (position == 0) {
                // Example: product 0 with period P1Y and price 23.99 shows "/ 2.00 " plus the
                // month string. String.format uses the default locale, so the decimal separator
                // may be a comma.
                discountViews.get(position).setText("/ " + String.format("%.2f", monthlyPrice) + " " + getString(R.string.month));
            }
        }

        cardViews.get(position).setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {
                // products is read again at click time, so after a reload replaces the list, the
                // tap buys whatever product is now at this index.
                startPurchase(position, products.get(position));
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message = "onActivityResult(" + requestCode + "," + resultCode + "," + data;
        // The billing manager gets first chance at the result, and unhandled results go to the
        // superclass. A handled but unsuccessful purchase returns early and leaves the screen
        // open.
        if (!codecheckApp.getBillingManager().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (!codecheckApp.getBillingManager().isPurchaseSuccessful()) {
                return;
            }
            // After a successful purchase, sends "change_server" and then "ad_provider_changed" to
            // in-process receivers through the local broadcast manager, then closes the screen.
            Intent restartServiceIntent = new Intent("change_server");
            LocalBroadcastManager.getInstance(this).sendBroadcast(restartServiceIntent);

            Intent restartSdkIntent = new Intent("ad_provider_changed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(restartSdkIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: bindViews needs the content view, and the slider, listeners and height
        // code all use fields bound there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_popup_new1);
        bindViews();

        initialPosition = getInitialPosition();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        slider.setLayoutManager(layoutManager);

        sliderAdapter = new PriceSliderAdapter(getActivity(), initialPosition);
        // The snap helper makes the horizontal list settle on one item per fling, which
        // findSnapView later reads in the scroll listener.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(slider);
        slider.setAdapter(sliderAdapter);

        slider.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // On each scroll state change, maps the snapped item's position 0, 1 or 2 to the
                // matching indicator drawable. Any other position leaves the indicator unchanged.
                View mSnapView = snapHelper.findSnapView(slider.getLayoutManager());
                final int currentPosition = slider.getLayoutManager().getPosition(mSnapView);
                switch (currentPosition) {
                    case 0:
                        sliderIndicator.setImageResource(R.drawable.one);
                        break;
                    case 1:
                        sliderIndicator.setImageResource(R.drawable.two);
                        break;
                    case 2:
                        sliderIndicator.setImageResource(R.drawable.three);
                        break;
                }
                Log.e("indicator", String.valueOf(currentPosition));

            }
        });

        setupPurchaseViews();

        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTermsOfUse();
            }
        });

        proCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Any of the three reduced variants hides the second feature row and its divider, and
        // sizes the background from the remote feature count with 3 passed to the getter.
        // Otherwise 4 is passed. Example: a returned count of 5 sets the height to 302 dp.
        if(codecheckApp.isShortFeatureListVariant() || codecheckApp.isReducedFeatureListVariant() || codecheckApp.isMinimalFeatureListVariant()){
                adjustGreenRectHeight(AnalyticsTracker.getInstance().getRemoteConfig().getProFeatureCount(3));

                proFeature2Layout.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);

        }else {
            int listSize = AnalyticsTracker.getInstance().getRemoteConfig().getProFeatureCount(4);
            adjustGreenRectHeight(listSize);
        }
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

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, logging the view through the application
        // object and separately through the analytics tracker with the login method.
        if (codecheckApp != null) {
            codecheckApp.logEvent("ad_free_promo_view");
        }
        if (AnalyticsTracker.getInstance() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("login_method", codecheckApp.getLoginMethod());
            AnalyticsTracker.getInstance().logEvent("ad_free_promo_view", params);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
