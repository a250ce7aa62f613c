package info.codecheck.android.model;

/**
 * A product the store offers on the ad-free intro: a subscription with the store's product type
 * ("subs" for a subscription, "inapp" for a one-time purchase).
 */
public class SubscriptionProduct2 extends SubscriptionProduct {
    private final String productType;

    public SubscriptionProduct2(String productId, String productType, double price, String formattedPrice, String subscriptionPeriod, String freeTrialPeriod) {
        super(productId, price, formattedPrice, subscriptionPeriod, freeTrialPeriod);
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }
}
