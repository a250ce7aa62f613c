/*
 * Shows a two-step intro in a ViewPager fed by IntroPagerAdapter2. The next button moves from page
 * 0 to page 1, and on page 1 it closes the screen and starts MainActivity. Swiping to page index 2
 * only closes the screen. The public setters let the hosted pages restyle the skip texts, next
 * button and page indicator.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import info.codecheck.android.R;
import info.codecheck.android.view.CirclePageIndicator;

public class HowItWorksEnterIntroActivity extends BaseActivity  {

    private IntroPagerAdapter2 adapter;
    private ViewPager viewPager;
    private TextView skipBottomText;
    private CirclePageIndicator pageIndicator;
    private Button nextButton;
    private TextView skipTopText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_how_it_works_enter_intro);

        nextButton = findViewById(R.id.chooseProfileButton);
        skipBottomText = findViewById(R.id.bottomSkipBackBtn);
        skipTopText = findViewById(R.id.topSkipBtn);
        pageIndicator = findViewById(R.id.page_indicator);

        adapter = new IntroPagerAdapter2(getSupportFragmentManager(), 1);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // Reaching index 2 by swiping finishes without opening MainActivity, unlike the
                // button path in advancePage.
                if (page == 2) {
                    finish();
                }
            }

            @Override
            public void onPageScrolled(int page, float progress, int offset) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });




        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancePage();
            }
        });
    }

    /**
     * Pages other than 0 and 1 ignore the button.
     */
    private void advancePage() {
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else if (viewPager.getCurrentItem() == 1) {
            // finish() only schedules closing, so starting MainActivity afterwards still works.
            finish();
            Intent intent = new Intent(this, info.codecheck.android.ui.newsfeed.MainActivity.class);
            startActivity(intent);
        }
    }

    public void setBottomSkipState(int visibility, int textId) {
        skipBottomText.setVisibility(visibility);
        skipBottomText.setText(textId);
    }

    /**
     * With clickable set to false, the button ignores taps while still showing the given
     * background and text.
     */
    public void setNextButtonState(boolean clickable, int backgroundResId, int text) {
        nextButton.setClickable(clickable);
        nextButton.setBackgroundResource(backgroundResId);
        nextButton.setText(text);
    }

    /**
     * slide sets the number of dots; progress may be fractional, giving a position between two
     * pages.
     */
    public void updatePageIndicator(float progress, int slide) {
        pageIndicator.setPageCount(slide);
        pageIndicator.setCurrentPage(progress);
    }

    public void setTopSkipState(int visibility, int textId) {
        skipTopText.setVisibility(visibility);
        skipTopText.setText(textId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
