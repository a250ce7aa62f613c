/*
 * Shows the result of scanning a product's ingredient list, for one product that arrives as the
 * "product" intent extra. onCreate binds the layout views, reads the product, then calls three
 * renderers in order. The image loader also picks the header text, the allergy updater shows only
 * categories whose score equals 600, and the ingredient populater either fills the RecyclerView or
 * shows the not-found placeholder. All three read the shared product field, so it must be set
 * before they run. Tapping a listed ingredient reaches onIngredientClick, which opens that
 * ingredient's detail screen.
 */
package info.codecheck.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import info.codecheck.android.R;
import info.codecheck.android.model.Allergy;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.Ingredient;
import info.codecheck.android.ui.util.FreezableScrollView;
import info.codecheck.android.ui.ingredients.detail.IngredientDetailActivity;
import app.ui.RatingUtils;
import welretix.IngredientAdapter;
import welretix.IngredientClickListener;
import app.util2.UrlEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own IngredientClickListener: populateIngredients passes this to the adapter,
 * so taps on list rows come back to onIngredientClick.
 */
@SuppressLint("DefaultLocale") public class OcrProductActivity extends BaseActivity implements IngredientClickListener {
    private Product product;
    private RecyclerView recyclerView;
    private SimpleDraweeView productImage;
    /**
     * URL of the last image that finished loading. Stays null until the first successful load, and
     * is compared against each newly computed URL so an unchanged image is not requested again.
     */
    private String loadedImageUrl;
    private TextView laktoseText;
    private TextView veganText;
    private TextView veggieText;
    private TextView glutenText;
    private ImageView laktoseIcon;
    private ImageView veganIcon;
    private ImageView veggieIcon;
    private ImageView glutenIcon;
    private Resources resources;
    private TextView titleText;
    private View foundPlaceholder;
    private View notFoundPlaceholder;
    private FreezableScrollView scrollView;
    private TableRow glutenRow;
    private TableRow veganRow;
    private TableRow veggieRow;
    private TableRow laktoseRow;
    private View glutenSeparator;
    private View veganSeparator;
    private View veggieSeparator;
    private View laktoseSeparator;



    /**
     * Image source precedence: a non-zero imageId wins and is turned into a URL by the session
     * with size argument 4; otherwise a non-null imageUrl is encoded; with neither, the image view
     * is hidden. The header text is chosen afterwards from the ingredient list alone, whatever
     * happens to the image.
     */
    private void loadProductImage() {
        String uri = null;
        if (product.imageId != 0) {
            uri=codecheckApp.getSession().getImageUrl(product.imageId,4);
        } else if( product.imageUrl != null ){
            uri= UrlEncoder.encode(product.imageUrl);
        }

        if (uri != null ) {
            // loadedImageUrl changes only in onFinalImageSet, so a request still in flight or one
            // that failed does not count as loaded and the same URL will be requested again on the
            // next call.
            if (!uri.equals(loadedImageUrl)){
                productImage.setVisibility(View.VISIBLE);
                // Effectively final copy so the anonymous listener can record which URL it was
                // loading.
                final String imageUrlToLoad = uri;
                ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable anim) {
                        loadedImageUrl=imageUrlToLoad;
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        // A failed load hides the view instead of leaving an empty frame;
                        // loadedImageUrl keeps its previous value.
                        productImage.setVisibility(View.GONE);
                    }
                };

                Uri imageUri = Uri.parse(uri);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).build();

                // Passing the old controller lets Fresco reuse it for this view; the URI and the
                // explicit request point at the same source.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(productImage.getController())
                        .setControllerListener(listener)
                        .setUri(imageUri)
                        .setImageRequest(request)
                        .build();

                productImage.setController(controller);
            }
        } else {
            productImage.setVisibility(View.GONE);
        }
        // Null and empty arrays both count as not found, the same test populateIngredients uses
        // for its placeholders.
        if(product.ingredientsList!=null && product.ingredientsList.length != 0){
            titleText.setText(R.string.ocr_product_found_image_text);
        } else {
            titleText.setText(R.string.ocr_product_not_found_image_text);
        }
    }


    private void populateIngredients() {
        List<Ingredient> ingredientsList = new ArrayList<>();

        // Logged before any UI change, so every opening of the screen records exactly one
        // "results" or "no_results" event.
        codecheckApp.logEventWithLongParam("ocr",
                product.ingredientsList != null && product.ingredientsList.length > 0 ? "results" : "no_results",
                "",
                0L);



        if (product.ingredientsList != null && product.ingredientsList.length > 0) {
            ingredientsList.addAll(Arrays.asList(product.ingredientsList));
            notFoundPlaceholder.setVisibility(View.GONE);
            foundPlaceholder.setVisibility(View.VISIBLE);
            // The timestamp is keyed by the product's EAN and recorded only when ingredients were
            // found.
            codecheckApp.recordTimestamp(product.ean);

            // Palm oil and fish entries come in product.ingredientsList: Product.fill adds them.

            if (ingredientsList.size() > 0) {
                // addAll copied the Arrays.asList view into a new ArrayList, so sorting here
                // leaves product.ingredientsList in its original order.
                RatingUtils.sortIngredients(ingredientsList);
                // The adapter gets its own ArrayList copy, so later changes to the local
                // ingredientsList do not reach it.
                IngredientAdapter adapter = new IngredientAdapter(this, new ArrayList<>(ingredientsList), R.layout.intermediate_list_item, this);
                recyclerView.setAdapter(adapter);
            }

        } else {
            // No adapter is set in this branch, so the RecyclerView stays empty behind the
            // not-found placeholder.
            notFoundPlaceholder.setVisibility(View.VISIBLE);
            foundPlaceholder.setVisibility(View.GONE);

        }

    }

    /**
     * Every row and separator is hidden first so only categories matched in this pass are shown.
     * Each allergy is tested as gluten, lactose, vegan, then veggie, and the else-if chain assigns
     * it to at most the first category it matches with score 600; any other score leaves its row
     * hidden. If two entries match the same category, the later one's text wins: two gluten
     * entries with score 600 show the second text.
     */
    private void updateAllergyRows(){
        veggieRow.setVisibility(View.GONE);
        veganRow.setVisibility(View.GONE);
        laktoseRow.setVisibility(View.GONE);
        glutenRow.setVisibility(View.GONE);
        veganSeparator.setVisibility(View.GONE);
        veggieSeparator.setVisibility(View.GONE);
        laktoseSeparator.setVisibility(View.GONE);
        glutenSeparator.setVisibility(View.GONE);
        for ( Allergy a : product.allergySummaryList){
           if(a.isGluten() && a.score == 600){
               glutenRow.setVisibility(View.VISIBLE);
               glutenSeparator.setVisibility(View.VISIBLE);
               glutenText.setText(a.text);
           } else if(a.isLactose() && a.score == 600){
               laktoseRow.setVisibility(View.VISIBLE);
               laktoseSeparator.setVisibility(View.VISIBLE);
               laktoseText.setText(a.text);
           } else if(a.isVegan() && a.score == 600){
               veganRow.setVisibility(View.VISIBLE);
               veganSeparator.setVisibility(View.VISIBLE);
               veganText.setText(a.text);

           } else if(a.isVeggie() && a.score == 600){
               veggieRow.setVisibility(View.VISIBLE);
               veggieSeparator.setVisibility(View.VISIBLE);
               veggieText.setText(a.text);
           }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_product);
        resources = getResources();
        this.setTitle(resources.getText(R.string.ocr_product_title));

        productImage = (SimpleDraweeView) findViewById(R.id.product_image);
        laktoseText = (TextView) findViewById(R.id.laktoseText);
        veganText = (TextView) findViewById(R.id.veganText);
        veggieText = (TextView) findViewById(R.id.veggieText);
        glutenText = (TextView) findViewById(R.id.glutenText);
        laktoseIcon = (ImageView) findViewById(R.id.laktoseIcon);
        veganIcon = (ImageView) findViewById(R.id.veganIcon);
        veggieIcon = (ImageView) findViewById(R.id.veggieIcon);
        glutenIcon = (ImageView) findViewById(R.id.glutenIcon);
        titleText = (TextView) findViewById(R.id.title_text);

        foundPlaceholder = findViewById(R.id.found_placeholder);
        notFoundPlaceholder = findViewById(R.id.not_found_placeholder);
        scrollView = (FreezableScrollView)findViewById(R.id.scrollView);
        glutenRow = (TableRow) findViewById(R.id.glutenRow);
        veganRow = (TableRow)findViewById(R.id.veganRow);
        veggieRow = (TableRow)findViewById(R.id.veggieRow);
        laktoseRow = (TableRow)findViewById(R.id.lactoseRow);
        glutenSeparator = findViewById(R.id.glutenSeparator);
        veganSeparator = findViewById(R.id.veganSeparator);
        veggieSeparator = findViewById(R.id.veggieSeparator);
        laktoseSeparator = findViewById(R.id.lactoseSeparator);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setCanShowInterstitial(false);
        // Read before setupCommonElements and the three renderers, since the renderers dereference
        // product.
        product = (Product) getIntent().getSerializableExtra("product");
        setupCommonElements();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        // With nested scrolling off, the RecyclerView scrolls as part of the outer scroll view
        // instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The layout manager is set here, before populateIngredients attaches the adapter.
        recyclerView.setLayoutManager(layoutManager);

        // These calls must follow view binding and the product read above; each touches views and
        // product fields.
        loadProductImage();
        updateAllergyRows();
        populateIngredients();
        // Returns the outer scroll view to the top once all content has been filled in.
        scrollView.smoothScrollTo(0,0);
    }


    /**
     * These lifecycle overrides add nothing beyond calling the superclass.
     */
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
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * The tapped Ingredient is passed to the detail screen under the "ingredient" extra key.
     */
    @Override
    public void onIngredientClick(int index, Ingredient ingredient) {
        Intent intent = new Intent( this, IngredientDetailActivity.class );
        intent.putExtra("ingredient", ingredient);
        startActivity(intent);
    }

}
