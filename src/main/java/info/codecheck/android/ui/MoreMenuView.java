package info.codecheck.android.ui;

public interface MoreMenuView {

	/**
	 * Asks the view to show the paywall screen.
	 */
	void onPaywallRequested();

	void openPersonalization();

	/**
	 * Notifies the view when a row is clicked on
	 * @param position position of the clicked row
	 */
	void onMenuRowClicked(int position);

}
