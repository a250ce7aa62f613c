/*
 * Base class for the app's activities: it applies the saved locale and view wrapping when a
 * context is attached, sets up the status bar in onCreate, and while the activity is resumed it
 * listens for push-message and test broadcasts. Two statics are shared by every subclass:
 * codecheckApp is assigned in onCreate, and currentActivity is assigned in onStart and onResume.
 * The class also supplies navigation helpers, custom action bars, bottom-navigation profile icons,
 * Google sign-in, banner bookkeeping and toasts. A review dialog is gated by remote campaign
 * settings and kept as one Dialog that the start, positive and negative steps rebind in turn.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarItemView;

import app.ui.FontManager;
import app.ui.LocaleHelper;
import app.util2.CustomTypefaceSpan;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.Product;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newlogin.LoginMethod;
import info.codecheck.android.ui.newsfeed.MainActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import info.codecheck.android.model.SessionManager;
import info.codecheck.android.model.User;
import com.bumptech.glide.request.target.SimpleTarget;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.bumptech.glide.request.transition.Transition;

/**
 * Subclasses override screenName() so a review campaign can target them, and override
 * scrollToBottom() so the test broadcast can act on them.
 */
public class BaseActivity extends AppCompatActivity {
	// Our custom intents messages

	public static final String WEB_URL_BASE = "http://www.scanner-portal.example";
	public static final String APP_URI_BASE = "android-app://scanner.example";
	private static final String TAG = "BaseActivity";
	public static final String ACTION_SCAN_SCREEN_WHITE_BACKGROUND = "info.codecheck.android.WHITE_BACKGROUND";
	public static final String ACTION_PUSH_MSG_RECEIVED = "info.codecheck.android.PUSH_MSG_RECEIVED";
	// SCROLL_TO_BOTTOM is used only for the scenario test, not for the real app
	public static final String ACTION_SCROLL_TO_BOTTOM = "info.codecheck.android.test.SCROLL_TO_BOTTOM";
	// Test intents only
	public static final String ACTION_OPEN_SCREEN = "info.codecheck.android.test.OPEN_SCREEN";
	/**
	 * Request code for the Google sign-in activity; a subclass must compare it against the code it
	 * receives in onActivityResult.
	 */
	protected static final int RC_SIGN_IN = 9001;

	/**
	 * Created in onCreate; toggleFullscreenWebView switches its status and navigation bar tints
	 * off in fullscreen and back on afterwards.
	 */
	protected SystemBarTintManager tintManager;
	/**
	 * Static so that static helpers such as isGerman can reach the application without an
	 * instance; it stays null until the first BaseActivity runs onCreate.
	 */
	public static CodecheckApplication codecheckApp;

	/**
	 * Created in onCreate, but only registered with LocalBroadcastManager between onResume and
	 * onPause.
	 */
	private BroadcastReceiver pushMessageReceiver;
	/**
	 * Registered as a system receiver, not exported, while the activity is resumed; it drives
	 * openItemFromIntent and scrollToBottom from test broadcasts.
	 */
	private BroadcastReceiver testMonkey;

	/**
	 * True only between onResume and onPause; showToast and showLoadErrorToast stay silent while
	 * it is false.
	 */
	private boolean isActivityVisible;
	/**
	 * Guards against registering the push receiver twice, or unregistering it when it was never
	 * registered.
	 */
	private boolean isPushMessageRegistered;
	/**
	 * Stays false when registration threw, so the next onResume tries again and onPause does not
	 * unregister.
	 */
	private boolean isTestMonkeyRegistered;
	/**
	 * Null until initializeGoogleLogin runs; googleSignIn and logoutGoogle both need it to be set.
	 */
	public GoogleSignInClient mGoogleSignInClient;
	/**
	 * Built by showReviewAlertStart and reused by the positive and negative steps, which rebind
	 * the same dialog instead of opening a new one.
	 */
	private Dialog reviewDialog;
	/**
	 * Last BaseActivity to pass onStart or onResume; this class never clears it, so it can refer
	 * to an activity that is paused or finished.
	 */
	public static BaseActivity currentActivity;

	/**
	 * Tracks the state set by toggleFullscreenWebView so that repeating the same request does
	 * nothing.
	 */
	private boolean isInFullscreenMode;

	/**
	 * Reads the id from the intent that started the activity; a subclass that receives a later
	 * intent must pass it to the two-argument overload itself.
	 */
	protected long getDirectSchemeOpenId(String expected) {
		return getDirectSchemeOpenId(expected, getIntent());
	}

	/**
	 * Returns 0 for any intent that does not match, so 0 cannot serve as a real id. Example: an
	 * ACTION_VIEW intent whose data has host "product" and the single path segment "42" returns 42
	 * when expected is "product", and returns 0 for any other expected host.
	 */
	protected long getDirectSchemeOpenId(String expected, Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (intent.getData() != null) {
				String host = intent.getData().getHost();
				List<String> pathSegments = intent.getData().getPathSegments();
				// A path with no segment or with more than one segment counts as a non-match.
				if (host != null && pathSegments != null
						&& pathSegments.size() == 1) {
					Long id;
					// The number is parsed before the host is compared, so a non-numeric segment
					// returns 0 whatever the host is.
					try {
						id = Long.parseLong(pathSegments.get(0));
					} catch (NumberFormatException e) {
						return 0;
					}
					if (host.equals(expected)) {
						return id;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Static accessor used by the dialog click listeners and by callers in the same package to
	 * reach the private dialog field.
	 */
	static Dialog getReviewDialog(BaseActivity activity) {
		return activity.reviewDialog;
	}

	/**
	 * Static entry point that routes a test OPEN_SCREEN broadcast to the private
	 * openItemFromIntent.
	 */
	static void dispatchTestIntent(BaseActivity activity, Intent intent) {
		activity.openItemFromIntent(intent);
	}

	/**
	 * Called from onCreate after the window exists; it makes the window draw the status bar
	 * background and colours that bar black.
	 */
	private void applyTransparentStatusBar() {
		Window window = getActivity().getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// setStatusBarColor only has an effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, and
		// the translucent flag has to be cleared for the colour to show.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.black));
	}

	/**
	 * The picture file is keyed by account, so each signed-in email reads its own picture; a
	 * missing or empty email falls back to the shared "profile.jpg".
	 */
	private String getProfilePicFileName() {
		String email = codecheckApp.getUserEmailAddress();
		if (email == null || email.isEmpty()) {
			return "profile.jpg";
		}
		// hashCode can be negative, which gives a name such as "-123_profile.jpg"; two emails
		// whose hashes collide map to the same file.
		return email.hashCode() + "_profile.jpg";
	}

	private void onScanButtonClick(View view) {
		openScanActivity();
	}

	public static BaseActivity getCurrentActivity(){
		return currentActivity;
	}

	private boolean isLgeMenuKey(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			"LGE".equalsIgnoreCase(Build.BRAND);
		}
		return false;
	}

	/**
	 * Builds a stub model holding only the id, with empty text fields, and opens the matching
	 * detail screen, which has to load the rest. Example: item "news" with id 7 opens NewsActivity
	 * with a NewsItem whose id is 7.
	 */
	private void openItemFromIntent(final Intent intent) {
		final String type = intent.getStringExtra("item");
		// A missing "id" extra gives 0.
		final long id = intent.getLongExtra("id", 0);
		Intent dest;
		if ("product".equals(type)) {
			dest = new Intent(this, ProductActivity.class);
			Product product = new Product();
			product.name = "";
			product.subtitle = "";
			product.id = id;
			dest.putExtra("product", product);
		} else if ("news".equals(type)) {
			dest = new Intent(this, NewsActivity.class);
			NewsItem newsItem = new NewsItem();
			newsItem.title = "";
			newsItem.headline = "";
			newsItem.id = id;
			dest.putExtra("news-item", newsItem);
		} else {
			Log.w("TestMonkey", "Unsupported item type: " + type);
			return;
		}
		startActivity(dest);
	}

	/**
	 * Static check on the app's language code, used by displayReviewIfNeeded to enforce the
	 * Germany-only campaign option.
	 */
	public static boolean isGerman() {
		Context context;
		// Uses the application context when codecheckApp exists, and otherwise falls back to the
		// application context of the current activity.
		if (codecheckApp != null && codecheckApp.getApplicationContext() != null) {
			context = codecheckApp.getApplicationContext();
		}
		else {
			context = getCurrentActivity();
			if (context != null && context.getApplicationContext() != null) {
				context = context.getApplicationContext();
			}
		}
		// Compares only the two-letter language code, ignoring case, so "de" and "DE" both match.
		return LocaleHelper.getLanguage2(context).equalsIgnoreCase("de");
	}
	/**
	 * Fills the shared review dialog with title, image and button texts and attaches the three
	 * listeners; reviewDialog must already have been built by showReviewAlertStart.
	 */
	private void bindReviewDialog(
			ReviewDialogContent content,
			View.OnClickListener onButton2Click,
			View.OnClickListener onButton3Click,
			View.OnClickListener onCloseClick
	) {
		TextView textView = (TextView) reviewDialog.findViewById(R.id.textView3);
		textView.setText(content.title);
		ImageView imageView = (ImageView) reviewDialog.findViewById(R.id.imageView4);
		imageView.setImageResource(content.imageResId);

		ImageView btnClose = (ImageView) reviewDialog.findViewById(R.id.closeReview);
		Button btn2 = (Button) reviewDialog.findViewById(R.id.button2);
		btn2.setText(content.button2Text);
		Button btn3 = (Button) reviewDialog.findViewById(R.id.button3);
		btn3.setText(content.button3Text);

		// Setting new listeners replaces those from the previous step, which is how one dialog
		// moves from the start step to the positive or negative step.
		btnClose.setOnClickListener(onCloseClick);
		btn2.setOnClickListener(onButton2Click);
		btn3.setOnClickListener(onButton3Click);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The locale is applied first and the result is then wrapped by ViewPump, so inflated
		// views pass through ViewPump's interceptors while resolving resources in the saved
		// locale.
		Context contextWithLocale = LocaleHelper.applySavedLocale(base);
		super.attachBaseContext(ViewPumpContextWrapper.wrap(contextWithLocale));
	}

	/**
	 * Turns the third bottom-navigation item (index 2) into an enlarged scan button that sticks
	 * out above the bar, and makes clicks on its icon open the scan screen.
	 */
	protected void changeScanNavigationItem(BottomNavigationView navigation) {
		// Get the item and set its icon.
		MenuItem item = navigation.getMenu().getItem(2);
		// The item's view is found through the menu item's id, and the icon inside it through the
		// Material library's icon view id.
		NavigationBarItemView navigationBarMenuItemView = (NavigationBarItemView) navigation.findViewById(item.getItemId());
		ImageView icon = (ImageView) navigationBarMenuItemView.findViewById(R.id.navigation_bar_item_icon_view);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.scan_icon_vector));
		// Sizes in dp are converted to pixels for the current density. Example: at density 2.0 the
		// icon becomes 160 by 160 px with a 40 px bottom margin.
		int NEW_WIDTH = 80;
		int NEW_BOTTOM = 20;
		int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NEW_WIDTH,
				getResources().getDisplayMetrics());
		FrameLayout.LayoutParams layoutParamsMenuIcon = (FrameLayout.LayoutParams) icon.getLayoutParams();
		layoutParamsMenuIcon.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NEW_BOTTOM,
				getResources().getDisplayMetrics());
		layoutParamsMenuIcon.width = newWidth;
		layoutParamsMenuIcon.height = newWidth;
		icon.setLayoutParams(layoutParamsMenuIcon);

		// An icon larger than the bar would be cut off at the bar's bounds, so clipping is turned
		// off on the bar's whole subtree.
		recursiveClipChildrenAndClipToPadding(navigation, true);
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		ViewGroup parent = (ViewGroup) navigation.getParent();
		// Clipping is also turned off on each ancestor up to, but not including, the content view;
		// each of these calls walks its whole subtree again.
		for (; parent != null && parent != content; parent = (ViewGroup) parent.getParent()) {
			recursiveClipChildrenAndClipToPadding(parent, true);
		}
		icon.setOnClickListener(view -> onScanButtonClick(view));
	}

	/**
	 * Shows the review prompt at most once per campaign name, and only on the screen the campaign
	 * names and when the audience rules pass.
	 */
	public void displayReviewIfNeeded() {
		CCFirebaseAnalitycs ccFirebaseAnalitycs = CCFirebaseAnalitycs.Companion.getInstance();
		// Because && binds tighter than ||, this returns when the campaign is Germany-only and the
		// language is not German, or when the campaign is not active.
		if (
				ccFirebaseAnalitycs != null &&
						ccFirebaseAnalitycs.isGermanyOnly() && !isGerman() ||
						!ccFirebaseAnalitycs.isActive()
		)
			return;
		// Pro-only campaigns are shown only to subscribed users.
		if (ccFirebaseAnalitycs.isProUsersOnly()) {
			SubscriptionManager.Companion companion = SubscriptionManager.Companion;
			SubscriptionManager subscriptionManager = companion.getInstance();
			if (!subscriptionManager.isSubscribed())
				return;
		}
		CCFirebaseAnalitycs.CodecheckAppScreen screen =
				ccFirebaseAnalitycs.getOccurScreen();
		String reviewCampaign = ccFirebaseAnalitycs.getCampaignName();
		// Screens are compared by identity; the default screenName() returns none, so a subclass
		// must override it to be targeted.
		if (screen == null || reviewCampaign == null || screen != this.screenName())
			return;
		// The campaign name is used as a key in the app preferences; if that key is present, the
		// prompt was already shown.
		if (reviewAsked(reviewCampaign))
			return;
		// The key is recorded before the dialog opens, so closing the dialog or the app without
		// answering still counts as asked.
		reviewOccured(reviewCampaign);
		showReviewAlertStart();
	}

	public Activity getActivity(){
		return this;
	}

	public CodecheckApplication getCodecheckApp() {
		return codecheckApp;
	}

	/**
	 * Returns a new ARGB_8888 bitmap the same size as the input, with everything outside a circle
	 * made transparent. Example: a 100 by 100 image gets a circle centred at (50, 50) with radius
	 * 50; the radius comes from the width only.
	 */
	public Bitmap getCroppedBitmap(Bitmap image) {
		Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());

		paint.setAntiAlias(true);
		// The canvas is cleared to fully transparent first, so pixels outside the circle stay
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The circle acts as a mask: its colour never shows in the result, only its coverage
		// counts.
		canvas.drawCircle(image.getWidth() / 2, image.getHeight() / 2, image.getWidth() / 2, paint);
		// SRC_IN keeps source pixels only where the destination, the circle, is already drawn,
		// which crops the image to the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(image, rect, rect, paint);
		return output;
	}

	/**
	 * Loads the profile picture saved for the current email from the app's private "imageDir"
	 * directory; returns null when the file is absent or cannot be read.
	 */
	public Bitmap getProfilePicFromInternalStorage() {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File picture = new File(directory, getProfilePicFileName());

		// When the file is missing, the method returns before trying to open a stream.
		if (!picture.exists()) return null;

		// try-with-resources closes the stream even if decoding fails; decodeStream itself can
		// still return null for data it cannot decode.
		try (FileInputStream in = new FileInputStream(picture)) {
			return BitmapFactory.decodeStream(in);
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null unless the app has a session and SessionManager has a current session with a
	 * user.
	 */
	public String getUserNameforNavigation(){
		User user = null;
		if (codecheckApp.getSession() != null) {
			if (SessionManager.getInstance().getCurrentSession() != null)
				user = SessionManager.getInstance().getCurrentSession().getUser();
		}
		if (user != null) {
			String userName = user.getName();
			// A user with an empty or null name gets the localized anonymous label instead.
			if (user.getName() == null || user.getName().length()==0){
				userName = (String) getText(R.string.personalization_settings_anonymous);
			}
			if (userName != null){
				return userName;
			}
		}
		return null;
	}

	/**
	 * Opens the Google account picker; the result arrives in the subclass's onActivityResult under
	 * RC_SIGN_IN.
	 */
	protected void googleSignIn (){
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * Must run before googleSignIn or logoutGoogle. It asks for email, profile, an ID token for
	 * the configured web client id, and the birthday-read scope.
	 */
	protected void initializeGoogleLogin(){
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestScopes(new Scope("https://www.googleapis.com/auth/user.birthday.read"))
				.build();

		// Build a GoogleSign In Client with options specified by gso
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
	}

	/**
	 * Reflects the onResume and onPause flag.
	 */
	public boolean isActivityVisible(){
		return isActivityVisible;
	}
	/**
	 * Ad-free status comes straight from the subscription state at the time of the call.
	 */
	public boolean isAddfree(){ return SubscriptionManager.Companion.getInstance().isSubscribed();}

	/** Whether this screen lets an interstitial ad show over it; a result screen sets false. */
	protected boolean canShowInterstitial = true;

	/**
	 * Lets a subclass or a caller turn interstitials off for this screen at runtime.
	 */
	public void setCanShowInterstitial(boolean canShow){ canShowInterstitial = canShow; }

	/** The banners of the older ad system this screen made, in order; createBanner gives null on an ad-free screen. */
	private final java.util.List<info.codecheck.android.ui.util.BannerAd> banners = new java.util.ArrayList<>();

	/**
	 * The ad controller decides whether a banner exists; only non-null banners are stored, so list
	 * indexes count only the banners that were actually made.
	 */
	public info.codecheck.android.ui.util.BannerAd createBanner(GoogleAdController.AdSlot slot) {
		info.codecheck.android.ui.util.BannerAd banner = codecheckApp.getAdController().createBanner(this, slot);
		if (banner != null) banners.add(banner);
		return banner;
	}

	/**
	 * An index at or beyond the number of stored banners gives null; the index must not be
	 * negative.
	 */
	public info.codecheck.android.ui.util.BannerAd getBannerAtIndex(int index) {
		return index < banners.size() ? banners.get(index) : null;
	}

	/**
	 * Shows the dialog on the UI thread of the current activity rather than this one, so it can be
	 * called from a background callback.
	 */
	protected void loginProblemDialog(){
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				(new androidx.appcompat.app.AlertDialog.Builder(getCurrentActivity())
						.setMessage(
								R.string.login_problem)
						.setNegativeButton(R.string.title_cancel_btn, null)
						.create()).show();
			}
		});

	}

	/**
	 * The sign-out result is ignored; mGoogleSignInClient must have been set by
	 * initializeGoogleLogin.
	 */
	public void logoutGoogle(){

		mGoogleSignInClient.signOut()
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
					}
				});
	}

	/**
	 * Same pattern as loginProblemDialog: the dialog is posted to the current activity's UI
	 * thread.
	 */
	protected void noInternetConnectionDialog(){
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				(new androidx.appcompat.app.AlertDialog.Builder(getCurrentActivity())
						.setMessage(
								R.string.no_internet)
						.setNegativeButton(R.string.title_cancel_btn, null)
						.create()).show();
			}
		});

	}

	/**
	 * Assigns the shared statics before anything else uses them, then builds the two receivers;
	 * registering them waits until onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		codecheckApp = (CodecheckApplication) getApplication();
		tintManager = new SystemBarTintManager(this);

		// set status bar color to transparent so as the drawer image slides
		// behind the status bar
		applyTransparentStatusBar();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Expects a NewsItem under the "news" extra and asks whether to open it; "show" opens the
		// article and "abort" only closes the dialog.
		pushMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final NewsItem newsItem = (NewsItem) intent.getExtras().get(
						"news");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BaseActivity.this);
				builder.setTitle(newsItem.title);
				builder.setMessage(R.string.notification);
				builder.setPositiveButton(R.string.show,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								// openNewsEntry flags the article to return to the main screen on
								// back, because it was opened from a notification dialog.
								openNewsEntry(newsItem);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.abort,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		};

		// Handles only the two test actions; any other action is ignored.
		testMonkey = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_OPEN_SCREEN.equals(intent.getAction())) {
					dispatchTestIntent(BaseActivity.this, intent);
				} else if (ACTION_SCROLL_TO_BOTTOM.equals(intent.getAction())) {
					scrollToBottom();
				}

			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return isLgeMenuKey(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (isLgeMenuKey(keyCode)) {
			openOptionsMenu();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * action_home restarts the main screen with the "OPEN_HOME" action and finishes this activity,
	 * while the up arrow only finishes it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_home:
				Intent intent = new Intent(this, MainActivity.class);
				intent.setAction("OPEN_HOME");
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in,
						R.anim.fade_out_bottom);
				finish();
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Undoes everything onResume did, so nothing stays registered while the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The tracking flag lives on the shared application; the next activity's onResume sets it
		// again after this onPause, so it stays true while any BaseActivity is in front.
		codecheckApp.trackingEnabled = false;

		isActivityVisible = false;
		if (isPushMessageRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver);
			isPushMessageRegistered = false;
		}

		if (isTestMonkeyRegistered) {
			unregisterReceiver(testMonkey);
			isTestMonkeyRegistered = false;
		}
	}

	/**
	 * Runs on every return to the foreground; the flags keep receivers from being registered twice
	 * across repeated resume and pause cycles.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set here as well as in onStart, so the field points at the activity now in front even
		// when it resumes without a new start.
		currentActivity = this;
		codecheckApp.trackingEnabled = true;
		isActivityVisible = true;
		if (!isPushMessageRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_PUSH_MSG_RECEIVED);
			LocalBroadcastManager.getInstance(this).registerReceiver(pushMessageReceiver,
					filter);
			isPushMessageRegistered = true;
		}

		// The test receiver is registered as not exported, so only broadcasts from inside the app
		// reach it.
		if (!isTestMonkeyRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_OPEN_SCREEN);
			filter.addAction(ACTION_SCROLL_TO_BOTTOM);
			// If registration throws IllegalArgumentException the flag stays false and the
			// activity simply runs without the test receiver.
			try {
				registerReceiver(testMonkey, filter, Context.RECEIVER_NOT_EXPORTED);
				isTestMonkeyRegistered = true;
			} catch (IllegalArgumentException e) {
				isTestMonkeyRegistered = false;
			}
		}
	}

	/**
	 * Records this activity as current as soon as it becomes visible, before onResume.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		currentActivity = this;
	}

	/**
	 * Replaces this screen with the main screen and tells it not to show its one-time no-internet
	 * notice.
	 */
	protected void openHomeActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("showNoInternetOnce", false);
		startActivity(intent);
		finish();
	}

	/**
	 * The no_change animations on both sides make the screen switch without a visible transition;
	 * the other tab helpers below follow the same pattern.
	 */
	protected void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.no_change, R.animator.no_change);
	}

	protected void openMoreActivity() {
		Intent intent = new Intent(this, MoreActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.no_change, R.animator.no_change);
	}

	/**
	 * Opens an article sliding up from the bottom; the flag asks NewsActivity to go to the main
	 * screen when the user leaves it.
	 */
	protected void openNewsEntry(NewsItem item) {
		Intent intent = new Intent(this, NewsActivity.class);
		intent.putExtra("news-item", item);
		intent.putExtra("shouldOpenMainActivityOnBack", true);
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_up, R.animator.no_change);
	}

	protected void openPersonalizationSettingsActivity() {
		Intent intent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.no_change, R.animator.no_change);
	}

	protected void openRootCategoryActivity() {
		Intent intent = new Intent(this, RootCategoryActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.no_change, R.animator.no_change);
	}

	protected void openScanActivity() {
		Intent intent = new Intent(this, ScanActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.no_change, R.animator.no_change);
	}

	/**
	 * Hands off to the application, which opens the app-store rating page; it is called from the
	 * positive review step.
	 */
	void rate() {
		codecheckApp.openAppStoreRating(this);
	}

	/**
	 * firstRun decides whether vg itself is changed; every ViewGroup below it is changed either
	 * way. Plain views are skipped because clipping flags apply only to ViewGroups.
	 */
	protected void recursiveClipChildrenAndClipToPadding (ViewGroup vg, boolean firstRun) {
		if (firstRun) {
			vg.setClipChildren(false);
			vg.setClipToPadding(false);
		}
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			if (!(child instanceof ViewGroup)) {
				continue;
			}
			ViewGroup group = (ViewGroup) child;
			group.setClipChildren(false);
			group.setClipToPadding(false);
			recursiveClipChildrenAndClipToPadding(group, false);
		}
	}

	/**
	 * True when the campaign key was ever written by reviewOccured; the stored value is not read.
	 */
	Boolean reviewAsked(String key) {
		SharedPreferences sharedPrefs = getCodecheckApp().getPreferences();
		return sharedPrefs.contains(key);
	}

	/**
	 * Builds a bare dialog from dialog_review: it has no title bar, a transparent window
	 * background so the layout's own shape shows, and it cannot be cancelled, so only its buttons
	 * close it.
	 */
	public Dialog reviewDialogBuild() {
		Dialog reviewDialog = new Dialog(this);
		reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		reviewDialog.setContentView(R.layout.dialog_review);
		reviewDialog.setCancelable(false);
		reviewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return reviewDialog;
	}

	/**
	 * apply() writes the preference asynchronously, but the in-memory value is visible at once, so
	 * reviewAsked sees it straight away.
	 */
	void reviewOccured(String key) {
		SharedPreferences sharedPrefs = getCodecheckApp().getPreferences();
		sharedPrefs.edit().putBoolean(key, true).apply();
	}
	
	/**
	 * Records a Google login in the application state; the photo and email are only overwritten
	 * when the account provides them, so earlier stored values survive otherwise.
	 */
	public void saveGoogleLoginSuccessParameter(GoogleSignInAccount account,LoginHash loginHash){
		codecheckApp.setEmailOnTheWayFlags(false);
		codecheckApp.setSocialLogin(true);
		codecheckApp.setEmailLogin(false);
		codecheckApp.setLoginMethod(LoginMethod.GOOGLE);
		// Check if user has profile photo
		Uri userPhotoUrl = account.getPhotoUrl();
		if(userPhotoUrl != null){
			codecheckApp.setUserProfilePhoto(userPhotoUrl.toString());
		}
		// Check if user has email address
		String userEmail = account.getEmail();
		// The stored email also decides which local profile-picture file getProfilePicFileName
		// picks.
		if(userEmail != null){
			codecheckApp.setUserEmailAddress(userEmail);
		}

	}




	/**
	 * Text and image for one step of the review dialog; the constructor takes the image second,
	 * before the two button texts.
	 */
	class ReviewDialogContent {
		String title;
		String button2Text;
		String button3Text;
		int imageResId;

		public ReviewDialogContent(String title,int imageResId, String button2Text, String button3Text) {
			this.title = title;
			this.imageResId = imageResId;
			this.button2Text = button2Text;
			this.button3Text = button3Text;
		}
	}

	/**
	 * Default screen id, which no review campaign can match until a subclass overrides it.
	 */
	public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
		return CCFirebaseAnalitycs.CodecheckAppScreen.none;
	}
	/**
	 * Hook for the test SCROLL_TO_BOTTOM broadcast; by default it does nothing.
	 */
	protected void scrollToBottom() { }

	/**
	 * The first title gets the regular font in bold and the second gets it in regular weight.
	 */
	public void setDetailTitlesFont(TextView title1, TextView title2) {
		Typeface customFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
		title1.setTypeface(customFont, Typeface.BOLD);
		title2.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()));
	}

	/**
	 * Every title set through this activity is shown in the Poppins font by spanning the whole
	 * text.
	 */
	@Override
	public void setTitle(CharSequence title) {
		SpannableString subTitle = new SpannableString(title);
		// The span covers index 0 up to the length; for an empty title the span is empty.
		subTitle.setSpan(new CustomTypefaceSpan(this, "poppins_regular.otf"), 0, subTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		super.setTitle(subTitle);
	}

	/**
	 * Null views are skipped, so layouts without one of the two text views still work; both titles
	 * end up bold.
	 */
	public void setTitlesFontsInActionBar(TextView title1, TextView title2) {
		if (title1 != null) {
			Typeface customFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
			title1.setTypeface(customFont, Typeface.BOLD);
		}
		if (title2 != null) {
			Typeface customFont = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
			title2.setTypeface(customFont, Typeface.BOLD);
		}
	}

	/**
	 * Replaces the action bar with prod_custom_action_bar; when there is no support action bar the
	 * method does nothing. info additionally shows the ingredient detail area.
	 */
	protected void setUpCustomActionBar(String title, boolean info) {

		// Inflated with no parent, so the root's layout params come from setCustomView, not from
		// the XML.
		View customView = getLayoutInflater().inflate(
				R.layout.prod_custom_action_bar, null);
		ActionBar bar = getSupportActionBar();

		if (bar != null) {

			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setCustomView(customView);
			// setDisplayOptions with a single flag replaces all display options, leaving only the
			// custom view enabled.
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			// Views are looked up through the activity, which works only because setCustomView has
			// already put them into the window's hierarchy.
			TextView title2 = (TextView) findViewById(R.id.text_title);
			title2.setText(title);
			TextView prodTitle = (TextView) findViewById(R.id.prod);
			setTitlesFontsInActionBar(prodTitle,title2);


			LinearLayout back = (LinearLayout) findViewById(R.id.action_bar_back_btn);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			if (info) {
				LinearLayout detailLayout = (LinearLayout) findViewById(R.id.ingredient_detail_layout);
				detailLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Same setup as setUpCustomActionBar, using the category action-bar layout and without the
	 * detail area.
	 */
	protected void setUpCustomActionBarForCategories(String title) {
		View customView = getLayoutInflater().inflate(
				R.layout.main_category_custom_action_bar, null);
		ActionBar bar = getSupportActionBar();

		if (bar != null) {

			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setCustomView(customView);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			TextView title2 = (TextView) findViewById(R.id.title);
			title2.setText(title);
			TextView textCategories = (TextView) findViewById(R.id.menu);
			setTitlesFontsInActionBar(textCategories,title2);


			LinearLayout back = (LinearLayout) findViewById(R.id.action_bar_back_btn);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}
	}
	/**
	 * Same setup, using the menu action-bar layout.
	 */
	protected void setUpCustomActionBarForMenu(String title) {
		View customView = getLayoutInflater().inflate(
				R.layout.custom_action_bar_menu, null);
		ActionBar bar = getSupportActionBar();

		if (bar != null) {

			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setCustomView(customView);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			TextView title2 = (TextView) findViewById(R.id.title);
			title2.setText(title);
			TextView menu = (TextView) findViewById(R.id.menu);
			setTitlesFontsInActionBar(menu,title2);


			LinearLayout back = (LinearLayout) findViewById(R.id.action_bar_back_btn);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Same setup for product feedback; a null menuText keeps the menu label the layout defines.
	 */
	protected void setUpCustomActionBarForProductFeedback(String title, String menuText) {
		View customView = getLayoutInflater().inflate(
				R.layout.custom_action_bar_product_feedback, null);
		ActionBar bar = getSupportActionBar();

		if (bar != null) {

			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setCustomView(customView);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			TextView title2 = (TextView) findViewById(R.id.title);
			title2.setText(title);
			TextView menu = (TextView) findViewById(R.id.menu);
			if (menuText != null) {
				menu.setText(menuText);
			}
			setTitlesFontsInActionBar(menu,title2);

			LinearLayout back = (LinearLayout) findViewById(R.id.action_bar_back_btn);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Wires the scan button when the layout has one; layouts without it are left unchanged.
	 */
	protected void setupCommonElements() {
		View scanButton = findViewById(R.id.scan_button);
		if (scanButton != null) {
			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openScanActivity();
				}
			});
		}
	}

	/**
	 * Loads the Google profile photo URL asynchronously with Glide at 90 by 90 px, crops it to a
	 * circle and sets it as the icon of the fourth navigation item; the stored photo URL must not
	 * be null.
	 */
	public void setupGoogleImageProfileTab (BottomNavigationView bottomNavigation) {
		final String googlePicURL = codecheckApp.getUserProfilePhoto();
		// A one-element array lets the anonymous callback write the bitmap, because a local
		// variable captured by an inner class has to be effectively final.
		final Bitmap[] googleImage = new Bitmap[1];
		Uri uri = Uri.parse(googlePicURL);
		Glide.with(BaseActivity.this)
				.asBitmap()
				.load(uri)
				.into(new SimpleTarget(90, 90) {
					@Override
					public void onResourceReady(Object resource, Transition transition) {
						onBitmapReady((Bitmap) resource, transition);
					}

					// Runs later, when Glide delivers the image; the menu item is looked up at
					// that time rather than when the load starts.
					public void onBitmapReady(Bitmap resource, Transition glideAnimation) {
						googleImage[0] = resource;
						googleImage[0] = getCroppedBitmap(googleImage[0]);

						ImageView imageView = new ImageView(getActivity());
						imageView.setImageBitmap(googleImage[0]);

						// Index 3 is the profile tab, the same item setupTabProfileIcon and
						// setupNoImageProfileTab change.
						MenuItem item = bottomNavigation.getMenu().getItem(3);
						Drawable myItemDrawable = imageView.getDrawable();
						ColorMatrix matrix = new ColorMatrix();
						// A saturation of 1 leaves colours as they are; the filter still sits on
						// the drawable that becomes the icon.
						matrix.setSaturation(1);
						myItemDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));
						item.setIcon(myItemDrawable);
					}
				});
	}

	/**
	 * Fallback profile icon: the bundled cc image is cropped to a circle and set on the fourth
	 * navigation item.
	 */
	public void setupNoImageProfileTab (BottomNavigationView bottomNavigation) {
		Bitmap noImg = BitmapFactory.decodeResource(getResources(), R.drawable.cc);
		noImg = getCroppedBitmap(noImg);

		ImageView imageView = new ImageView(getActivity());
		imageView.setImageBitmap(noImg);

		Drawable myItemDrawable = imageView.getDrawable();
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(1);
		myItemDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));

		bottomNavigation.getMenu().getItem(3).setIcon(myItemDrawable);
	}

	/**
	 * Chooses the profile-tab icon in order: the locally saved picture, then the Google photo URL,
	 * then the bundled default; users who are not logged in get the plain profile_blue icon.
	 */
	protected void setupTabProfileIcon(BottomNavigationView bottomNavigation) {
		if (codecheckApp.isLoggedIn()) {
			Bitmap locProfileImage = getProfilePicFromInternalStorage();
			// A local picture exists only if one was saved for the current email; otherwise the
			// code falls through to the remote photo.
			if (locProfileImage != null) {
				locProfileImage = getCroppedBitmap(locProfileImage);

				ImageView imageView = new ImageView(getActivity());
				imageView.setImageBitmap(locProfileImage);

				MenuItem item = bottomNavigation.getMenu().getItem(3);
				Drawable myItemDrawable = imageView.getDrawable();

				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(1);
				myItemDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));

				item.setIcon(myItemDrawable);
				// In this branch only, the third item (the scan tab) is also marked checked.
				bottomNavigation.getMenu().getItem(2).setChecked(true);

			} else if (codecheckApp.getUserProfilePhoto() != null) {
				// Loads asynchronously, so the icon changes after this method returns.
				setupGoogleImageProfileTab(bottomNavigation);
			}
			else {
				setupNoImageProfileTab(bottomNavigation);
			}
		} else {
			// Logged-out users get the static resource, and no bitmap work is done.
			MenuItem item = bottomNavigation.getMenu().getItem(3);
			item.setIcon(R.drawable.profile_blue);
		}
	}

	/**
	 * Shows nothing while the activity is not visible or the user has a subscription.
	 */
	public void showLoadErrorToast(Throwable error){
		if (!this.isActivityVisible()) return;

		String errorReason = error.getLocalizedMessage();
		boolean nullError = false;
		// A null message, or one containing "on a null object" in any case, gets the generic text.
		// Example: "timeout" gives data_not_loaded_reason filled with "timeout", while "Attempt to
		// invoke ... on a null object reference" gives data_not_loaded.
		if (errorReason == null || errorReason.toLowerCase().contains("on a null object")) {
			nullError = true;
		}

		if (!codecheckApp.isSubscriptionUser())
			Toast.makeText(
					this,
					(nullError ? getString(R.string.data_not_loaded) : String.format(
							getString(R.string.data_not_loaded_reason),
							error.getLocalizedMessage())), Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Second step after a "no": logs the answer and rebinds the dialog with the negative campaign
	 * texts.
	 */
	public void showReviewAlertNegative() {
		codecheckApp.logReviewLikeNo();
		CCFirebaseAnalitycs ccFirebaseAnalitycs = CCFirebaseAnalitycs.Companion.getInstance();
		ReviewDialogContent content = new ReviewDialogContent(
				ccFirebaseAnalitycs.getCampaignNegativeText(),
				R.drawable.review_ico_3,
				ccFirebaseAnalitycs.getCampaignNegativeLeftBtnText(),
				ccFirebaseAnalitycs.getCampaignNegativeRightBtnText()
		);
		// The first button opens feedback, the second logs "later" and the close icon logs a
		// close; each of them dismisses the dialog.
		bindReviewDialog(
				content,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						codecheckApp.logReviewInternalYes();
						getReviewDialog(BaseActivity.this).dismiss();
						Intent intent = new Intent(getActivity(), FeedbackActivity.class);
						// REORDER_TO_FRONT brings an existing FeedbackActivity forward instead of
						// stacking a second one.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						codecheckApp.logReviewInternalLater();
						getReviewDialog(BaseActivity.this).dismiss();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						codecheckApp.logReviewInternalClose();
						getReviewDialog(BaseActivity.this).dismiss();
					}
				}
		);
	}

	/**
	 * Second step after a "yes": same dialog, rebound with the positive campaign texts, and its
	 * first button leads to the store rating.
	 */
	public void showReviewAlertPositive() {
		codecheckApp.logReviewLikeYes();
		CCFirebaseAnalitycs ccFirebaseAnalitycs = CCFirebaseAnalitycs.Companion.getInstance();
		ReviewDialogContent content = new ReviewDialogContent(
				ccFirebaseAnalitycs.getCampaignPositiveText(),
				R.drawable.review_ico_2,
				ccFirebaseAnalitycs.getCampaignPositiveLeftBtnText(),
				ccFirebaseAnalitycs.getCampaignPositiveRightBtnText()
		);
		bindReviewDialog(
				content,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						codecheckApp.logReviewStoreYes();
						getReviewDialog(BaseActivity.this).dismiss();
						// The dialog is dismissed before the store opens, so it is no longer
						// showing when the user comes back.
						rate();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						codecheckApp.logReviewStoreLater();
						getReviewDialog(BaseActivity.this).dismiss();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						codecheckApp.logReviewStoreClose();
						getReviewDialog(BaseActivity.this).dismiss();
					}
				}
		);
	}

	/**
	 * First step of the review flow: logs the view, builds a new dialog with the start texts and
	 * shows it; the first button leads to the positive step and the second to the negative step.
	 */
	public void showReviewAlertStart() {
		codecheckApp.logReviewLikeView();
		CCFirebaseAnalitycs ccFirebaseAnalitycs = CCFirebaseAnalitycs.Companion.getInstance();
		ReviewDialogContent content = new ReviewDialogContent(
				ccFirebaseAnalitycs.getCampaignStartText(),
				R.drawable.review_ico_1,
				ccFirebaseAnalitycs.getCampaignStartLeftBtnText(),
				ccFirebaseAnalitycs.getCampaignStartRightBtnText()
		);
		// Stored in the field first, because bindReviewDialog and getReviewDialog both read the
		// field.
		reviewDialog = reviewDialogBuild();
		bindReviewDialog(
			content,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showReviewAlertPositive();
				}
			},
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showReviewAlertNegative();
				}
			},
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					codecheckApp.logReviewLikeClose();
					getReviewDialog(BaseActivity.this).dismiss();
				}
			}
		);
		// show() comes after binding, so the dialog never appears without its text or listeners.
		reviewDialog.show();
	}

	/**
	 * Same visibility and subscription gate as showLoadErrorToast.
	 */
	public void showToast(String message) {
		if (!this.isActivityVisible()) return;

		if (!codecheckApp.isSubscriptionUser()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Enters or leaves immersive fullscreen, but only on devices that have hardware back, home and
	 * menu keys; on all other devices it returns without changing anything.
	 */
	public void toggleFullscreenWebView(boolean fullscreen) {
		boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean homeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		boolean menuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
		// Fullscreen control relies on hard menu, back and home buttons
		if (!(backKey && homeKey && menuKey)) return;

		// Asking for the state the activity is already in does nothing.
		if ((fullscreen && this.isInFullscreenMode) || (!fullscreen && !this.isInFullscreenMode)) return;

		// The current flags are read first so that entering fullscreen adds to them instead of
		// dropping them.
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
		View scanButton = findViewById(R.id.scan_button);

		if (fullscreen) {
			if (scanButton != null) {
				scanButton.setVisibility(View.GONE);
			}

			// Hiding navigation together with the fullscreen flag hides both system bars, and the
			// sticky immersive flag lets a swipe show them for a moment without leaving the mode.
			newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

			// SYSTEM_UI_FLAG_IMMERSIVE_STICKY: hide navigation bars - swipe to show again
			newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			if (scanButton != null) {
				scanButton.setVisibility(View.VISIBLE);
			}

			// Leaving fullscreen resets every system UI flag to 0 rather than removing only the
			// three that were added.
			newUiOptions = 0;

			// Clears the window-level fullscreen flag as well, in case it is set on this window.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (getSupportActionBar() != null) {
				getSupportActionBar().show();
			}
		}

		// The tint views are turned off in fullscreen so they do not draw where the hidden bars
		// were.
		tintManager.setStatusBarTintEnabled(!fullscreen);
		tintManager.setNavigationBarTintEnabled(!fullscreen);
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

		// Saved last, after every change above, so the early-return check compares against the
		// state that is actually shown.
		this.isInFullscreenMode = fullscreen;
	}

}
