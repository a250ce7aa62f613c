/*
 * Legal menu with four rows. Three of them start StaticActivity, each with a different "row" extra
 * (70, 80 or 81) and FLAG_ACTIVITY_REORDER_TO_FRONT. The privacy settings row asks the
 * ConsentController to show its message. The controller is started with this activity in onCreate
 * before any listener can use it.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.consent.impl.ConsentController;

import info.codecheck.android.R;

public class LegalActivity extends BaseActivity {

  private LinearLayout credits;
  private LinearLayout termsOfUse;
  private LinearLayout privacyPolicy;
  private LinearLayout privacyPolicySettings;

  /**
   * One controller per activity instance; start must run before showMessage is called from the
   * settings row.
   */
  private ConsentController legalHelper = new ConsentController();


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_legal);
    Toolbar toolbar = (Toolbar) findViewById(R.id.legal_toolbar);
    setSupportActionBar(toolbar);
    setUpCustomActionBarForMenu(getResources().getString(R.string.legal));

    credits = (LinearLayout) findViewById (R.id.credits);
    termsOfUse = (LinearLayout) findViewById (R.id.termsOfUse);
    privacyPolicy = (LinearLayout) findViewById (R.id.privacy_policy);
    privacyPolicySettings = (LinearLayout) findViewById (R.id.privacyPolicySettings);

    // Started before the click listeners are attached, so showMessage never runs on an unstarted
    // controller.
    legalHelper.start(getActivity());
    credits.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent staticActivity = new Intent(getActivity(),StaticActivity.class);
        staticActivity.putExtra("row",70);
        // REORDER_TO_FRONT brings an existing StaticActivity in this task to the front instead of
        // stacking a new instance.
        staticActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(staticActivity);
      }
    });

    termsOfUse.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent staticActivity = new Intent(getActivity(),StaticActivity.class);
        staticActivity.putExtra("row",80);
        staticActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(staticActivity);
      }
    });

    privacyPolicy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent staticActivity = new Intent(getActivity(),StaticActivity.class);
        staticActivity.putExtra("row",81);
        staticActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(staticActivity);
      }
    });

    privacyPolicySettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        legalHelper.showMessage();
      }
    });
  }
}
