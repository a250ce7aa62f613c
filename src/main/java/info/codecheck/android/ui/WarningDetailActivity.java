/*
 * Shows the details of one Allergy passed in the intent under "allergy", along with a
 * "personalized" flag. When personalized, the warning icon comes from the allergy's score;
 * otherwise it comes from a score of 0. The title shows ratingText2 in bold Poppins, and each
 * IngredientDetail becomes one inflated row with its divider hidden. A custom view is installed in
 * the support action bar, and the back layout calls onBackPressed.
 */
package info.codecheck.android.ui;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.FontManager;
import app.ui.RatingUtils;
import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.Allergy;
import info.codecheck.android.model.IngredientDetail;

public class WarningDetailActivity extends BaseActivity {

	private Allergy allergy;
	Boolean personalized = false;
	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_allergy_detail);
		resources = getResources();
		setSupportActionBar(
			((Toolbar) findViewById(R.id.prod_warning_toolbar))
		);
		setupActionBar();
		final TextView personalRatingTitle =
			(TextView)findViewById(R.id.personal_rating_title);
		setTitlesFontsInActionBar(personalRatingTitle, null);
		personalRatingTitle.setText(resources.getString(R.string.title_allergies_info_personalized));

		allergy = (Allergy) this.getIntent().getSerializableExtra("allergy");
		personalized = (Boolean) this.getIntent().getSerializableExtra("personalized");

		showAllergyDetails(allergy);

		LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.action_bar_back_btn);
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	private void showAllergyDetails(Allergy allergy) {
		ViewGroup detailsContainer = (ViewGroup)findViewById(R.id.details_list);
		// With no allergy the method returns before touching any view, leaving the icon, title and
		// list as the layout defines them.
		if (allergy == null) return;

		final ImageView detailIcon = (ImageView)findViewById(R.id.warning_icon);
		final int iconId =
				RatingUtils.getWarningIcon(personalized?allergy.score:0);
		detailIcon.setImageResource(iconId);
		TextView detailTitle = (TextView)findViewById(R.id.warning_title);
		detailTitle.setText(allergy.ratingText2);

		detailTitle.setTypeface(
				FontManager.Companion.getInstance().getTypeface(
						"fonts/poppins_regular.otf",
						getAssets()
				),
				Typeface.BOLD
		);

		// details must be non-null; an empty array adds no rows.
		for (int i = 0; i < allergy.details.length; i++) {
			IngredientDetail detail = allergy.details[i];
			// Inflated against the container so it gets the container's layout params, but not
			// attached. addView below attaches each row after its texts and font are set, keeping
			// rows in array order.
			View detailsItem = getLayoutInflater().inflate(R.layout.common_labels_detail_item, detailsContainer, false);
			final TextView titleTextView = (TextView) detailsItem.findViewById(R.id.detail_title);
			titleTextView.setText(detail.title);

            final TextView detailTextView = (TextView) detailsItem.findViewById(R.id.detail_text);
            detailTextView.setText(detail.text);
			setDetailTitlesFont(titleTextView,detailTextView);
			detailsItem.findViewById(R.id.divider).setVisibility(View.GONE);
			detailsContainer.addView(detailsItem);
		}
	}

	private void setupActionBar() {

		// Inflated with no parent because setCustomView attaches it to the action bar.
		View customNav =
			getLayoutInflater().inflate(
				R.layout.prod_warning_detail_custom_action_bar,
				null
		);

		final ActionBar actionBar =
			getSupportActionBar();
		if(actionBar != null) {

			actionBar.setDisplayShowCustomEnabled(
					true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(customNav);

			actionBar.setDisplayOptions(16);
		}
	}

	@Override
	protected void onStart() {
		toggleFullscreenWebView(true);
		super.onStart();
		displayReviewIfNeeded();
	}

	@Override
	public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
		return CCFirebaseAnalitycs.CodecheckAppScreen.allergyDetail;
	}
}
