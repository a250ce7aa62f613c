package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;

import app.ui.DeepLinkRouter;

import info.codecheck.android.R;

/**
 * Entry point that hands incoming intents to DeepLinkRouter.
 */
public class OpenerActivity extends BaseActivity {

  public DeepLinkRouter deepLinkHandler;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_opener);
    deepLinkHandler = new DeepLinkRouter(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents arriving while the activity exists go through handleDeepLink. The new intent becomes
    // the current one, which onStart routes again.
    setIntent(intent);
    deepLinkHandler.handleDeepLink(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so the intent is routed again each time the activity becomes visible.
    deepLinkHandler.routeIntent(getIntent(), true);
  }

}
