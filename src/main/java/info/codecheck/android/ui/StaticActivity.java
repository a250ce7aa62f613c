package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.ui.LoadingWebViewClient;
import app.ui.LocaleHelper;

import info.codecheck.android.R;
import info.codecheck.android.ui.newsfeed.MainActivity;

/**
 * Shows one static web page, picked by the "row" extra: 40 how it works, 60 about, 70 credits,
 * 80 terms of use, 81 privacy policy (the More and Legal row ids). With
 * "shouldOpenMainActivityOnBack" (deep links) back leads to MainActivity.
 */
public class StaticActivity extends BaseActivity {

  private WebView webView;
  private boolean openMainOnBack;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_static);
    Toolbar toolbar = (Toolbar) findViewById(R.id.static_toolbar);
    setSupportActionBar(toolbar);

    webView = (WebView) findViewById(R.id.static_web_view);
    webView.setWebViewClient(new LoadingWebViewClient((ProgressBar) findViewById(R.id.static_progress)));
    showPage(getIntent());
  }

  /**
   * Screens start this with REORDER_TO_FRONT, so an open instance gets the new row here.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    showPage(intent);
  }

  private void showPage(Intent intent) {
    openMainOnBack = intent.getBooleanExtra("shouldOpenMainActivityOnBack", false);
    int row = intent.getIntExtra("row", 0);
    setUpCustomActionBarForMenu(getResources().getString(getTitleRes(row)));
    webView.loadUrl(getPageUrl(row));
  }

  private int getTitleRes(int row) {
    switch (row) {
      case 40:
        return R.string.more_how_it;
      case 60:
        return R.string.more_about_codecheck;
      default:
        return R.string.legal;
    }
  }

  private String getPageUrl(int row) {
    switch (row) {
      case 40:
        return LocaleHelper.isGerman(this) ?
            "https://www.productguide.example/hintergrund/bewertungskreis" :
            "https://about.productguide.example/methodology/";
      case 60:
        return "https://about.productguide.example/";
      case 70:
        return URLProvider.getUrl(URLProvider.URLType.CREDITS, this);
      case 81:
        return URLProvider.getUrl(URLProvider.URLType.PRIVACY, this);
      case 80:
      default:
        return URLProvider.getUrl(URLProvider.URLType.TERMS_OF_USE, this);
    }
  }

  @Override
  public void onBackPressed() {
    if (openMainOnBack) {
      // MainActivity then skips the scanner start page once.
      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("from_static_activity", true);
      startActivity(intent);
      finish();
    } else {
      super.onBackPressed();
    }
  }
}
