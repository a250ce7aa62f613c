/*
 * Runs the first-launch onboarding pager and decides where the user goes next. onCreate reads the
 * user_agreed and startFirstTime preferences. Once the user has agreed, it sends launcher
 * shortcuts straight to the category or scan screen; otherwise it wires the pager, buttons and
 * terms checkbox. The terms checkbox gates progress: while it is unchecked the primary button is
 * grey and any drag snaps the pager back to page 0. The primary button steps through pages 0 to 3
 * and asks for notification permission on page 2. That permission result and the secondary button
 * both lead to openNextScreen and completeOnboarding, which records that onboarding is done.
 */
package info.codecheck.android.ui.onboarding

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import app.ui.FontManager

import intro.OnboardingPagerAdapter

import com.readystatesoftware.systembartint.SystemBarTintManager

import info.codecheck.android.R
import info.codecheck.android.model.CodecheckService
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.CategoryActivity
import info.codecheck.android.ui.ScanActivity
import info.codecheck.android.ui.StaticActivity
import info.codecheck.android.ui.newsfeed.MainActivity
import info.codecheck.android.view.CirclePageIndicator

class OnboardingIntroActivity : BaseActivity() {
    /**
     * Built in onCreate only when codecheckApp is non-null.
     */
    private var sessionModel: CodecheckService? = null
    /**
     * Loaded from the user_agreed preference; true lets launcher shortcuts bypass onboarding.
     */
    private var userAgreed = false
    /**
     * Loaded from the startFirstTime preference; markFirstTimeDone writes it back as false.
     */
    private var startFirstTime = false
    /**
     * Read from the shouldOpenMainActivityOnBack extra; when true, back opens the home screen.
     */
    private var openMainOnBack = false

    private var pageIndex = 0
    private var pager: ViewPager? = null
    private var pageIndicator: CirclePageIndicator? = null
    private var pagerAdapter: OnboardingPagerAdapter? = null

    private var chooseProfileButton: Button? = null
    private var secondaryButton: Button? = null

    private var bottomSkipView: TextView? = null
    private var topSkipView: TextView? = null

    /**
     * Makes onStart apply the pageIndex extra only once per instance, so returning from the terms
     * screen keeps the current page.
     */
    private var pageIndexApplied = false

    private var optInCheckBox: AppCompatCheckBox? = null

    /**
     * Readable from outside with a private setter; its checked state drives the primary button and
     * termsAccepted.
     */
    var termsCheckBox: CheckBox? = null
        private set
    private var termsLinkText: TextView? = null
    private var termsGroup: LinearLayout? = null
    private var termsSkipText: TextView? = null

    /**
     * after exiting during onboarding move to Home
     */
    override fun onBackPressed() {
        // With neither flag set, the back press is ignored and the activity stays open.
        if (openMainOnBack) {
            openHomeActivity()
        } else if (startFirstTime) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        userAgreed = prefs.getBoolean("user_agreed", false)
        startFirstTime = prefs.getBoolean("startFirstTime", false)
        if (codecheckApp != null) sessionModel = CodecheckService(codecheckApp.session)

        // Shortcut launches skip onboarding only after the user has agreed; finish and return
        // happen before setContentView, so no views are built.
        if (intent.hasExtra("recently_shortcut") && userAgreed) {
            val intent =
                Intent(this, CategoryActivity::class.java)
            intent.putExtra("recently_shortcut", true)
            startActivity(intent)
            finish()
            return
        } else if (intent.hasExtra("scan_shortcut") && userAgreed) {
            val intent = Intent(this, ScanActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        openMainOnBack = getIntent().getBooleanExtra("shouldOpenMainActivityOnBack", false)

        setContentView(R.layout.activity_onboarding_intro)

        tintManager = SystemBarTintManager(this)
        val supportFragmentManager =
            supportFragmentManager
        pagerAdapter = OnboardingPagerAdapter(
            supportFragmentManager,
            1,
            PAGES_COUNT
        )
        pager = findViewById<ViewPager>(R.id.pager)
        pager?.setAdapter(pagerAdapter)
        pageIndicator = findViewById<CirclePageIndicator>(R.id.page_indicator)
        val root = findViewById<ViewGroup>(R.id.container)
        chooseProfileButton = findViewById<Button>(R.id.chooseProfileButton)
        secondaryButton = findViewById<Button>(R.id.intro_btn2)
        bottomSkipView = findViewById<TextView>(R.id.bottomSkipBackBtn)
        topSkipView = findViewById<TextView>(R.id.topSkipBtn)
        optInCheckBox = findViewById<AppCompatCheckBox>(R.id.checkBox)
        termsSkipText = findViewById<TextView>(R.id.skipTermsOfUseText)
        termsCheckBox = findViewById<CheckBox>(R.id.checkbox_terms_of_use)
        termsLinkText = findViewById<TextView>(R.id.linkTextTerms)
        termsGroup = findViewById<LinearLayout>(R.id.group_terms_of_use)
        // Checking turns the primary button green and clickable and sets the shared termsAccepted;
        // unchecking greys the button and clears the flag.
        termsCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                updatePrimaryButton(
                    true,
                    R.drawable.onboarding_green_oval_btn,
                    R.string.opt_in_button_next
                )
                termsAccepted = true
            } else {
                updatePrimaryButton(
                    false,
                    R.drawable.onboarding_grey_oval_btn_same,
                    R.string.opt_in_button_next
                )
                termsAccepted = false
            }
        }
        // Opens the terms screen with row 80; onActivityResult checks for request code 1 on
        // return.
        termsLinkText?.setOnClickListener {
            val intent = Intent(activity, StaticActivity::class.java)
            intent.putExtra("row", 80)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivityForResult(intent, 1)
        }
        pageIndex = 0
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {

            }

            // As soon as a drag starts without the terms checked, the pager is sent back to page
            // 0, so the first page cannot be swiped past.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    val termsCheckBox = termsCheckBox
                    if (termsCheckBox == null || !termsCheckBox.isChecked) {
                        val pager: ViewPager? = getPager(this@OnboardingIntroActivity)
                        pager?.setCurrentItem(0, true)
                    }
                }
            }
        })
        chooseProfileButton?.setTypeface(
            FontManager.getInstance()
                .getTypeface("fonts/poppins_regular.otf", assets), Typeface.BOLD
        )
        // Each handler receives this activity explicitly and checks the current page itself.
        secondaryButton?.setOnClickListener { view -> onNextClick(this, view) }
        chooseProfileButton?.setOnClickListener { view -> onPrimaryButtonClick(this, view) }
        bottomSkipView?.setOnClickListener { view -> onQuestionnaireClick(this, view) }
        topSkipView?.setOnClickListener { view -> onTopSkipClick(this, view) }
        pageIndexApplied = false
        commitPreferences()
    }

    private fun commitPreferences() {
        val editor =
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
        editor.apply()
    }

    /**
     * Leaves without calling completeOnboarding, so the startFirstTime and user_agreed preferences
     * keep their old values.
     */
    private fun onTopSkipClick(onboardingIntroActivity: OnboardingIntroActivity, view: View) {
        onboardingIntroActivity.openNextScreen()
    }

    private fun onQuestionnaireClick(onboardingIntroActivity: OnboardingIntroActivity, view: View) {
        // Acts only on page 2, logging questionnaire_started with the connection parameters before
        // leaving.
        if (pager != null && pager?.getCurrentItem() == 2) {
            val params = codecheckApp.connectionParams
            codecheckApp.logEventWithMapAndConnection(
                "questionnaire_started",
                params
            )
            onboardingIntroActivity.openNextScreen()
        }
    }

    /**
     * Advances one page per tap from 0 up to 3; on page 2 it also starts the notification
     * permission step, which ends onboarding.
     */
    private fun onPrimaryButtonClick(onboardingIntroActivity: OnboardingIntroActivity, view: View) {
        if (pager != null && pager!!.getCurrentItem() == 0) {
            pager?.setCurrentItem(1)
        } else if (pager != null && pager!!.getCurrentItem() == 1) {
            pager?.setCurrentItem(2)
        } else if (pager != null && pager!!.getCurrentItem() == 2) {
            pager?.setCurrentItem(3)
            onboardingIntroActivity.requestNotificationPermission()
        }
    }

    /**
     * Acts only on page 2, leaving for the next screen and completing onboarding without asking
     * for notification permission; the finish() inside openNextScreen does not stop
     * completeOnboarding from running.
     */
    private fun onNextClick(activity: OnboardingIntroActivity, view: View) {
        if (activity.pager != null && activity.pager?.getCurrentItem() == 2) {
            activity.pager?.setCurrentItem(3)
            activity.openNextScreen()
            activity.completeOnboarding()
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that, or
        // when it is already granted, onboarding finishes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission not yet granted, request it
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    REQ_CODE_PERMISSION_NOTIFICATIONS
                )
            } else {
                // Permission already granted
                openNextScreen()
                completeOnboarding()
            }
        } else {
            openNextScreen()
            completeOnboarding()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Granted and refused lead to the same steps, so a refusal does not block onboarding;
        // other request codes go only to the superclass.
        if (requestCode == REQ_CODE_PERMISSION_NOTIFICATIONS) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Notification permission granted
                openNextScreen()
                completeOnboarding()
            } else {
                // Notification permission denied
                openNextScreen()
                completeOnboarding()
            }
        }
    }

    /**
     * Records completion, so later shortcut launches go straight to their screen in onCreate.
     */
    private fun markFirstTimeDone() {
        val prefs =
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
        prefs.putBoolean("startFirstTime", false)
        prefs.putBoolean("user_agreed", true)
        prefs.apply()
    }

    /**
     * Analytics is initialised before the two connection events are logged; crash reporting is
     * then enabled and the completion preferences are written last.
     */
    private fun completeOnboarding() {
        codecheckApp.initAnalytics()
        codecheckApp.logConnectionEvent("onboarding_completed")
        codecheckApp.logConnectionEvent("questionnaire_started")
        codecheckApp.enableCrashlytics()
        markFirstTimeDone()
    }

    override fun onStart() {
        super.onStart()
        // A pageIndex extra opens the pager at that page without animation; extras without that
        // key leave the pager where it is.
        if (!pageIndexApplied) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras()
                        ?.containsKey("pageIndex") == true
                ) {
                    val pageIndex = getIntent().getExtras()
                        ?.getInt("pageIndex", 0) ?: 0
                    pager?.setCurrentItem(pageIndex, false)
                    pageIndexApplied = true
                }
            }
        }
    }

    /**
     * The text colour is always #47CF96, whatever background drawable is given.
     */
    fun updateSecondaryButton(visibility: Int, isClickable: Boolean, @DrawableRes color: Int, @StringRes text: Int) {
        secondaryButton?.visibility = visibility
        secondaryButton?.isClickable = isClickable
        this.secondaryButton?.setBackgroundResource(color)
        this.secondaryButton?.setText(text)
        this.secondaryButton?.setTextColor(Color.parseColor("#47CF96"))
    }

    fun updatePrimaryButton(
        isClickable: Boolean, @DrawableRes color: Int, @StringRes text: Int
    ) {
        this.chooseProfileButton?.isClickable = isClickable
        this.chooseProfileButton?.setBackgroundResource(color)
        this.chooseProfileButton?.setText(text)
    }

    fun updateBottomSkipView(visibility: Int, @StringRes text: Int) {
        this.bottomSkipView?.visibility = visibility
        this.bottomSkipView?.setText(text)
    }

    fun updateTopSkipView(visibility: Int, @StringRes text: Int) {
        this.topSkipView?.visibility = visibility
        this.topSkipView?.setText(text)
    }

    /**
     * Sets the page count first, then the current page as a float.
     */
    fun updatePageIndicator(currentPage: Float, pageCount: Int) {
        this.pageIndicator?.setPageCount(pageCount)
        this.pageIndicator?.setCurrentPage(currentPage)
    }
    fun setTermsGroupVisibility(visibility: Int) {
        termsGroup?.visibility = visibility
    }
    public fun hideTermsSkipText() {
        if (termsSkipText != null) termsSkipText!!.visibility = View.GONE
    }

    public fun showTermsText() {
        linkifyTermsText(termsSkipText)
    }

    /**
     * Turns the skip_login_clickable_1 phrase inside onboarding_slide1_msg2 into a link to the
     * terms screen (row 80). end is the index of the phrase's last character, and the span runs
     * from start to end + 1 exclusive. For text "Read the terms" and phrase "terms", start is 9,
     * end is 13 and the span is [9, 14). If the phrase is absent, start is -1 and no span is set.
     */
    fun linkifyTermsText(termsSkipText: TextView?) {
        val text = resources.getString(R.string.onboarding_slide1_msg2)
        val click = getResources().getString(R.string.skip_login_clickable_1)
        val start = text.indexOf(click, 0, false)
        val end = getString(R.string.skip_login_clickable_1).length + start - 1
        // LinkMovementMethod lets the ClickableSpan receive taps, and BufferType.SPANNABLE lets
        // the text be cast to Spannable below.
        termsSkipText?.movementMethod = LinkMovementMethod.getInstance()
        termsSkipText?.setText(text, TextView.BufferType.SPANNABLE)
        // A transparent highlight avoids a coloured box behind the link while it is pressed.
        if (termsSkipText != null) termsSkipText.highlightColor = Color.TRANSPARENT
        val spans = (termsSkipText?.text as Spannable)
        val click1: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(activity, StaticActivity::class.java)
                intent.putExtra("row", 80)
                startActivity(intent)
            }

            // Draws the link in the underline_url colour with no underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = resources.getColor(R.color.underline_url)
            }
        }
        if (start >= 0 && start < end) spans.setSpan(click1, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // On return from the terms screen, a checked box records acceptance in termsAccepted; an
        // unchecked box leaves the flag unchanged.
        if (requestCode == 1) {
            if (termsCheckBox != null) {
                if (termsCheckBox!!.isChecked) termsAccepted = true
            }
        }
    }

    /**
     * Goes to the category screen for the recently shortcut, the scan screen for the scan shortcut
     * and MainActivity otherwise, slides it in from below and finishes this activity.
     */
    fun openNextScreen() {
        val next: Intent
        if (intent.hasExtra("recently_shortcut")) {
            next = Intent(this, CategoryActivity::class.java)
            next.putExtra("recently_shortcut", true)
        } else if (intent.hasExtra("scan_shortcut")) {
            next = Intent(this, ScanActivity::class.java)
        } else {
            next =
                    Intent(this, MainActivity::class.java)
        }
        startActivity(next)
        overridePendingTransition(R.animator.slide_in_up, R.animator.no_change)
        finish()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the page change listener added in onCreate, which holds a reference to this
        // activity.
        if (pager != null) pager!!.clearOnPageChangeListeners()
    }

    companion object {
        private val TAG = OnboardingIntroActivity::class.java.getSimpleName()

        private const val PAGES_COUNT = 3
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQ_CODE_PERMISSION_NOTIFICATIONS = 99

        /**
         * Kept in the companion, so all instances share it and it outlives the activity; other
         * code reads it through isTermsAccepted.
         */
        private var termsAccepted = false

        fun isTermsAccepted(): Boolean {
            return termsAccepted
        }

        /**
         * Lets the page change listener reach the pager of a given activity.
         */
        internal fun getPager(activity: OnboardingIntroActivity): ViewPager? {
            return activity.pager
        }
    }
}
