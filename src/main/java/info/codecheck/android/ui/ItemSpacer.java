/*
 * Declares an empty abstract class with no fields or methods.
 */
package info.codecheck.android.ui;

public abstract class ItemSpacer {

}
