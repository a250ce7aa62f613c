/*
 * Lets the user pick English or German with two checkboxes that act as a radio pair. Touching the
 * unchecked box marks it, saves the language through LocaleHelper and recreates the screen. On a
 * background thread it also updates the server locale, then broadcasts "refresh_page" locally. It
 * logs a "menu_language" analytics event. On creation, a saved "de" selects German and anything
 * else, including no saved value, selects English.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.LocaleHelper;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;

import java.util.HashMap;

public class LanguageActivity extends BaseActivity {

  AppCompatCheckBox germanCheckBox;
  AppCompatCheckBox englishCheckBox;

  /**
   * The language is saved synchronously before recreate, so the recreated activity already sees
   * it. The server call and the refresh broadcast run afterwards on AsyncTask's executor. A
   * failure there is only logged, and then no broadcast is sent.
   */
  private void setLanguage(final String language) {
    LocaleHelper.saveLanguage(getActivity().getApplicationContext(), language);
    AsyncTask.execute(new Runnable() {
			
			public void run() {
				try {
				    CodecheckService session = new CodecheckService(codecheckApp.getSession());
				    session.updateLocale();
					broadcastRefresh();
				} catch(Exception exception) {
					Log.w("LanguageActivity", "Server locale update failed", exception);

				}
			}
		});
    // Runs without waiting for the background update, so the server locale may change after the
    // new screen appears.
    recreate();
  }

  /**
   * Both the drawable and the checked state are set, so the pair always shows exactly one selected
   * box.
   */
  private void selectEnglish() {
    englishCheckBox.setButtonDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.lang_selected));
    germanCheckBox.setButtonDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.language_checkbox_deselected));
    englishCheckBox.setChecked(true);
    germanCheckBox.setChecked(false);
  }

  private void selectGerman() {
    germanCheckBox.setButtonDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.lang_selected));
    englishCheckBox.setButtonDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.language_checkbox_deselected));
    englishCheckBox.setChecked(false);
    germanCheckBox.setChecked(true);
  }
  private void broadcastRefresh() {
    Intent intent = new Intent("refresh_page");
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_language);
    Toolbar toolbar = findViewById(R.id.lang_toolbar);
    setSupportActionBar(toolbar);
    setUpCustomActionBarForMenu(getResources().getString(R.string.more_app_language));
    germanCheckBox = findViewById(R.id.german);
    englishCheckBox = findViewById(R.id.english);
    // The isChecked guard makes only the first touch event on an unchecked box switch the
    // language; later events for the same gesture find it already checked.
    englishCheckBox.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!englishCheckBox.isChecked()) {
          selectEnglish();
          setLanguage("en");
          HashMap<String, String> dimensions = getCodecheckApp().getConnectionParams();
          dimensions.put("property_language", "en");
          getCodecheckApp().logEventWithMapAndConnection("menu_language", dimensions);
        }
        // Returning false leaves the event to the checkbox's own touch handling.
        return false;
      }
    });
    germanCheckBox.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!germanCheckBox.isChecked()) {
          selectGerman();
          setLanguage("de");
          HashMap<String, String> dimensions = getCodecheckApp().getConnectionParams();
          dimensions.put("property_language", "de");
          getCodecheckApp().logEventWithMapAndConnection("menu_language", dimensions);
        }
        return false;
      }
    });
    String lang = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
		if ("de".equals(lang)) {
       selectGerman();
		} else {
		   selectEnglish();
		}
  }


}
