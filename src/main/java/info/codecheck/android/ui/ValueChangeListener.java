/*
 * Single callback that passes a boolean status change to a listener.
 */
package info.codecheck.android.ui;

public interface ValueChangeListener {
	void onValueChanged(boolean status);
}
