/*
 * Runs the first-launch intro as a swipeable pager with a dot indicator that follows the scroll.
 * Opening it stores startFirstTime = false in the default shared preferences. The skip, close and
 * back paths all leave through finishIntro with a slide-down exit. The settings button opens the
 * personalization settings and closes the intro.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import info.codecheck.android.R;
import info.codecheck.android.view.CirclePageIndicator;
import app.ui.LocaleHelper;

public class IntroActivity extends BaseActivity{
	
	private ViewPager viewPager;
	private IntroPagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;
	
	
	/**
	 * overridePendingTransition is called right after finish so the slide-down animation applies
	 * to this exit.
	 */
	private void finishIntro(){
		finish();
		overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
	}
	
	private View.OnClickListener createFinishListener(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finishIntro();
			}
		};
	}
	
	protected void openSettings(){
		Intent intent = new Intent(this, PersonalizationSettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_up, R.animator.no_change);
		// Finishing after starting settings keeps the intro out of the back stack.
		finish();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// The saved locale is applied to the base context first, and the result is then wrapped by
		// ViewPump.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.applySavedLocale(base)));
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// super.onBackPressed already finishes the activity; finishIntro then sets the slide-down
		// exit animation.
		finishIntro();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		
		// set startFirstTime to false
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = sp.edit();
		// The flag is written as soon as the intro is created, so it is recorded even if the user
		// leaves at once; apply writes it asynchronously.
		spe.putBoolean("startFirstTime", false);
		spe.apply();
		
		pagerAdapter = new IntroPagerAdapter(getFragmentManager());
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		viewPager.setPageTransformer(true, new IntroPageTransformer(this, container));
		
		pageIndicator = (CirclePageIndicator)findViewById(R.id.page_indicator);
		pageIndicator.setPageCount(pagerAdapter.getCount());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Adding the offset gives a fractional page, e.g. halfway from page 1 to page 2
				// gives 1.5, so the indicator slides smoothly instead of jumping.
				pageIndicator.setCurrentPage(position + positionOffset);
			}
		});

		// close button activity
		findViewById(R.id.intro_skip).setOnClickListener(createFinishListener());
		findViewById(R.id.close).setOnClickListener(createFinishListener());
		Button settingsButton = (Button) findViewById(R.id.btn_open_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		// Removes the scroll listener added in onCreate before teardown.
		viewPager.clearOnPageChangeListeners();
		super.onDestroy();
	}
}
