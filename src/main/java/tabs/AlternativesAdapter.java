package tabs;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import gd.ProductGridAdapter;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.AlternativeProducts;
import info.codecheck.android.ui.product.AlternativeProductsActivity;

/**
 * Drives the tab section of the product page, built in alternatives_other_container. The tabs are
 * the alternatives (only when there are any), the ratings (user comments), more info and labels.
 * Only the selected tab's page is visible. The alternatives page is filled here; the other pages
 * live in the activity's layout and are filled by the listener when their tab is selected.
 */
public class AlternativesAdapter {

    private static final int TAB_ALTERNATIVES = 0;
    private static final int TAB_RATINGS = 1;
    private static final int TAB_MORE_INFO = 2;
    private static final int TAB_LABELS = 3;

    private final Activity activity;
    private final AlternativeProducts alternatives;
    private final ProductTabListener listener;

    private TabLayout tabLayout;
    private View alternativesPage;

    public AlternativesAdapter(Activity activity, AlternativeProducts alternatives,
            ProductTabListener listener) {
        this.activity = activity;
        this.alternatives = alternatives;
        this.listener = listener;
    }

    private boolean hasAlternatives() {
        return alternatives != null && alternatives.productList != null
                && !alternatives.productList.isEmpty();
    }

    /**
     * Rebuilds the section: the tabs, the alternatives page, and the first tab selected with its
     * page shown.
     */
    public void refresh() {
        ViewGroup container = activity.findViewById(R.id.alternatives_other_container);
        container.removeAllViews();
        View section = LayoutInflater.from(activity).inflate(R.layout.product_tabs, container, true);

        tabLayout = section.findViewById(R.id.tab_layout);
        alternativesPage = section.findViewById(R.id.alternatives_page);

        if (hasAlternatives()) {
            addTab(R.string.product_tab_alternatives, TAB_ALTERNATIVES);
            showAlternatives(section);
        }
        addTab(R.string.product_tab_ratings, TAB_RATINGS);
        addTab(R.string.product_tab_more_info, TAB_MORE_INFO);
        addTab(R.string.product_tab_labels, TAB_LABELS);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab((Integer) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                listener.onTabReselected();
            }
        });
        // The first tab was selected while it was added, before the listener was set.
        showTab((Integer) tabLayout.getTabAt(0).getTag());
    }

    /** true selects the ratings tab, false the first tab. */
    public void setRatingsSelected(boolean selected) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (!selected || (Integer) tab.getTag() == TAB_RATINGS) {
                tab.select();
                return;
            }
        }
    }

    private void addTab(int titleRes, int tag) {
        tabLayout.addTab(tabLayout.newTab().setText(titleRes).setTag(tag));
    }

    private void showTab(int tab) {
        setPageVisible(alternativesPage, tab == TAB_ALTERNATIVES);
        setPageVisible(activity.findViewById(R.id.tabs_user_comments_page), tab == TAB_RATINGS);
        setPageVisible(activity.findViewById(R.id.tabs_more_info), tab == TAB_MORE_INFO);
        setPageVisible(activity.findViewById(R.id.tabs_labels_page), tab == TAB_LABELS);

        switch (tab) {
            case TAB_RATINGS:
                listener.showUserCommentsTab();
                break;
            case TAB_MORE_INFO:
                listener.showMoreInfoTab();
                break;
            case TAB_LABELS:
                listener.showLabelsTab();
                break;
        }
    }

    private static void setPageVisible(View page, boolean visible) {
        page.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The group's title, a preview grid of its first products and, when there are more, a link
     * to the full list.
     */
    private void showAlternatives(View section) {
        TextView titleView = section.findViewById(R.id.alternatives_title);
        if (alternatives.kindText == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(alternatives.kindText);
        }

        RecyclerView productsView = section.findViewById(R.id.alternatives_list);
        productsView.setLayoutManager(new GridLayoutManager(activity, 2));
        // The page scrolls with the product page.
        productsView.setNestedScrollingEnabled(false);
        productsView.setAdapter(new ProductGridAdapter(activity,
                (CodecheckApplication) activity.getApplication(), alternatives, true));

        View seeAllView = section.findViewById(R.id.alternatives_see_all);
        if (alternatives.productList.size() > ProductGridAdapter.PREVIEW_COUNT) {
            seeAllView.setVisibility(View.VISIBLE);
            seeAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AlternativeProductsActivity.class);
                    intent.putExtra("AlternativeProducts", alternatives);
                    activity.startActivity(intent);
                }
            });
        } else {
            seeAllView.setVisibility(View.GONE);
        }
    }
}
