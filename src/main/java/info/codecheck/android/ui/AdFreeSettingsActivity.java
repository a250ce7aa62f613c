/*
 * Settings screen for ad-free users with two panels that share one spot: a buttons panel and a
 * start-screen picker. The buttons panel holds the paid-news switch, the home-page entry and the
 * subscription link. Opening the picker slides the buttons panel out to the left and the picker in
 * from the right. Picking News, Scanner or Categories stores its value under "start_activity" in
 * the app preferences and fades the old icon out and the new one in. Once the fade-in ends, the
 * summary text is refreshed and the buttons panel returns. Back, the toolbar home item and the
 * arrow icon close the picker first, and only leave the screen once the buttons panel is showing.
 * The plan text follows the "addfree_lifetime" flag in onCreate and in onResume.
 */
package info.codecheck.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.ui.LocaleHelper;

import info.codecheck.android.R;
import info.codecheck.android.model.SelectedHomePageEnum;

import java.util.HashMap;

public class AdFreeSettingsActivity extends BaseActivity {
    private TextView planActiveText;
    private Button subSettingsButton;
    private ImageView newsSettingIcon;
    private ImageView scannerSettingIcon;
    private ImageView categoriesSettingIcon;
    private View settingsLayout;
    private View buttonsLayout;
    private ImageView addfreeImage;

    /**
     * Entry point for the home-page row tap. It only starts the slide into the picker.
     */
    private void openSettingsLayout() {
        animateToSettingsLayout();
    }

    /**
     * Switches back at once, with no animation in either case: the buttons panel becomes visible
     * at its resting position, the picker is hidden, and the image is re-anchored to the bottom of
     * the buttons panel.
     */
    private void showButtonsLayout(boolean animate) {
        buttonsLayout.setVisibility(View.VISIBLE);
        settingsLayout.setVisibility(View.GONE);

        buttonsLayout.setTranslationX(0);
        buttonsLayout.animate();
        settingsLayout.animate();

        ((ConstraintLayout.LayoutParams) addfreeImage.getLayoutParams()).bottomToBottom = R.id.buttonsLayout;
    }

    /**
     * Marks the current choice before sliding: all three icons are hidden, then only the one
     * matching the stored start screen is shown. A stored value with no matching case leaves all
     * three hidden.
     */
    private void animateToSettingsLayout() {
        newsSettingIcon.setAlpha(0);
        scannerSettingIcon.setAlpha(0);
        categoriesSettingIcon.setAlpha(0);

        // When nothing has been saved yet, 0 is passed to fromValue.
        SelectedHomePageEnum shpe = SelectedHomePageEnum.fromValue(codecheckApp.getPreferences().getInt("start_activity", 0));
        switch (shpe) {
            case News:
                newsSettingIcon.setAlpha(1f);
                break;

            case Scanner:
                scannerSettingIcon.setAlpha(1f);
                break;

            case Categories:
                categoriesSettingIcon.setAlpha(1f);
                break;
        }

        // The buttons panel is made visible so its measured size can drive the slide. The picker
        // also takes its height, so the two panels occupy the same space.
        buttonsLayout.setVisibility(View.VISIBLE);
        ((ConstraintLayout.LayoutParams) settingsLayout.getLayoutParams()).height = buttonsLayout.getHeight();


        buttonsLayout.setTranslationX(0);
        // The panel slides left by its width plus 32 pixels over 200 ms. For example, a
        // 1080-pixel-wide panel ends at -1112, fully off screen, and is set GONE when the
        // animation ends.
        buttonsLayout.animate().translationX(-buttonsLayout.getWidth() - 32).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                buttonsLayout.setVisibility(View.GONE);
            }
        });

        // The picker starts the same distance to the right (1112 in that example) and slides to 0
        // in the same 200 ms, so the panels move together. A view's animator keeps its listener
        // between runs, so setListener(null) clears any listener left from an earlier run.
        settingsLayout.setTranslationX(buttonsLayout.getWidth() + 32);
        settingsLayout.animate().translationX(0).setDuration(200).setListener(null);
        settingsLayout.setVisibility(View.VISIBLE);

        ((ConstraintLayout.LayoutParams) addfreeImage.getLayoutParams()).bottomToBottom = R.id.settingsLayout;
    }

    /**
     * Stores the new start screen, marks the app's ad-free start screen as set, logs a "premium"
     * event, then animates the icon change. The panels switch only after the fade-in ends.
     */
    private void saveStartScreen(SelectedHomePageEnum shpe) {
        // Save selection
        int startActivity = codecheckApp.getPreferences().getInt("start_activity", 0);
        // The previous choice is read before the write so its icon can be faded out afterwards.
        SelectedHomePageEnum shpeDeselectModel = SelectedHomePageEnum.fromValue(startActivity);
        SharedPreferences.Editor editor = codecheckApp.getPreferences().edit();
        editor.putInt("start_activity", shpe.value());
        editor.apply();
        codecheckApp.setAdFreeStartScreen(true);
        // The logged label comes from the value read before the new one was stored.
        codecheckApp.logEventWithLongParam("premium", "start_screen", SelectedHomePageEnum.stringFromValue(startActivity), -1);
        // Deselect current
        switch (shpeDeselectModel) {
            case News:
                // Clearing the listener keeps a listener left from an earlier selection from
                // firing when this fade ends.
                newsSettingIcon.animate().alpha(0).setDuration(200).setListener(null);
                break;

            case Scanner:
                scannerSettingIcon.animate().alpha(0).setDuration(200).setListener(null);
                break;

            case Categories:
                categoriesSettingIcon.animate().alpha(0).setDuration(200).setListener(null);
                break;
        }

        // Select item
        AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updateSubText();
                showButtonsLayout(true);
            }
        };

        switch (shpe) {
            case News:
                newsSettingIcon.animate().alpha(1).setDuration(200).setListener(endListener);
                break;

            case Scanner:
                scannerSettingIcon.animate().alpha(1).setDuration(200).setListener(endListener);
                break;

            case Categories:
                categoriesSettingIcon.animate().alpha(1).setDuration(200).setListener(endListener);
                break;
        }
    }

    /**
     * Reads the stored start screen and shows its label under the home-page row title. When the
     * language is English and the stored value is 2, the enum's toString is shown instead of
     * text().
     */
    private void updateSubText() {
        SelectedHomePageEnum shpe = SelectedHomePageEnum.fromValue(codecheckApp.getPreferences().getInt("start_activity", 0));

        TextView subTextView = (TextView) findViewById(R.id.sub_text_view);

        String selectedLocale = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
        if (selectedLocale.equals("en") && shpe.value() == 2) {
            subTextView.setText(shpe.toString());
        } else {
            subTextView.setText(shpe.text());
        }
    }

    @Override
    public void onBackPressed() {
        // While the picker is showing, the buttons panel is GONE, so back returns to the buttons
        // panel instead of closing the screen.
        if (buttonsLayout.getVisibility() == View.GONE) {
            showButtonsLayout(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adfree_settings);
        setTitle(R.string.more_adfree_row_title);


        planActiveText = findViewById(R.id.plan_active_text);

        TextView title = findViewById(R.id.title);
        TextView subTitle = findViewById(R.id.subs_title);

        title.setTypeface(null, Typeface.BOLD);
        subTitle.setTypeface(null, Typeface.BOLD);

        subSettingsButton = findViewById(R.id.subSettingsShow);

        ImageView backArrow = findViewById(R.id.button5);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /* Switch for commercial news item setting */
        Switch newsSwitch = findViewById(R.id.newsSwitch);
        // The string resource is parsed as HTML, so any markup in it shows as styled text on the
        // switch.
        newsSwitch.setText(Html.fromHtml(getResources().getString(R.string.adfree_settings_show_commercials)));
        // The default is true, so paid news shows until the user turns it off. Each toggle is
        // saved at once with apply.
        newsSwitch.setChecked(codecheckApp.getPreferences().getBoolean("addfree_display_paid_news", true));
        newsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPreferences.Editor editor = codecheckApp.getPreferences().edit();
                editor.putBoolean("addfree_display_paid_news", checked);
                editor.apply();
            }
        });

        /* Home Page Settings entry */
        View showSettingsView = findViewById(R.id.showSettingsView);

        TextView titleTextView = showSettingsView.findViewById(R.id.text_title);
        titleTextView.setText(R.string.adfree_settings_home_page_settings);
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
        // updateSubText looks up its own view, so it can run before the panel fields below are
        // assigned.
        updateSubText();
        showSettingsView.setClickable(true);
        showSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettingsLayout();
            }
        });

        /* Home Page Settings switch layout */
        buttonsLayout = findViewById(R.id.buttonsLayout);
        settingsLayout = findViewById(R.id.settingsLayout);

        addfreeImage = findViewById(R.id.addfree_image);

        // These icons must be assigned before any tap can reach animateToSettingsLayout or
        // saveStartScreen, both of which use them.
        newsSettingIcon = findViewById(R.id.newsSettingIcon);
        scannerSettingIcon = findViewById(R.id.scannerSettingIcon);
        categoriesSettingIcon = findViewById(R.id.categoriesSettingIcon);

        findViewById(R.id.newsSettingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStartScreen(SelectedHomePageEnum.News);
            }
        });

        findViewById(R.id.scannerSettingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStartScreen(SelectedHomePageEnum.Scanner);
            }
        });

        findViewById(R.id.categoriesSettingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStartScreen(SelectedHomePageEnum.Categories);
            }
        });

        // Starts with the buttons panel showing, the picker hidden, and the image anchored under
        // the buttons panel.
        showButtonsLayout(false);


        subSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String playStoreLink = "https://myaccount.google.com/intro/payments-and-subscriptions";

                Uri uri = Uri.parse(playStoreLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity returns null when no app can open the link. The tap then does
                // nothing instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // The lifetime flag picks between two messages. onResume repeats the same check, so a
        // change made while the screen was paused is shown on return.
        if ((getCodecheckApp().getPreferences().getBoolean("addfree_lifetime", false))) {
            planActiveText.setText(getResources().getString(R.string.lifetime_user_subs_msg));
        } else {
            planActiveText.setText(getResources().getString(R.string.ad_free_lifetime_active));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                if (buttonsLayout.getVisibility() == View.GONE) {
                    showButtonsLayout(true);
                } else {
                    return super.onOptionsItemSelected(item);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((getCodecheckApp().getPreferences().getBoolean("addfree_lifetime", false))) {
            planActiveText.setText(getResources().getString(R.string.lifetime_user_subs_msg));
        } else {
            planActiveText.setText(getResources().getString(R.string.ad_free_lifetime_active));
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen becomes visible, the screen name, login method and subscription
        // duration are added to the connection params and a page-view event is logged.
        HashMap<String, String> params = codecheckApp.getConnectionParams();
        params.put("app_screen", "AdFree Settings Activity");
        params.put("login_method", String.valueOf(codecheckApp.getLoginMethod()));
        params.put("subscription_status", String.valueOf(codecheckApp.getPurchasedSubscriptionDuration()));
        codecheckApp.logEventWithMapAndConnection("Sub_pg_view", params);
    }
}
