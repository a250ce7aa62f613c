/*
 * Shows a product's shop offers in a list and lets the user open an offer's product URL or choose
 * another location. onCreate takes the Product from the launching intent, builds the adapter and
 * fills it from whatever offers the product already carries. onStart reloads through loadOffers
 * when the product lacks details for the 1073741824L flag or has changed since loadedAt.
 * loadOffers runs fetchProductDetails on the io scheduler and delivers the result on the main
 * thread, where the observer replaces the shared product field, refreshes the menu's location text
 * and repopulates the adapter. An OK result from the location screen (request code 1) starts the
 * same reload.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;
import info.codecheck.android.model.ApiService;
import info.codecheck.android.model.Offer;
import info.codecheck.android.model.OfferList;
import info.codecheck.android.model.OfferSummary;
import info.codecheck.android.model.Product;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class ShopFinderActivity extends BaseActivity implements OfferClickListener {

    private OfferAdapter offerAdapter;
    private Resources
            resources;
    private Product
            product;
    /**
     * Mirrors the array last handed to the adapter, so onOfferClick can map a clicked position
     * back to an Offer.
     */
    private Offer[]
            offers;
    /**
     * Set once at the end of onCreate; onStart passes it to the app to decide whether cached
     * details are stale.
     */
    private Date
            loadedAt;

    private Subscription
            subscription;

    /**
     * Falls back to an empty string when the product has no offer list, so the menu's location
     * text is cleared rather than left as it was.
     */
    private String getLocationName() {
        OfferList offers = product.offerList;
        return (offers != null) ? offers.locationName : "";
    }

    private TextView findLocationTextView(final Menu menu) {
        return (TextView) menu.findItem(R.id.action_location)
                                .getActionView().findViewById(R.id.delivery_location_text);
    }

    /**
     * Emits exactly one value and then completes. For flag 1073741824L that value is the source
     * product after loadDetails has been called on it; for any other flag it is null. The load
     * runs on whatever thread subscribes, so callers subscribe off the main thread.
     */
    private Observable<Product> fetchProductDetails(final long flags, final Product source) {
        return Observable.create(new Observable.OnSubscribe<Product>() {
            @Override
            public void call(Subscriber<? super Product> subscriber) {
                ApiService apiService = new ApiService(app.getApiClient());
                Product product = null;
                if (flags == 1073741824L) {
                    product = source;
                    apiService.loadDetails(product, 1073741824L);
                }
                subscriber.onNext(product);
                subscriber.onCompleted();
            }
        });
    }

    private Observer<Product> createOffersObserver() {
        return new Observer<Product>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable error) {
                // Only reports the failure; the adapter keeps the offers it already had.
                Toast.makeText(ShopFinderActivity.this,
                        String.format(ShopFinderActivity.this.getString(R.string.data_not_loaded_reason),
                                error.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Product product) {
                // The product is replaced first because both the menu text and updateOffersView
                // read this field.
                ShopFinderActivity.this.product = product;
                // Makes onPrepareOptionsMenu run again so the location name of the new product is
                // shown.
                invalidateOptionsMenu();
                updateOffersView();
            }
        };
    }

    private void loadOffers() {
        // Cancels any earlier load first, so a slower old result cannot overwrite a newer one and
        // only one subscription is held.
        unsubscribeOffers();
        subscription = fetchProductDetails(1073741824L, product)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(createOffersObserver());
    }

    private void unsubscribeOffers() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    public void updateOffersView() {
        // A missing offer list becomes an empty array instead of leaving the previous offers in
        // place.
        OfferList offersList = product.offerList;
        if (offersList != null)
            offers = offersList.quotes;
        else {
            offers = new Offer[0];
        }

        String moreOffersText;
        OfferSummary summary = product.offerSummary;
        // The footer text points to further local offers only when the summary reports them;
        // otherwise it offers a location change.
        if (summary != null &&
                summary.hasAdditionalLocalOffers)
            moreOffersText = resources.getString(R.string.additional_local_offers);
        else
            moreOffersText = resources.getString(R.string.location_change);

        offerAdapter.setMoreOffersText(moreOffersText);
        offerAdapter.setOffers(offers);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 is the one onOfferClick uses to start ShopsLocationActivity; other codes
        // and non-OK results are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK)
                    return;

                loadOffers();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offers);
        resources = getResources();

        setupCommonElements();
        setTitle(R.string.product_offers);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Must be read before updateOffersView below, which dereferences product.
        product = (Product) getIntent().getSerializableExtra("product");

        offerAdapter = new OfferAdapter(this, this);
        offerAdapter.setEmptyText(resources.getString(R.string.no_offers_in_this_location));
        updateOffersView();

        recyclerView.setAdapter(offerAdapter);

        loadedAt = new Date();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.location, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        TextView locationTextView = findLocationTextView(menu);
        locationTextView.setText(getLocationName());
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Drop cached details if the product changed since this screen was created
        if (app.isProductChangedSince(product.id, loadedAt)) {
            product.details = 0;
        }

        // Triggers a load when details for flag 1073741824L are absent, including right after the
        // reset above.
        if (!product.hasDetails(1073741824L))
            loadOffers();
    }

    @Override
    public void onOfferClick(int position) {
        // Position -1 opens the location picker with the current product; an OK result returns
        // through onActivityResult and reloads offers.
        if (position == -1) {
            Intent intent = new Intent(this, ShopsLocationActivity.class);
            intent.putExtra("product", product);
            startActivityForResult(intent, 1);
        }
        else {
            // Ignores positions beyond the current array; with 3 offers, position 3 returns
            // without doing anything.
            if (offers.length <= position)
                return;
            Offer offer = offers[position];

            // The click is tracked before the browser intent is started.
            app.trackEvent("shop", "link", offer.shopName, -1);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.productUrl));
            startActivity(intent);
        }
    }
}
