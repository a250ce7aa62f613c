/*
 * Runs a five-page onboarding questionnaire in a ViewPager: an intro page, a terms page, a goal
 * page, then an environment page and a health page that are reached only for the chosen goals. The
 * answers live in static flags, read and written through the public static getters and setters, so
 * they outlive any single instance. The main button drives goToNextPage, and a page-change
 * listener pulls swipes back off pages whose conditions aren't met. Accepting the terms runs
 * completeQuestionnaire, which turns on tracking, sends analytics events and writes the preference
 * flags that onCreate later reads to send shortcut launches straight to their screen.
 */
package info.codecheck.android.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewpager.widget.ViewPager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.clevertap.android.sdk.CleverTapAPI;
import com.systembar.tint.TintManager;

import info.codecheck.android.R;
import info.codecheck.android.model.ApiService;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.ui.util.LocaleUtils;
import info.codecheck.android.view.CirclePageIndicator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class OnboardingIntroActivity extends BaseActivity {

    /**
     * Checked in onActivityResult: a result for this code while a session exists hands over to
     * PersonalizationIntroActivity.
     */
    private static final Integer personalizationRequestCode = 1001;

    /**
     * Questionnaire answers, kept static so every instance and outside callers share one set.
     * Nothing here resets them when the activity is created, so answers from an earlier run stay
     * until a setter or one of the reset methods changes them.
     */
    private static boolean vegan;
    private static boolean palmOil;
    private static boolean microbeads;
    private static boolean co2;
    private static boolean goalEnvironment;
    private static boolean goalHealth;
    private static boolean nutrition;
    private static boolean harmfulIngredients;
    private static boolean healthIntolerances;
    private static boolean allergies;
    /**
     * Gate for leaving the terms page (page 1). goToNextPage and the page listener's check for
     * page 2 both read it; the checkbox listener sets it, or setupTermsAgreement sets it
     * automatically for the US.
     */
    private static boolean termsAccepted;

    /**
     * Comes from the "shouldOpenMainActivityOnBack" intent extra; when true, back opens the home
     * screen instead of the default handling.
     */
    private boolean openHomeOnBack;

    private IntroPagerAdapter2 pagerAdapter;
    private CirclePageIndicator pageIndicator;
    private ViewPager pager;
    private Button chooseProfileButton;
    private TextView topSkipButton;
    private TextView bottomSkipButton;
    /**
     * Last page the listener redirected to. It is assigned only in onCreate and in the redirect
     * branches of onPageSelected, and is compared with the newly selected page to tell a backward
     * move from a forward one.
     */
    private int currentPage;
    /**
     * Stops onStart from applying the "pageIndex" extra more than once per instance, so coming
     * back to the activity doesn't jump to that page again.
     */
    private boolean pageIndexRestored;

    /**
     * Looked up at the very end of onCreate, so setupTermsAgreement and hideTermsCheckbox work
     * only once onCreate has finished.
     */
    private AppCompatCheckBox termsCheckbox;
    TextView skipTermsText;

    /**
     * Read from preferences in onCreate: userAgreed enables the shortcut redirect, and firstLaunch
     * decides whether back may leave the activity.
     */
    private boolean userAgreed, firstLaunch;
    /**
     * Stays null when app was null in onCreate, and then sendProfileUpdate does nothing.
     */
    private ApiService service;

    /**
     * Static, and set by completeQuestionnaire. pushOnboardingCompletedEvents dereferences it
     * without a check, so it must be assigned before that method runs; the page tracking methods
     * check it for null first.
     */
    public static AnalyticsTracker cleverTapHelper;

    /**
     * Sends both completion events only when a CleverTap instance can be created; otherwise
     * nothing is sent and no error is raised.
     */
    private void pushOnboardingCompletedEvents() {
        CleverTapAPI cleverTapDefaultInstance = cleverTapHelper.createCleverTapApi(getApplicationContext());
        if(cleverTapDefaultInstance != null)
            cleverTapDefaultInstance.pushEvent("onboarding_completed");
        if(cleverTapDefaultInstance != null)
            cleverTapDefaultInstance.pushEvent("QuestionnaireStarted");
    }

    /**
     * Does nothing until the tracker reports ready. Then it initialises the tracker and switches
     * CleverTap online, and on API 26 and later, where notifications need a channel, it registers
     * the push channel.
     */
    private void setupPushNotifications(){

        if(AnalyticsTracker.getInstance().isReady()) {
            AnalyticsTracker.getInstance().init(app);

            CleverTapAPI cleverTapDefaultInstance = AnalyticsTracker.getInstance().createCleverTapApi(getApplicationContext());
            if (cleverTapDefaultInstance != null) {
                cleverTapDefaultInstance.setOffline(false);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CleverTapAPI.createNotificationChannel(getApplicationContext(), "Scanwise123", "ScanwisePush",
                            "Scanwise channel for sending push notification", NotificationManager.IMPORTANCE_MAX, true);
                }
            }
        }
    }

    /**
     * Syncs the profile off the UI thread through AsyncTask's shared executor and returns at once.
     * The callback is not called here when service is null or when syncProfile throws (that is
     * only logged), so a caller waiting on it gets no answer in those cases.
     */
    private void sendProfileUpdate(final BooleanCallback callback) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (service != null)
                        service.syncProfile(getCodecheckApp(), callback);
                } catch (ServiceException e) {
                    Log.e("Scanwise", e.getMessage());
                }
            }
        };
        AsyncTask.execute(runnable);
    }

    /**
     * Enables both Adjust and the app's own tracking flag; called once the terms are accepted,
     * before any tracking event is sent.
     */
    private void enableTracking(){
        Adjust.setEnabled(true);
        if(app != null)
            app.setTrackingEnabled(true);
    }

    /**
     * Marks onboarding as done. startFirstTime false makes later back presses be ignored unless
     * openHomeOnBack is set, and user_agreed true lets shortcut launches skip this activity in
     * onCreate. apply() writes asynchronously.
     */
    private void saveOnboardingCompleted(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startFirstTime", false);
        editor.putBoolean("user_agreed", true);
        editor.apply();
    }

    public static boolean isCo2Selected() {
        return co2;
    }

    public static boolean isMicrobeadsSelected() {
        return microbeads;
    }

    public static boolean isPalmOilSelected() {
        return palmOil;
    }

    public static boolean isGoalEnvironmentSelected() {
        return goalEnvironment;
    }

    public static boolean isVeganSelected() {
        return vegan;
    }

    public static boolean isAllergiesSelected() {
        return allergies;
    }

    public static boolean isHarmfulIngredientsSelected() {
        return harmfulIngredients;
    }

    public static boolean isGoalHealthSelected() {
        return goalHealth;
    }

    public static boolean isNutritionSelected() {
        return nutrition;
    }

    public static boolean isIntolerancesSelected() {
        return healthIntolerances;
    }

    /**
     * Advances by page: 0 goes to 1. Page 1 goes to 2 and completes the questionnaire only if the
     * terms are accepted; otherwise it tints the checkbox. Page 2 logs the goals, then goes to 3
     * for environment, else to 4 for health, else stays put. Page 3 logs, then goes to 4 if health
     * was also chosen, else leaves. Page 4 logs and leaves. Example: with both goals chosen the
     * pages run 2, 3, 4, then openNextActivity.
     */
    private void goToNextPage(){
        if(pager.getCurrentItem() == 0){
            pager.setCurrentItem(1);
        }
        else if(pager.getCurrentItem() == 1){
            if(termsAccepted){
                pager.setCurrentItem(2);
                completeQuestionnaire();
            } else {
                tintCheckBox(termsCheckbox);
            }
        }
        else if(pager.getCurrentItem() == 2){
            trackGoalPage();
            // With no goal selected neither branch runs, so the user stays on the goal page.
            if(OnboardingIntroActivity.isGoalEnvironmentSelected()){
                pager.setCurrentItem(3);
            }
            else if(OnboardingIntroActivity.isGoalHealthSelected()){
                pager.setCurrentItem(4);
            }
        }
        else if(pager.getCurrentItem() == 3){
            trackEnvironmentPage();
            if(OnboardingIntroActivity.isGoalHealthSelected()){
                pager.setCurrentItem(4);
            } else {
                openNextActivity();
            }
        }
        else if(pager.getCurrentItem() == 4){
            trackHealthPage();
            openNextActivity();
        }
        else {
            // Any page index above 4 simply leaves the questionnaire.
            openNextActivity();
        }
    }

    /**
     * Runs when the user moves past the accepted terms on page 1. Tracking is switched on before
     * anything is sent, and the session is opened, given two events and flushed in that order.
     * CleverTap completion events are pushed at once when the tracker is ready, otherwise only
     * after a successful profile sync. The completion flags are saved last, without waiting for
     * that asynchronous sync.
     */
    private void completeQuestionnaire(){

        //enable tracking after confirming terms of agreement
        enableTracking();

        if (BaseActivity.app.isTrackingEnabled()){
            AdjustEvent event = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
            Adjust.trackEvent(event);
        }

        BaseActivity.app.startNewSession();
        BaseActivity.app.pushEvent("onboarding_completed");
        BaseActivity.app.pushEvent("questionnaire_started");
        BaseActivity.app.flushSession();

        // enable CleverTap notifications
        setupPushNotifications();

        // Assigning the singleton here is what makes cleverTapHelper non-null for
        // pushOnboardingCompletedEvents and the page tracking methods.
        cleverTapHelper = AnalyticsTracker.getInstance();
        if (cleverTapHelper.isReady()){
            pushOnboardingCompletedEvents();
        } else {
            sendProfileUpdate(new BooleanCallback() {
                @Override
                public void onResult(boolean success) {
                    if(success){
                        pushOnboardingCompletedEvents();
                    }
                }
            });
        }

        saveOnboardingCompleted();
    }

    /**
     * Clears the four environment answers; the skip buttons call it on page 3 so the skipped
     * answers aren't kept.
     */
    private void resetEnvironmentSelections(){
        OnboardingIntroActivity.setCo2Selected(false);
        OnboardingIntroActivity.setMicrobeadsSelected(false);
        OnboardingIntroActivity.setPalmOilSelected(false);
        OnboardingIntroActivity.setVeganSelected(false);
    }

    /**
     * Clears the four health answers; the page 4 counterpart of resetEnvironmentSelections.
     */
    private void resetHealthSelections(){
        OnboardingIntroActivity.setIntolerancesSelected(false);
        OnboardingIntroActivity.setHarmfulIngredientsSelected(false);
        OnboardingIntroActivity.setAllergiesSelected(false);
        OnboardingIntroActivity.setNutritionSelected(false);
    }

    /**
     * Logs the environment answers in two places: as a CleverTap event with all four flags when
     * the helper has been set, and to the app tracker as a list string.
     */
    private void trackEnvironmentPage(){

        if(cleverTapHelper != null){
            HashMap<String, Object> environmentProperties = new HashMap<>();
            environmentProperties.put("questionnaire_environment_vegan", vegan);
            environmentProperties.put("questionnaire_environment_palmoil", palmOil);
            environmentProperties.put("questionnaire_environment_co2", co2);
            environmentProperties.put("questionnaire_environment_microbeads", microbeads);

            cleverTapHelper.logEvent("QuestionnaireEnvironmentPage", environmentProperties);
        }

        ArrayList<String> selectedPropertiesList = new ArrayList<>();
        // Vegan and palm oil are exclusive in the list: if both are set, only "vegan" is added.
        // Example: vegan, palm oil and co2 set gives "[vegan, co2]" from ArrayList.toString.
        if(OnboardingIntroActivity.isVeganSelected()){
            selectedPropertiesList.add("vegan");
        } else if(OnboardingIntroActivity.isPalmOilSelected()){
            selectedPropertiesList.add("palmoil");
        }
        if(OnboardingIntroActivity.isCo2Selected()){
            selectedPropertiesList.add("co2");
        }
        if(OnboardingIntroActivity.isMicrobeadsSelected()){
            selectedPropertiesList.add("microbeads");
        }
        BaseActivity.app.trackQuestionnaire("questionnaire_environment_page",
                "questionnaire_environment", selectedPropertiesList.toString());

    }

    /**
     * Same two-way logging as trackEnvironmentPage, here for the four health answers.
     */
    private void trackHealthPage(){
        if(cleverTapHelper != null){
            HashMap<String, Object> healthProperties = new HashMap<>();
            healthProperties.put("questionnaire_health_allergies",
                    allergies);
            healthProperties.put("questionnaire_health_intolerances",
                    healthIntolerances);
            healthProperties.put("questionnaire_health_nutrition",
                    nutrition);
            healthProperties.put("questionnaire_health_harmful_ingredients",
                    harmfulIngredients);

            cleverTapHelper.logEvent("QuestionnaireHealthPage", healthProperties);
        }

        ArrayList<String> healthProperties = new ArrayList<>();
        // Intolerances take precedence over allergies, so with both set only "intolerances" is
        // listed; nutrition and harmful ingredients are added independently. Example: allergies
        // and nutrition give "[allergies, nutrition]".
        if(OnboardingIntroActivity.isIntolerancesSelected()){
            healthProperties.add("intolerances");
        } else if(OnboardingIntroActivity.isAllergiesSelected()){
            healthProperties.add("allergies");
        }

        if(OnboardingIntroActivity.isNutritionSelected()){
            healthProperties.add("nutrition");
        }

        if (OnboardingIntroActivity.isHarmfulIngredientsSelected()){
            healthProperties.add("harmful_ingridients");
        }
        BaseActivity.app.trackQuestionnaire("questionnaire_health_page",
                "questionnaire_health", healthProperties.toString());
    }

    /**
     * Logs both goal flags to CleverTap when the helper is set. It sends the app tracker
     * "health,environment", "health" or "environment"; with no goal chosen, nothing goes to the
     * app tracker.
     */
    private void trackGoalPage(){
        if(cleverTapHelper != null){
            HashMap<String, Object> prop = new HashMap<>();
            prop.put("questionnaire_goal_health", goalHealth);
            prop.put("questionnaire_goal_environment", goalEnvironment);

            cleverTapHelper.logEvent("QuestionnaireGoalPage", prop);
        }

        if(OnboardingIntroActivity.isGoalEnvironmentSelected() && OnboardingIntroActivity.isGoalHealthSelected()){
            BaseActivity.app.trackQuestionnaire("questionnaire_goal_page",
                    "questionnaire_goal", "health,environment");
        }
        else if(OnboardingIntroActivity.isGoalHealthSelected()){
            BaseActivity.app.trackQuestionnaire("questionnaire_goal_page",
                    "questionnaire_goal", "health");
        }
        else if(OnboardingIntroActivity.isGoalEnvironmentSelected()){
            BaseActivity.app.trackQuestionnaire("questionnaire_goal_page",
                    "questionnaire_goal", "environment");
        }
    }

    public static void setCo2Selected(boolean isCo2Selected) {
        OnboardingIntroActivity.co2 = isCo2Selected;
    }

    public static void setMicrobeadsSelected(boolean isMicrobeadsSelected) {
        OnboardingIntroActivity.microbeads = isMicrobeadsSelected;
    }

    public static void setPalmOilSelected(boolean isPalmOilSelcted) {
        OnboardingIntroActivity.palmOil = isPalmOilSelcted;
    }

    public static void setGoalEnvironmentSelected(boolean isGoalEnvironmentSelected) {
        OnboardingIntroActivity.goalEnvironment = isGoalEnvironmentSelected;
    }

    public static void setVeganSelected(boolean isVeganSelected) {
        OnboardingIntroActivity.vegan = isVeganSelected;
    }

    public static void setAllergiesSelected(boolean isAllergiesSelected) {
        OnboardingIntroActivity.allergies = isAllergiesSelected;
    }

    public static void setHarmfulIngredientsSelected(boolean isHarmfulIngredientsSelected) {
        OnboardingIntroActivity.harmfulIngredients = isHarmfulIngredientsSelected;
    }

    public static void setIntolerancesSelected(boolean isIntolerancesSelected) {
        OnboardingIntroActivity.healthIntolerances = isIntolerancesSelected;
    }

    public static void setGoalHealthSelected(boolean goalHealthSelected) {
        OnboardingIntroActivity.goalHealth = goalHealthSelected;
    }

    public static void setNutritionSelected(boolean nutritionSelected) {
        OnboardingIntroActivity.nutrition = nutritionSelected;
    }

    private void flushPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.apply();
    }

    public static void setTermsAccepted(boolean termsAccepted) {
        OnboardingIntroActivity.termsAccepted = termsAccepted;
    }

    /**
     * Hides the checkbox and its link text without touching termsAccepted; it needs the views
     * found at the end of onCreate.
     */
    public void hideTermsCheckbox(){

        termsCheckbox.setVisibility(View.GONE);
        skipTermsText.setVisibility(View.GONE);
    }

    /**
     * id is a string resource id passed to setText, and visibility is a View visibility constant.
     */
    public void updateBottomSkipButton(int visibility, int id) {
        bottomSkipButton.setVisibility(visibility);
        bottomSkipButton.setText(id);
    }

    /**
     * In the US the terms UI is hidden and the terms count as accepted without a check. Elsewhere
     * the checkbox is shown and every toggle is mirrored into termsAccepted. The flag changes only
     * on a toggle, so until then it keeps whatever value it already held.
     */
    public void setupTermsAgreement(){
        if(BaseActivity.isUS()){
            termsCheckbox.setVisibility(View.GONE);
            skipTermsText.setVisibility(View.GONE);
            setTermsAccepted(true);
        } else {
            termsCheckbox.setVisibility(View.VISIBLE);
            skipTermsText.setVisibility(View.VISIBLE);

            termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        setTermsAccepted(true);
                    }else{
                        setTermsAccepted(false);
                    }
                }
            });

            linkifyTermsText(skipTermsText);
        }
    }

    /**
     * background is a drawable resource id and id a string resource id; passing false for
     * isClickable stops taps from reaching goToNextPage.
     */
    public void updateChooseProfileButton(boolean isClickable, int background, int id) {
        chooseProfileButton.setClickable(isClickable);
        chooseProfileButton.setBackgroundResource(background);
        chooseProfileButton.setText(id);
    }

    public void updatePageIndicator(float position, int pageCount){
        pageIndicator.setPageCount(pageCount);
        pageIndicator.setCurrentPage(position);
    }

    public void updateTopSkipButton(int visibility, int id) {
        topSkipButton.setVisibility(visibility);
        topSkipButton.setText(id);
    }

    /**
     * Makes two phrases inside the opt-in text clickable, each opening StaticActivity with its own
     * "row" extra (80 for the first phrase, 81 for the second). LinkMovementMethod is needed for
     * taps to reach the spans, and BufferType.SPANNABLE makes getText return a Spannable that can
     * hold them.
     */
    public void linkifyTermsText(TextView textView){

        String s = getResources().getString(R.string.opt_in_terms);
        int term = s.indexOf(getResources().getString(R.string.skip_login_clickable_1));

        // The end index is exclusive: a 5-character phrase found at 10 spans 10 to 15.
        int termEnd = term + this.getString(R.string.skip_login_clickable_1).length();

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(s, TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) textView.getText();

        ClickableSpan termAndPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getActivity(), StaticActivity.class);
                intent.putExtra("row", 80);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drops the default link underline and colours the phrase blue.
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.master_blue_color));
            }
        };

        // A span is set only when the phrase is found past index 0. A missing phrase (-1) or one
        // at the very start of the text stays plain, and an empty phrase fails the second test.
        if (term > 0 && term < termEnd)
            mySpannable.setSpan(termAndPrivacy, term, termEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privacy = s.indexOf(getResources().getString(R.string.skip_login_clickable_2));
        int privacyEnd = privacy + this.getString(R.string.skip_login_clickable_2).length();

        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getActivity(), StaticActivity.class);
                intent.putExtra("row", 81);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.master_blue_color));
            }
        };

        if (privacy > 0 && privacy < privacyEnd)
            mySpannable.setSpan(privacyPolicy, privacy, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Picks the next screen from the launch extras: the recently-viewed shortcut goes to
     * CategoryActivity, the scan shortcut goes to ScanActivity, and anything else goes to
     * MainActivity. This activity is not finished here, so it stays on the back stack.
     */
    public void openNextActivity() {
        Intent i;
        if(getIntent().hasExtra("recently_shortcut")){
            i = new Intent(this, CategoryActivity.class);
            i.putExtra("recently_shortcut", true);
        } else if (getIntent().hasExtra("scan_shortcut")){
            i = new Intent(this, ScanActivity.class);
        } else {
            i = new Intent(this, MainActivity.class);
        }
        startActivity(i);
        overridePendingTransition(R.animator.slide_in_up, R.animator.no_change);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied first and ViewPump wraps the result.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleUtils.wrapContext(newBase)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on the personalization request and only when a session exists; this activity
        // finishes before the personalization intro starts.
        if (requestCode == personalizationRequestCode && SessionManager.getInstance().getSession() != null) {
            finish();

            BaseActivity.app.trackEvent("personalization", "showOnboarding", "",
                    -1L);
            Intent intent = new Intent(getActivity(), PersonalizationIntroActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // With openHomeOnBack set, back goes home. Otherwise back leaves only when startFirstTime
        // was true at creation, and it is ignored in every other case.
        if (openHomeOnBack) {
            openHomeActivity();
        } else {
            if (firstLaunch){
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The consent flags are read first, because a shortcut launch by a user who already agreed
        // is forwarded and finished before any layout is set. Otherwise the method builds the
        // pager, the listener that guards page moves and the button handlers, and looks up the
        // terms views last.
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        userAgreed = prefs.getBoolean("user_agreed", false);
        firstLaunch = prefs.getBoolean("startFirstTime", false);
        if(app != null)
            service = new ApiService(app.getHttpClient());

        //custom android shortcut
        if(getIntent().hasExtra("recently_shortcut") && userAgreed){
            Intent i = new Intent(this, CategoryActivity.class);
            i.putExtra("recently_shortcut", true);
            startActivity(i);
            finish();
            return;
        } else if (getIntent().hasExtra("scan_shortcut") && userAgreed) {
            Intent i = new Intent(this, ScanActivity.class);
            startActivity(i);
            finish();
            return;
        }

        openHomeOnBack = getIntent().getBooleanExtra("shouldOpenMainActivityOnBack", false);

        setContentView(R.layout.activity_onboarding_intro);

        tintManager = new TintManager(this);

        pagerAdapter = new IntroPagerAdapter2(getSupportFragmentManager(), 1);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // Keeps swipes off pages the answers don't allow by moving the pager again from inside
        // onPageSelected.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // direction is 0 when the new page is below the last redirect target, and 1
                // otherwise.
                int direction = position < currentPage ? 0 : 1;

                // Without accepted terms the goal page can't be reached, and the pager snaps back
                // to the terms page.
                if(position == 2){
                    if(!termsAccepted){
                        currentPage = 1;
                        pager.setCurrentItem(currentPage);
                    }
                }
                else if(position == 3){
                    // With no goal, the pager goes back to the goal page. With health only, the
                    // environment page is skipped: forward to 4 or back to 2. Example: swiping
                    // from 2 to 3 with currentPage 0 gives direction 1 and jumps to 4, setting
                    // currentPage to 4; swiping back from 4 to 3 then gives direction 0 and lands
                    // on 2.
                    if(!OnboardingIntroActivity.isGoalHealthSelected() && !OnboardingIntroActivity.isGoalEnvironmentSelected()){
                        currentPage = 2;
                        pager.setCurrentItem(currentPage);
                    }
                    else if(OnboardingIntroActivity.isGoalHealthSelected() && !OnboardingIntroActivity.isGoalEnvironmentSelected()){
                        if(direction != 0){
                            currentPage = 4;
                        } else {
                            currentPage = 2;
                        }
                        pager.setCurrentItem(currentPage);
                    }
                }
                else if(position == 4){
                    // Without the health goal the health page is off limits, and the pager returns
                    // to page 3.
                    if(!OnboardingIntroActivity.isGoalHealthSelected()){
                        currentPage = 3;
                        pager.setCurrentItem(currentPage);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final ViewGroup contentView = (ViewGroup) findViewById(R.id.container);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);

        currentPage = 0;

        chooseProfileButton = (Button) findViewById(R.id.chooseProfileButton);
        chooseProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });

        bottomSkipButton = (TextView) findViewById(R.id.bottomSkipBackBtn);
        topSkipButton = (TextView) findViewById(R.id.topSkipBtn);

        // On page 2 this clears both goals and leaves for the next screen. On page 4 or 3 it
        // clears that page's answers and steps back one page. The page 2 branch doesn't return,
        // but the pager is still on 2 afterwards, so the later checks don't match.
        bottomSkipButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() == 2){
                    OnboardingIntroActivity.setGoalEnvironmentSelected(false);
                    OnboardingIntroActivity.setGoalHealthSelected(false);
                    openNextActivity();
                }
                if (pager.getCurrentItem() == 4) {
                    resetHealthSelections();
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                } else if (pager.getCurrentItem() == 3){
                    resetEnvironmentSelections();
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        });

        // Clears the answers of the page being skipped (health on 4, environment on 3), then
        // leaves the questionnaire from any page.
        topSkipButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() == 4) {
                    resetHealthSelections();
                } else if (pager.getCurrentItem() == 3){
                    resetEnvironmentSelections();
                }
                openNextActivity();
            }
        });

        // Reset on each creation, so a recreated activity applies the "pageIndex" extra again in
        // onStart.
        pageIndexRestored = false;

        flushPreferences();

        termsCheckbox = (AppCompatCheckBox) findViewById(R.id.checkBox);
        skipTermsText = (TextView) findViewById(R.id.skipTermsOfUseText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pager is still null when onCreate returned early for a shortcut, hence the check.
        if (pager != null)
            pager.clearOnPageChangeListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Jumps without animation to the page given by the "pageIndex" extra, once per instance. The
     * jump still passes through onPageSelected, so the guards apply: pageIndex 2 without accepted
     * terms ends on page 1.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!pageIndexRestored && getIntent().getExtras() != null && getIntent().getExtras().containsKey("pageIndex")) {
            int pagerIndex = getIntent().getExtras().getInt("pageIndex", 0);
            pager.setCurrentItem(pagerIndex, false);
            pageIndexRestored = true;
        }
    }

    /**
     * goToNextPage calls this to flag terms not yet accepted: the box turns red while unchecked
     * and blue once checked. A null box is left alone.
     */
    public void tintCheckBox(AppCompatCheckBox checkBox){
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{

                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked

                },
                new int[]{

                        getResources().getColor(R.color.checkbox_red),
                        getResources().getColor(R.color.master_blue_color)
                }
        );

        if (checkBox != null) {
            checkBox.setSupportButtonTintList(colorStateList);
        }
    }
}
