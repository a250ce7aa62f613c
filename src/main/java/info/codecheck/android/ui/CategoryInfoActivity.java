/*
 * Shows a static info layout under a toolbar titled with the filter_sort string, using the base
 * class's categories helper. Both section headings are drawn bold in the Poppins face from the
 * shared FontManager.
 */
package info.codecheck.android.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.FontManager;

import info.codecheck.android.R;

public class CategoryInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.filter_sort);
        setContentView(R.layout.activity_static_category_info);
        Toolbar toolbar = findViewById(R.id.category_info_toolbar);
        // The toolbar is installed as the support action bar first, ahead of the custom title
        // setup that follows.
        setSupportActionBar(toolbar);
        setUpCustomActionBarForCategories(title);

        TextView filter_title = findViewById(R.id.filter_title);
        TextView sortOrder_title = findViewById(R.id.sort_order_title);

        //set Font
        filter_title.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        sortOrder_title.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);

    }

    @Override
    protected void onStart() {
        toggleFullscreenWebView(true);
        super.onStart();
    }
}
