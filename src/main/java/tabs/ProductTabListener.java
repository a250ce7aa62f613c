package tabs;

/**
 * Fills the product page's tabs. AlternativesAdapter calls the matching method when the ratings,
 * more info or labels tab is selected, and onTabReselected when the selected tab is tapped again.
 */
public interface ProductTabListener {

    void showMoreInfoTab();

    void showLabelsTab();

    void showUserCommentsTab();

    void onTabReselected();
}
