/*
 * Names three purchase options; the constants carry no extra data.
 */
package info.codecheck.android.model;

public enum PurchaseType {
    NO_BANNER_MONTHLY,
    ADFREE_6_MONTLY,
    ADFREE_YEARLY
}
