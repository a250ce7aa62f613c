/*
 * Shows the details of one rated ingredient in a vertical list of views, with the product it was
 * opened from as optional context. onCreate reads both objects from intent extras and fills the
 * header. It then calls addAllDetails, which first adds a section specific to the ingredient type
 * and then adds the functions, problematic and data source sections. Every divider added along the
 * way goes through addDivider, which counts dividers and records where the ad banner goes, so
 * addAdBanner must run after the list is built. onStart and parts of the build path also log a
 * detail-view analytics event when a product is present.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Detail;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.RatedIngredient;
import info.codecheck.android.ui.util.BannerAd;
import app.ui.FontManager;
import info.codecheck.android.ui.util.IngredientListUtils;
import info.codecheck.android.util.URLSpanNoUnderline;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Screen state is built once in onCreate; every add method appends views to detailsList in call
 * order, so the order of calls decides the on-screen order.
 */
public class IngredientDetailActivity extends BaseActivity {
    /**
     * Number of dividers added so far; reset in onCreate and incremented only by addDivider.
     */
    private int dividerCount;
    /**
     * Child index in detailsList where the banner is inserted; -1 means no position has been
     * recorded yet, and in that case addAdBanner adds nothing.
     */
    private int adInsertIndex;

    private Resources resources;
    /**
     * Read from the "ingredient" extra; only bindHeader checks it for null, and all later methods
     * dereference it directly.
     */
    private RatedIngredient ratedIngredient;
    /**
     * May be null; getProductKey then returns null and every tracking call that needs the product
     * key is skipped.
     */
    private Product product;
    private ViewGroup detailsList;
    /**
     * Layout resource ids chosen in onCreate: normal rows, fish rows and data source rows.
     */
    private int commonItemLayout;
    private int fishItemLayout;
    private int sourceItemLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resources are fetched and both counters are reset before any view is built, because
        // addDivider and the dimension conversions rely on them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ingredient_detail);
        resources = getResources();
        dividerCount = 0;
        adInsertIndex = -1;

        setTitle(resources.getString(R.string.title_ingredients_list));


        Intent intent  = getIntent();
        ratedIngredient = (RatedIngredient)intent.getSerializableExtra("ingredient");
        product = (Product) intent.getSerializableExtra("product");

        detailsList = (ViewGroup)findViewById(R.id.ingredient_details_list);

        commonItemLayout = R.layout.common_detail_item;
        fishItemLayout = R.layout.fish_detail_item;
        sourceItemLayout = R.layout.source_detail_item;

        setupCommonElements();
        bindHeader(ratedIngredient);
        // Must come before addAdBanner, since adInsertIndex is only set while dividers are being
        // added here.
        addAllDetails();
        setCanShowInterstitial(true);
        addAdBanner();
    }

    /**
     * Returns early when fewer than four dividers were added or no banner could be created.
     * Otherwise it wraps the banner in the ad block layout and inserts it into the list at the
     * recorded index.
     */
    private void addAdBanner() {
        if(adInsertIndex < 0) return;

        final BannerAd banner = createBanner(GoogleAdController.AdSlot.IngredientDetail);

        if(banner == null) return;

        LayoutInflater inflater = getLayoutInflater();
        // attachToRoot is false so the wrapper is not appended at the end, and it can be inserted
        // at adInsertIndex instead.
        final ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.ad_block_banner, detailsList, false);
        final ViewGroup container = (ViewGroup) wrapper.findViewById(R.id.view_ad_container);
        wrapper.findViewById(R.id.ad_top_banner).setVisibility(View.VISIBLE);
        wrapper.findViewById(R.id.ad_bottom_line).setVisibility(View.VISIBLE);
        // Logs the opt-out tap. It then opens the ad-free settings when a subscription already
        // exists, and the ad-free intro screen otherwise.
        wrapper.findViewById(R.id.ad_switch_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.app.trackEvent("switch_off_ads", "app_screen", "ingredient");
                if (getCodecheckApp().hasAdFreeSubscription()) {
                    Intent intent = new Intent(getActivity(), AdFreeSettingsActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), AdFreeIntroActivity.class);
                    startActivity(intent);
                }
            }
        });
        container.addView(banner);
        // Inserting shifts later children down by one. Example: with adInsertIndex 9, the banner
        // becomes child 9 and the former child 9 moves to 10, so the banner sits right after the
        // fourth divider.
        detailsList.addView(wrapper, adInsertIndex);

        // onAdLoaded does nothing. When this screen's slot is removed, only the top banner, bottom
        // line and switch-off views are hidden, while the wrapper and container stay in the list.
        app.getAdController().loadBanners(this, null, new CodecheckApplication.AdEventListener() {
            @Override
            public void onAdLoaded(String adSlot, View container) {

            }

            @Override
            public void onAdSlotRemoved(String adSlot) {
                // The slot name is resolved back to an enum value; names that cannot be resolved
                // are ignored.
                GoogleAdController.AdSlot s = app.getAdController().findSlot(adSlot);
                if(s == null) return;
                if(s == GoogleAdController.AdSlot.IngredientDetail) {
                    wrapper.findViewById(R.id.ad_top_banner).setVisibility(View.GONE);
                    wrapper.findViewById(R.id.ad_bottom_line).setVisibility(View.GONE);
                    wrapper.findViewById(R.id.ad_switch_off).setVisibility(View.GONE);
                }
            }
        }, GoogleAdController.AdSlot.IngredientDetail);
    }


    @Override
    protected void onStart() {
        toggleFullscreenWebView(true);
        super.onStart();

        final String ingredienType;
        switch (ratedIngredient.type) {
            case "ci":
                ingredienType = "cosmetic";
                break;
            case "en":
                ingredienType = "food";
                break;
            default:
                ingredienType = ratedIngredient.type;
                break;
        }

        if (product != null) {
            String productEanIdKey = getProductKey(product);
            if (productEanIdKey != null ) {
                app.trackEventWithParams("prod_ing_detail_view",
                        "product_ean_id",
                        productEanIdKey,
                        "category_id",
                        String.valueOf(product.categoryId),
                        "category_name",
                        product.categoryName,
                        "ingredients_id",
                        ratedIngredient.id,
                        "ingredients_name",
                        ratedIngredient.name,
                        "rating_type",
                        ingredienType
                );
            }
        }
    }

    private void addDivider() {
        // Converts 24dp to pixels for the current density; at density 2.0 this gives 48 px. The
        // value is used as both the top and the bottom margin.
        int marginInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
        View divider = getLayoutInflater().inflate(R.layout.divider, detailsList, false);

        // The cast relies on detailsList being a LinearLayout, because inflating with it as root
        // makes it generate the divider's layout params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
        layoutParams.setMargins(0, marginInPixels, 0, marginInPixels);
        divider.setLayoutParams(layoutParams);

        detailsList.addView(divider);

        dividerCount++;

        // The ad banner goes in after the fourth divider
        if(dividerCount >= 4 && adInsertIndex < 0){
            // The child count taken right after the divider is appended is the index just past it.
            // The adInsertIndex < 0 test keeps the first value, so the fifth and later dividers do
            // not move the banner.
            adInsertIndex = detailsList.getChildCount();
        }
    }

    private void addTitleResource(int titleRes) {
        // Section title at 22sp with the fallback font, full padding and no capitals.
        addTitle(getResources().getText(titleRes), 22, null, true, false, false);
    }

    /**
     * When defaultPadding is set, the title gets 24dp on the left and right plus 35 raw pixels
     * below; otherwise it gets only the 24dp left inset. A null font falls back to the bundled
     * condensed typeface asset.
     */
    private void addTitle(CharSequence title, int size, String font, boolean defaultPadding, boolean allCaps, boolean isDetailTitle) {
        int defaultPaddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
        TextView text = new TextView(this);
        text.setText(title);
        //The size is expected in Scaled Pixel
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        if(font != null)
            text.setTypeface(FontManager.getInstance().getTypeface(font, getAssets()),Typeface.NORMAL);
        else
            text.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-Cd.otf",getAssets()),Typeface.NORMAL);

        if(defaultPadding)
            text.setPadding(defaultPaddingValue, 0, defaultPaddingValue, 35);
        else
            text.setPadding(defaultPaddingValue, 0, 0, 0);
        text.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
        text.setAllCaps(allCaps);
        detailsList.addView(text);
    }

    private void addTextResource(int textRes, int size, String font, boolean defaultPadding, boolean allCaps) {
        // Always passes checkForRating as false, so resource texts are never recolored by rating
        // prefix.
        addText(getResources().getText(textRes), size, font, defaultPadding, allCaps, false);
    }

    private void addHeading(CharSequence heading) {
        // Same styling as addTitleResource, but for text known only at runtime, such as mapped
        // detail titles or palm oil headings.
        addTitle(heading, 22, null, true, false, false);
    }

    /**
     * Builds a styled TextView and appends it to the list. With checkForRating set, the lowercased
     * text is tested against three fixed prefixes, and each prefix maps to a fixed score that is
     * passed to getScoreColor; text with no matching prefix keeps the primary text color.
     */
    private void addText(CharSequence text, int size, String font, boolean defaultPadding, boolean allCaps, boolean checkForRating) {
        int defaultPaddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.primary_text));

        //The size is expected in Scaled Pixel
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        if(font != null)
            textView.setTypeface(FontManager.getInstance().getTypeface(font, getAssets()),Typeface.NORMAL);
        else
            textView.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-Cd.otf",getAssets()),Typeface.NORMAL);

        if(checkForRating) {
            String textstring = text.toString();
            if (textstring.toLowerCase().startsWith("immer vertretbar"))
                textView.setTextColor(IngredientListUtils.getScoreColor(100, this));
            else if (textstring.toLowerCase().startsWith("noch vertretbar"))
                textView.setTextColor(IngredientListUtils.getScoreColor(500, this));
            else if (textstring.toLowerCase().startsWith("nicht vertretbar"))
                textView.setTextColor(IngredientListUtils.getScoreColor(600, this));
        }

        // With padding on, the text gets a 24dp inset on the left, right and bottom; without it,
        // only the left inset is applied, so the text lines up with titles.
        if(defaultPadding)
            textView.setPadding(defaultPaddingValue, 0, defaultPaddingValue, defaultPaddingValue);
        else {
            textView.setPadding(defaultPaddingValue, 0, 0, 0);
        }
        textView.setAllCaps(allCaps);
        detailsList.addView(textView);
    }

    /**
     * Collects the texts of all details whose lowercased title starts with searchParam, so
     * searchParam must itself be lowercase to match. It returns {title of the last match, joined
     * texts}, or null when nothing was collected. A "\n\n" separator follows each matched text
     * except one at the final array index.
     */
    private String[] findDetailsStartingWith(String searchParam, Detail[] allDetails) {
        String[] result = null;
        StringBuffer buffer = new StringBuffer();
        String keyName = "";
        for(int i=0; i<allDetails.length; i++) {
            if(allDetails[i] != null && allDetails[i].title.toLowerCase().startsWith(searchParam)) {
                keyName = allDetails[i].title;
                buffer.append(allDetails[i].text);
                if(i != (allDetails.length - 1))
                    buffer.append("\n\n");
            }
        }

        // When the last matching title is blank, the search phrase is used as the key so the
        // caller still has a heading.
        if(!buffer.toString().isEmpty()){
            if(keyName.trim().isEmpty())
            {
                keyName = searchParam;
            }
            result = new String[]{keyName, buffer.toString()};
        }
        return result;
    }

    /**
     * Builds a title-to-text map and skips null details and null titles. With duplicate titles,
     * the later entry overwrites the earlier one. A null text is stored as a null value, so
     * containsKey returns true while get returns null.
     */
    private HashMap<String, String> toDetailMap(Detail [] details) {
        HashMap<String ,String > detailHashMap = new HashMap<String, String>();
        for(int i=0; i<details.length;i++) {
            Detail detail = details[i];
            if(detail != null && detail.title != null) {
                detailHashMap.put(detail.title, detail.text);

            }
        }
        return detailHashMap;
    }

    /**
     * Despite the name, this only inflates and returns the image row without attaching it; callers
     * must add it themselves. The key is turned into a full URL by the app's image service.
     */
    private View addFishImage(String fishImageUrlKey) {
        View vg;
        vg = getLayoutInflater().inflate(R.layout.fish_image_detail_item, detailsList, false);
        SimpleDraweeView detailsImage = (SimpleDraweeView)vg.findViewById(R.id.detail_image);
        detailsImage.setImageURI(Uri.parse(app.getImageService().getImageUrl(fishImageUrlKey)));
        return vg;
    }

    private View addDetailItem(String titleVar, String textVar, String linkVar, int layout, boolean expectDetail) {
        // Row with a visible title view (the non-compact mode of createDetailView).
        return createDetailView(titleVar, textVar, linkVar, layout, expectDetail, false);
    }

    /**
     * Inflates one row without attaching it and fills it in one of two modes. In the compact mode
     * (isLiqi) the title view is hidden. If both a title and a link are given, the text view shows
     * a clickable link built from the text_with_html format, with the link as the first argument
     * and the title as the second. Otherwise the text view shows plain text, or is hidden when
     * there is none.
     */
    private View createDetailView(String titleVar, String textVar, String linkVar, int layout, boolean expectDetail, boolean isLiqi) {
        View vg;
        vg = getLayoutInflater().inflate(layout, detailsList, false);
        TextView title = (TextView) vg.findViewById(R.id.detail_title);
        TextView text = (TextView) vg.findViewById(R.id.detail_text);

        if(isLiqi) {
            title.setVisibility(View.GONE);

            if (titleVar != null && linkVar != null) {
                Spanned spannedText = Html.fromHtml(String.format(getResources().getString(R.string.text_with_html), linkVar, titleVar));
                // Underlines can only be stripped in place when Html.fromHtml returned a mutable
                // builder; otherwise the spans are left as they are.
                if (spannedText instanceof SpannableStringBuilder) {
                    SpannableStringBuilder ssb = (SpannableStringBuilder) spannedText;
                    URLSpanNoUnderline.removeUnderlines(ssb);
                }
                text.setText(spannedText);
                // LinkMovementMethod is needed for the anchor in the spanned text to react to
                // taps.
                text.setMovementMethod(LinkMovementMethod.getInstance());
                text.setLinkTextColor(getResources().getColor(R.color.master_blue_color));
                text.setBackgroundResource(R.drawable.selectable_compat);
                int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
                text.setPadding(0, paddingValue, 0, paddingValue);
            } else if (textVar != null) {
                text.setText(textVar);
            }
            else
                text.setVisibility(View.GONE);
        }
        else{
            // In the titled mode a link turns the title into the clickable anchor. A null title
            // hides the title view only when expectDetail is set, so rows built with expectDetail
            // false keep an empty title view.
            if (titleVar != null) {
                if (linkVar != null) {
                    title.setText(Html.fromHtml(String.format(getResources().getString(R.string.text_with_html), linkVar, titleVar)));
                    title.setMovementMethod(LinkMovementMethod.getInstance());
                    title.setLinkTextColor(getResources().getColor(R.color.master_blue_color));
                    title.setBackgroundResource(R.drawable.selectable_compat);
                    int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
                    title.setPadding(0, paddingValue, 0, paddingValue);
                } else
                    title.setText(titleVar);
            } else if (expectDetail)
                title.setVisibility(View.GONE);

            if (textVar != null) {
                text.setText(textVar);
                text.setLinkTextColor(getResources().getColor(R.color.master_blue_color));
                // Web URLs inside the plain detail text become tappable spans in the blue link
                // color.
                Linkify.addLinks(text, Linkify.WEB_URLS);
            } else
                text.setVisibility(View.GONE);
        }


        // Applied after both branches, so every row uses the primary text color. The link color
        // was set separately and is not affected.
        title.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
        text.setTextColor(ContextCompat.getColor(this, R.color.primary_text));

        return vg;
    }

    /**
     * Returns null when detailName is missing from the map. If a detailName+titleSuffix entry also
     * exists, the row is compact, and since no link is passed only the text is shown; the caller
     * adds the heading separately. Without that entry, the title is the empty string, which is
     * non-null and so leaves an empty title view visible. Example: "damage" and "damageTitle" both
     * present gives a text-only row for "damage".
     */
    private View createTitledDetailView(String detailName, String titleSuffix, HashMap<String, String> detailList ) {
        if (detailList.containsKey(detailName)) {
            if(detailList.containsKey(detailName+titleSuffix)){
                return createDetailView(detailList.get(detailName+titleSuffix), detailList.get(detailName), null, commonItemLayout, true, true);
            }else
                return addDetailItem("", detailList.get(detailName), null, commonItemLayout, true);
        }
        return null;
    }

    /**
     * Needs both the link entry (such as "usageLink") and its title entry ("usageLinkTitle"). The
     * title value becomes the anchor text and the link value the target; if either entry is
     * missing, it returns null.
     */
    private View createLinkDetailView(String detailName, String titleSuffix, HashMap<String, String> detailList, int layout ) {
        if (detailList.containsKey(detailName)
                && detailList.containsKey(detailName+titleSuffix)) {
            return createDetailView(detailList.get(detailName+titleSuffix), null, detailList.get(detailName), layout, true, true);
        }
        return null;
    }

    private void addDetails(HashSet<String> skipList, Map<String, String> mapping, Detail[] details, int layout, boolean expectDetail) {
        // Always uses titled categories, meaning a divider and a heading before each entry.
        addDetailList(skipList, mapping, details, layout, true, expectDetail);
    }

    /**
     * Detail entries with the title "image" and a text become image rows. These rows bypass the
     * skip list and the renaming and never get a divider. The skip list is checked against the raw
     * title before it is renamed through mapping.
     */
    private void addDetailList(HashSet<String> skipList, Map<String, String> mapping, Detail[] details, int layout, boolean useTitledCategories, boolean expectDetail) {
        for(int i=0; i<details.length; i++) {
            Detail detail = details[i];
            if(detail != null) {
                String title = detail.title;
                String text = detail.text;
                String link = detail.link;
                if ("image".equals(title) && text != null) {
                    View fishImageItem = addFishImage(text);
                    detailsList.addView(fishImageItem);
                } else if (skipList == null || !skipList.contains(detail.title)) {
                    if(mapping != null && mapping.containsKey(detail.title)){
                        title = mapping.get(title);
                    }

                    // A case-insensitive "BESCHREIBUNG" title from source "4" gets a source suffix
                    // appended to the displayed heading.
                    if("BESCHREIBUNG".equalsIgnoreCase(title)
                            && "4".equals(detail.sourceNumber))
                        title += " (Udo Pollmer)";

                    if(useTitledCategories) {
                        //Add separator
                        if(i>0)
                            addDivider();
                        //Add the category title
                        if(link == null) {
                            // A heading is added only for rows without a link, because a linked
                            // row already shows its title as the anchor text.
                            addHeading(title);
                        }
                        //create the content
                        detailsList.addView(createDetailView(title, text, link, layout, expectDetail, true));
                    }
                    else
                        detailsList.addView(addDetailItem(title, text, link, layout, expectDetail));
                }
            }
        }
    }

    /**
     * Scans ratedIngredient's details rather than a parameter, and returns the text of the first
     * detail whose title matches exactly, or null if none does.
     */
    private String findDetailText(String title){
        String text = null;
        for (Detail detail: ratedIngredient.details){
            if(detail.title.equals(title)){
                text = detail.text;
                break;
            }
        }
        return text;
    }

    private String getProductKey(Product product){
        // Key is the EAN and the id joined by an underscore, so ean 123 and id 45 give "123_45".
        return product!=null? String.valueOf(product.ean).concat("_" + String.valueOf(product.id)):null;
    }

    private void addTypeSpecificDetails(RatedIngredient ri) {
        final String type = ri.type;

        // No details means no divider either, so the section adds nothing and does not affect the
        // banner position.
        if(ri.details == null || ri.details.length == 0) {
            return;
        }
        addDivider();

        final String productEanIdKey = getProductKey(product);

        switch(type) {
            case "hormone":
            {
                HashMap<String, String> mapping = new HashMap<String, String>();
                // Renames two raw detail titles to the display headings used for hormone entries.
                mapping.put("purpose", "Funktion");
                mapping.put("problem2", "Problem");
                HashSet<String> skip = new HashSet<String>();
                // Entries titled "labeling" are left out of the hormone section.
                skip.add("labeling");
                if (productEanIdKey != null) {
                    app.trackEventWithParams("prod_ing_detail_view",
                            "product_ean_id",
                            productEanIdKey,
                            "category_id",
                            String.valueOf(product.categoryId),
                            "category_name",
                            product.categoryName,
                            "ingredients_id",
                            ri.id,
                            "ingredients_name",
                            ri.name,
                            "rating_type",
                            "hormone"
                    );
                }
                addDetails(skip, mapping, ri.details, commonItemLayout, true);
                break;
            }

            case "palmoil":
            {
                boolean addedView = false;

                if (productEanIdKey != null) {
                    app.trackEventWithParams("prod_ing_detail_view",
                            "product_ean_id",
                            productEanIdKey,
                            "category_id",
                            String.valueOf(product.categoryId),
                            "category_name",
                            product.categoryName,
                            "ingredients_id",
                            ri.id,
                            "ingredients_name",
                            ri.name,
                            "rating_type",
                            "palmoil"
                    );
                }
                // Order in which the palm oil sections are shown
                final String[] palmOilContentSortKeys = {
                        "explanation", "summary", "damage", "bioDiversity", "climate", "socialConflicts", "usage",
                        "noDutyOfDeclaration", "sustPalmOil", "bioPalmOil", "whatCanIDo"};
                // Map detail titles to their texts
                HashMap<String, String> vetList = toDetailMap(ri.details);

                // Default headings are supplied for the first two sections, so they still get a
                // title when the data carries none.
                if(!vetList.containsKey("explanationTitle"))
                    vetList.put("explanationTitle", (String)getText(R.string.explanation));
                if(!vetList.containsKey("summaryTitle"))
                    vetList.put("summaryTitle", (String)getText(R.string.problems));

                // For each key in the fixed order, the text section is added first and then its
                // link section. A divider goes only between views that were actually added.
                // Example: if only "summary" and the pair "usageLink"/"usageLinkTitle" exist, the
                // result is the summary heading and row, a divider, then the usage link row.
                for(int i=0; i<palmOilContentSortKeys.length; i++) {
                    String content = palmOilContentSortKeys[i];
                    View v = createTitledDetailView(content, "Title", vetList);
                    if(v != null){
                        if(addedView)
                            addDivider();
                        addHeading(vetList.get(content + "Title"));
                        detailsList.addView(v);
                        addedView = true;
                    }
                    v = createLinkDetailView(content + "Link", "Title", vetList, commonItemLayout);
                    if(v != null) {
                        if(addedView)
                            addDivider();
                        detailsList.addView(v);
                        addedView = true;
                    }
                }
                break;
            }
            case "fish":
            {
                // Fixed order: image, names, general information, summary link, then the three
                // rating groups. addedView records whether anything came before, so the first
                // rendered block gets no divider.
                HashMap<String, String> vetList = toDetailMap(ri.details);
                boolean addedView = false;

                if (productEanIdKey != null) {
                    app.trackEventWithParams("prod_ing_detail_view",
                            "product_ean_id",
                            productEanIdKey,
                            "category_id",
                            String.valueOf(product.categoryId),
                            "category_name",
                            product.categoryName,
                            "ingredients_id",
                            ri.id,
                            "ingredients_name",
                            ri.name,
                            "rating_type",
                            "fish"
                    );
                }

                //Display the fish image
                if(vetList.containsKey("image")) {
                    View fishImageView = addFishImage(vetList.get("image"));
                    detailsList.addView(fishImageView);
                    addedView = true;
                }

                if(vetList.containsKey("scientificName")) {
                    if(addedView)
                        addDivider();

                    addTitle("Bezeichungen", 22, null, true, false, true);
                    // Compact mode with no link, so the title argument only needs to be non-null
                    // and just the text is shown; the heading comes from the addTitle call above.
                    View v = createDetailView("Bezeichungen", vetList.get("scientificName"), null, fishItemLayout, true, true);
                    detailsList.addView(v);
                    addedView = true;
                }

                if(vetList.containsKey("generalInfo")) {
                    if(addedView)
                        addDivider();

                    addTitle("Allgemeine Informationen", 22, null, true, false, true);
                    View v = createDetailView("Allgemeine Informationen", vetList.get("generalInfo"), null, fishItemLayout, true, true);
                    detailsList.addView(v);
                    addedView = true;
                }

                if (vetList.containsKey("summaryLink")) {
                    if(addedView)
                        addDivider();
                    View v = createLinkDetailView("summaryLink", "Title", vetList, fishItemLayout);
                    if(v != null)
                        detailsList.addView(v);
                    addedView = true;
                }

                // The returned key is the real title of the last matching detail, and it is used
                // as the heading for the group.
                String[] eat = findDetailsStartingWith("noch vertretbar", ri.details);
                if(eat != null) {
                    View v = createDetailView(eat[0], eat[1], null, fishItemLayout, true, true);
                    if(v != null) {
                        if (addedView)
                            addDivider();
                        addTitle(eat[0], 22, null, true, false, true);
                        detailsList.addView(v);
                        addedView = true;
                    }
                }

                String[] dontEat = findDetailsStartingWith("nicht vertretbar", ri.details);
                if(dontEat != null) {
                    View v = createDetailView(dontEat[0], dontEat[1], null, fishItemLayout, true, true);
                    if(v != null) {
                        if (addedView)
                            addDivider();
                        addTitle(dontEat[0], 22, null, true, false, true);
                        detailsList.addView(v);
                        addedView = true;
                    }
                }

                String[] alwaysEat = findDetailsStartingWith("immer vertretbar", ri.details);
                if(alwaysEat != null) {
                    View v = createDetailView(alwaysEat[0], alwaysEat[1], null, fishItemLayout, true, true);
                    if(v != null) {
                        if (addedView)
                            addDivider();
                        addTitle(alwaysEat[0], 22, null, true, false, true);
                        detailsList.addView(v);
                        addedView = true;
                    }
                }
                break;
            }

            default:
            {
                // Any other type lists every detail in array order with dividers and headings,
                // without renaming or skipping.
                addDetails(null,null,ri.details, commonItemLayout, true);
            }
        }
    }

    /**
     * Does nothing for a null ingredient. The icon and the subtitle color both come from the
     * score.
     */
    private void bindHeader(RatedIngredient ri) {
        if(ri == null) return;

        ImageView icon = (ImageView) findViewById(R.id.icon);
        icon.setImageResource(IngredientListUtils.getScoreIcon(ri.score));

        TextView title = (TextView) findViewById(R.id.text_title);
        TextView subTextView = (TextView) findViewById(R.id.sub_text_view);

        if(ri.type.equals("fish")) {
            // Fish screens get different list margins: 8dp top, 24dp right and 70dp bottom. The
            // cast assumes the list's parent is a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)detailsList.getLayoutParams();
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
            int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, resources.getDisplayMetrics());
            layoutParams.setMargins(0, top, right, bottom);
            detailsList.setLayoutParams(layoutParams);
            String productEanIdKey = getProductKey(product);
            if(productEanIdKey != null){
                app.trackEventWithParams("prod_ing_detail_view",
                        "product_ean_id",
                        productEanIdKey,
                        "category_id",
                        String.valueOf(product.categoryId),
                        "category_name",
                        product.categoryName,
                        "ingredients_id",
                        ri.id,
                        "ingredients_name",
                        ri.name,
                        "rating_type",
                        "fish"
                );
            }
            // The fish title is built from two detail entries as "labeling (subtitle)" when both
            // exist; otherwise it falls back to the labeling text alone, which may be null.
            String speciesName = findDetailText("labeling");
            String latinName = findDetailText("subtitle");
            if(speciesName != null && latinName != null)
                title.setText(speciesName+" ("+latinName+")");
            else
                title.setText(speciesName);
        } else{
            title.setText(ri.name);
        }

        subTextView.setText(ri.text);
        subTextView.setTextColor(IngredientListUtils.getScoreColor(ri.score,
                app));
    }

    /**
     * Section order is type-specific details, functions, problematic, then data sources. Each
     * section after the first starts with a divider, so together they decide where the fourth
     * divider, and with it the banner, lands.
     */
    private void addAllDetails() {
        RatedIngredient ri = ratedIngredient;

        addTypeSpecificDetails(ri);

        // Functions & Usage
        if(ri.functions != null && ri.functions.length>0) {
            addDivider();
            addTitleResource(R.string.ingredient_details_title_functions);
            // Each function becomes its own headed entry; expectDetail false keeps a title view
            // even when a function has no title.
            addDetails(null, null, ri.functions, commonItemLayout, false);
        }

        // Problematic
        if(ri.problematic != null) {
            addDivider();
            addTitleResource(R.string.ingredient_details_title_problematic);
            // A single untitled row; because the title is null and expectDetail is true, the title
            // view is hidden and only the text shows.
            detailsList.addView(
                    addDetailItem(null, ri.problematic.text, ri.problematic.link, commonItemLayout, true));
        }

        // Sources
        if(ri.datasources != null && ri.datasources.length>0) {
            addDivider();
            // Small capitalised label at 14sp with only a left inset, unlike the 22sp headings of
            // the other sections.
            addTextResource(R.string.ingredient_details_title_data_sources, 14, "fonts/FranklinGothic-Cd.otf",false,true);
            // Plain rows in the source layout, with no headings or dividers between individual
            // sources.
            addDetailList(null, null, ri.datasources, sourceItemLayout,  false, false);
        }
    }

}
