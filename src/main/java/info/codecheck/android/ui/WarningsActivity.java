/*
 * Shows the allergy or warning entries of one product and lets the user report a wrong assessment.
 * onCreate sets up the custom action bar, looks up the views, and styles the underlined feedback
 * link. onStart then reads the Product from the "product" extra, chooses which allergy array to
 * show, rebuilds the rows, and logs a view event tagged with the product's status. Tapping a row
 * opens WarningDetailActivity. The feedback link opens a dialog whose choices log a report event
 * and then launch FeedbackActivity or open the product edit URL.
 */
package info.codecheck.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.FontManager;
import app.ui.RatingUtils;
import app.ui.TextItemAdapter;

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.Allergy;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.Rating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import info.codecheck.android.model.SessionManager;

public class WarningsActivity extends BaseActivity {

    /**
     * Assigned in onStart and also read by the static dialog helpers through the activity
     * reference, so those helpers depend on onStart having run.
     */
    Product product;
    private int allergyItemLayout;

    /**
     * A plain ViewGroup that inflated rows are added to directly, with no adapter involved.
     */
    private ViewGroup recyclerView;
    private ViewGroup warningContainer;
    private TextView assessmentWrongView;
    /**
     * True when allergyDetailList has at least one entry. It selects the data source and the icon
     * mode, and it is passed on as the "personalized" extra.
     */
    Boolean hasAllergies = false;
    /**
     * Read from the launching intent in setupActionBar; it decides which title is shown.
     */
    private boolean fromPersonalization = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_allergy_intermediate);
        setSupportActionBar((Toolbar) findViewById(R.id.prod_warning_toolbar));
        setupActionBar();

        recyclerView = findViewById(R.id.recycler_view);
        warningContainer = findViewById(R.id.warning_container);

        allergyItemLayout = R.layout.allergy_list_item;

        assessmentWrongView = findViewById(R.id.assessment_wrong);
        // Style value 1 is Typeface.BOLD, applied on top of the Poppins regular font.
        assessmentWrongView.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), 1);
        // OR-ing in the underline flag keeps any paint flags that are already set.
        assessmentWrongView.setPaintFlags(assessmentWrongView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        assessmentWrongView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) { openFeedbackDialog(WarningsActivity.this, view); }
        });

        setupCommonElements();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        toggleFullscreenWebView(true);
        super.onStart();

        // The intent must carry a Product under "product". A missing extra makes the next line
        // fail because product would be null.
        this.product = (Product) getIntent().getSerializableExtra("product");

        // An empty array counts the same as null, so a product with zero detail entries uses the
        // allergen list instead.
        hasAllergies = this.product.allergyDetailList != null && this.product.allergyDetailList.length > 0;

        populateAllergyList(product);

        // Joins ean and id with an underscore, so ean 40 and id 7 give "40_7".
        String product_ean_id = String.valueOf(this.product.ean) + "_" + String.valueOf(this.product.id);
        // isBadProduct takes precedence over status, so an outdated product with status 1 is still
        // logged as "outdated"; status 1 alone gives "ausgelistet", and anything else gives
        // "current".
        if (product.isBadProduct) {
            codecheckApp.logConnectionEventWithFourParams("prod_life_nutri_view", "product_ean_id", product_ean_id, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "outdated");
        } else if (product.status == 1) {
            codecheckApp.logConnectionEventWithFourParams("prod_life_nutri_view", "product_ean_id", product_ean_id, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "ausgelistet");
        } else {
            codecheckApp.logConnectionEventWithFourParams("prod_life_nutri_view", "product_ean_id", product_ean_id, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "current");
        }
        displayReviewIfNeeded();
    }

    void populateAllergyList(final Product product) {
        // Clears earlier rows because onStart runs again each time the activity returns to the
        // foreground, and without this the rows would be added twice.
        recyclerView.removeAllViews();
        // With no detail entries, the generic allergen list is used. If that list is null as well,
        // no rows are added but the container visibility is still updated.
        Allergy[] allergyIngredients = hasAllergies ? product.allergyDetailList : product.allergyDetailAllergensList;
        if (allergyIngredients != null) {
            for (int i=0; i<allergyIngredients.length; i++) {
                addAllergyView(i, allergyIngredients[i]);
            }
        }

        // The generic warning block is hidden as soon as any kind of personalization exists.
        warningContainer.setVisibility(hasPersonalization() ? View.GONE : View.VISIBLE);
    }

    private void addAllergyView(final int position, final Allergy allergy) {
        View view = getLayoutInflater().inflate(allergyItemLayout, recyclerView, false);
        ImageView icon;
        TextView titleView;
        TextView subTextView;

        icon = view.findViewById(R.id.icon);
        titleView = view.findViewById(R.id.text_title);
        subTextView = view.findViewById(R.id.sub_text_view);
        // With hasAllergies the allergy's score selects the icon; otherwise
        // R.drawable.ingr_rating_grey is passed to the same lookup.
        icon.setImageResource(RatingUtils.getWarningIcon(hasAllergies ? allergy.score : R.drawable.ingr_rating_grey));
        titleView.setText(allergy.ratingText2);
        // A null explanation shows as empty text, so no leftover text can remain in the view.
        subTextView.setText(allergy.ratingExplanation != null ? allergy.ratingExplanation : "");

        view.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) {

                // The detail screen is started before the analytics parameters are assembled.
                openWarningDetail(position, allergy);
                String product_ean_id = String.valueOf(product.ean) + "_" + String.valueOf(product.id);
                if (product.isBadProduct) {
                    // Under "product_ean" this event stores the combined ean_id string such as
                    // "40_7", whereas sendRatingReport stores only the ean.
                    HashMap params = getCodecheckApp().getConnectionParams();
                    params.put("product_ean",product_ean_id);
                    params.put("category_id",String.valueOf(product.categoryId));
                    params.put("category_name",String.valueOf(product.categoryName));
                    params.put("product_status","outdated");
                    getCodecheckApp().logEventWithMapAndConnection("prod_life_nutri_detail", params);
                } else if (product.status == 1) {
                    HashMap params = getCodecheckApp().getConnectionParams();
                    params.put("product_ean",product_ean_id);
                    params.put("category_id",String.valueOf(product.categoryId));
                    params.put("category_name",String.valueOf(product.categoryName));
                    params.put("product_status","ausgelistet");
                    getCodecheckApp().logEventWithMapAndConnection("prod_life_nutri_detail", params);
                } else { //current product, no event is sent
                    HashMap params = getCodecheckApp().getConnectionParams();
                    params.put("product_ean",product_ean_id);
                    params.put("category_id",String.valueOf(product.categoryId));
                    params.put("category_name",String.valueOf(product.categoryName));
                    params.put("product_status","current");
                }
            }
        });

        recyclerView.addView(view);
    }

    private boolean hasPersonalization() {
        // Returns true if any one of the four session checks passes.
        return codecheckApp.getSession().hasPersonalizedProfile()
                || codecheckApp.getSession().hasSpecifiedProfile()
                || codecheckApp.getSession().hasNutrientTarget()
                || codecheckApp.getSession().needsPersonalizedDiets();
    }

    /**
     * Static, so the activity is passed in explicitly. The list order sets the meaning of the
     * click index: gluten, lactose, vegan and veggie take positions 0 to 3, and position 4 exists
     * only when the edit entry is added.
     */
    static void openFeedbackDialog(final WarningsActivity ctx, android.view.View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogCustomAllergy);

        LayoutInflater inflater = ctx.getLayoutInflater();
        android.view.View titleView = inflater.inflate(R.layout.allergy_feedback_title, null);
        builder.setCustomTitle(titleView);

        TextView textView = titleView.findViewById(R.id.title_text);
        textView.setText(ctx.getResources().getString(R.string.title_warnings_feedback));
        List<String> items = new ArrayList<String>();
        items.add(ctx.getResources().getString(R.string.text_warnings_feedback_gluten));
        items.add(ctx.getResources().getString(R.string.text_warnings_feedback_laktose));
        items.add(ctx.getResources().getString(R.string.text_warnings_feedback_vegan));
        items.add(ctx.getResources().getString(R.string.text_warnings_feedback_veggie));
        // The edit entry appears only for products outside region 2 that are marked editable.
        if (ctx.product.region != 2 && ctx.product.productEditable) {
            items.add(ctx.getResources().getString(R.string.text_warnings_feedback_edit));
        }

        TextItemAdapter arrayAdapter = new TextItemAdapter(ctx, R.layout.allergy_feedback_item, items);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                // which is the tapped position in items, so case 4 can only happen when the edit
                // entry was added.
                switch (which) {
                    case 0:
                        // Each allergy case logs the localized title as the issue type and then
                        // opens FeedbackActivity prefilled with that same title.
                        sendRatingReport(ctx, ctx.getResources().getString(R.string.title_gluten));
                        intent = createFeedbackIntent(ctx, ctx.getResources().getString(R.string.title_gluten));
                        ctx.startActivity(intent);
                        break;
                    case 1:
                        sendRatingReport(ctx, ctx.getResources().getString(R.string.title_laktose));
                        intent = createFeedbackIntent(ctx, ctx.getResources().getString(R.string.title_laktose));
                        ctx.startActivity(intent);
                        break;
                    case 2:
                        sendRatingReport(ctx, ctx.getResources().getString(R.string.title_vegan));
                        intent = createFeedbackIntent(ctx, ctx.getResources().getString(R.string.title_vegan));
                        ctx.startActivity(intent);
                        break;
                    case 3:
                        sendRatingReport(ctx, ctx.getResources().getString(R.string.title_veggie));
                        intent = createFeedbackIntent(ctx, ctx.getResources().getString(R.string.title_veggie));
                        ctx.startActivity(intent);
                        break;
                    case 4:
                        String eanStr = Long.toString(ctx.product.ean);
                        // Here the issue type is a fixed prefix plus the ean, for example
                        // "product_update_regular 40" or "product_update_outdated 40" for ean 40.
                        if (ctx.product.isBadProduct) {
                            sendRatingReport(ctx, "product_update_outdated " + eanStr);
                        } else {
                            sendRatingReport(ctx, "product_update_regular " + eanStr);
                        }
                        // Stores ctx.product.id in codecheckApp.lastCheckTime before the edit page
                        // is opened.
                        ctx.codecheckApp.lastCheckTime = ctx.product.id;
                        // ACTION_VIEW with the session's edit URL for this product id hands the
                        // page to whichever app handles that URL.
                        intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(ctx.codecheckApp.getSession().getProductEditUrl(ctx.product.id)));
                        ctx.startActivity(intent);
                        break;
                }
            }
        });

        // The handler is empty; the dialog closes through the default dismissal of its negative
        // button.
        builder.setNegativeButton( R.string.title_cancel_btn, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Adds product fields only when a product is set. The issue type is always added under the key
     * isse_type, and the event is logged as prod_perso_rating_report.
     */
    private static void sendRatingReport(final WarningsActivity activity, String issueType) {
        HashMap connectionParams = activity.getCodecheckApp().getConnectionParams();
        if (activity.product != null) {
            connectionParams.put("product_ean", String.valueOf(activity.product.ean));
            connectionParams.put("product_id", String.valueOf(activity.product.id));
            connectionParams.put("category_main", String.valueOf(activity.product.rootCatName));
            connectionParams.put("category_name", String.valueOf(activity.product.categoryName));
            connectionParams.put("category_id", String.valueOf(activity.product.categoryId));
        }
        connectionParams.put("isse_type", issueType);
        activity.getCodecheckApp().logEventWithMapAndConnection("prod_perso_rating_report", connectionParams);
    }

    public void openWarningDetail(int position, Rating rating) {
        Intent intent = new Intent(this, WarningDetailActivity.class);
        // The allergy goes to the detail screen under "allergy", and "personalized" tells that
        // screen which mode the list was in.
        intent.putExtra("allergy", rating);
        intent.putExtra("personalized", hasAllergies);
        startActivity(intent);
    }

    /**
     * An ean of 0 counts as unknown: ean 40 gives "(40)", while 0 leaves the placeholder empty.
     * The feedback format receives the error, the product name and that ean text, in that order.
     */
    private static Intent createFeedbackIntent(final WarningsActivity activity, String error) {

        String ean = "";
        if (activity.product.ean != 0) {
            ean = "("+activity.product.ean+")";
        }
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, String.format(
                activity.getResources().getString(R.string.text_feedback),
                error, activity.product.name, ean));

        return intent;
    }

    /**
     * Runs from onCreate before product is loaded, so it depends only on the intent extras and the
     * session.
     */
    private void setupActionBar() {
        android.view.View customActionBarLayout = getLayoutInflater().inflate(R.layout.prod_warning_custom_action_bar, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(customActionBarLayout);
            // setDisplayOptions replaces every display option, keeping only the custom view;
            // navigating back therefore relies on the back button in the custom layout.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            LinearLayout backButton = customActionBarLayout.findViewById(R.id.action_bar_back_btn);
            backButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    onBackPressed();
                }
            });
        }
        // When there are no extras, fromPersonalization keeps its default of false.
        if (getIntent()!=null && getIntent().getExtras()!=null) {
            fromPersonalization = getIntent().getExtras().getBoolean("fromPersonalization");
        }

        TextView personalRatingTitleView = findViewById(R.id.personal_rating_title);
        TextView productNameTextView = findViewById(R.id.prod);

        // The personalized title needs both the fromPersonalization extra and a non-null session
        // user who is personalized; a missing session or user falls back to the plain title.
        if (fromPersonalization && SessionManager.getInstance().getSession() != null && SessionManager.getInstance().getSession().getUser() != null && SessionManager.getInstance().getSession().getUser().isPersonalized()) {//user with personalization - show personalized title
            personalRatingTitleView.setText(getResources().getString(R.string.title_allergies_info_personalized));
        } else {//else just show simple allergies title
            personalRatingTitleView.setText(getResources().getString(R.string.title_allergies_info));
        }

        setTitlesFontsInActionBar(productNameTextView, personalRatingTitleView);
    }

    @Override
    public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
        return CCFirebaseAnalitycs.CodecheckAppScreen.allergyList;
    }
}
