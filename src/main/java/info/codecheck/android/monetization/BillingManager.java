package info.codecheck.android.monetization;

import android.app.Activity;
import android.content.Intent;

import info.codecheck.android.model.SubscriptionProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Google Play Billing manager, as a plain stand-in: Google Play Billing can't be had
 * here. It keeps the subscriptions the store lists (none until the store answers) and answers
 * unpaid: no purchase succeeds and no store result is its own.
 */
public class BillingManager {
    private List<SubscriptionProduct> products = new ArrayList<>();

    /** The subscriptions the store listed, in its order. */
    public List getProducts() {
        return products;
    }

    /** The store's answer to the product query. */
    public void onProductsLoaded(List<SubscriptionProduct> storeProducts) {
        products = new ArrayList<>(storeProducts);
    }

    /** The product the next purchase is for; without a store nothing is bought. */
    public void setSelectedProduct(SubscriptionProduct product) {
    }

    /** Without a store no purchase flow opens and nothing is bought. */
    public void launchPurchase(Activity activity, String productId) {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isPurchaseSuccessful() {
        return false;
    }
}
