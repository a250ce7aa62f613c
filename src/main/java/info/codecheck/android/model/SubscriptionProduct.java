package info.codecheck.android.model;

/**
 * A subscription the store offers: its id, price (as a number and as the store formats it), and
 * ISO-8601 periods of the subscription and of its free trial (null when there is none).
 */
public class SubscriptionProduct {
    private final String productId;
    private final double price;
    private final String formattedPrice;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    public SubscriptionProduct(String productId, double price, String formattedPrice, String subscriptionPeriod, String freeTrialPeriod) {
        this.productId = productId;
        this.price = price;
        this.formattedPrice = formattedPrice;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getProductId() {
        return productId;
    }

    public double getPrice() {
        return price;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public boolean hasFreeTrial() {
        return freeTrialPeriod != null;
    }
}
