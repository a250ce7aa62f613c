/*
 * Shows one news article: a header with title, byline, date and either a hero image or an inline
 * video player, then a body built from parsed content blocks that become WebViews, tweet views,
 * product-slider fragments and ad banners, followed by related articles. onCreate reads the item
 * from the intent and renders the header, and onStart fetches full details when they are missing.
 * The fetched item flows through newsItemSubscriber into renderBody, which renders the header
 * again and builds the body. Video starts with loadVideo, whose builder reaches initPlayer and
 * then startVideoPlayback on a tap, while an orientation listener and the player's tracking events
 * switch between inline and fullscreen. The fullscreen field is shared by the player path and the
 * WebView custom-view path, and pendingPageLoads ties the loading indicator to the WebViews still
 * loading.
 */
package info.codecheck.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaTrackingEvents;
import com.minevel.utilities.APSMediaPlayerActionDelegate;
import com.minevel.utilities.APSMediaPlayerTrackingEventListener;
import com.minevel.utilities.VPUtilities;
import com.facebook.drawee.view.SimpleDraweeView;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.tweetui.CompactTweetView;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.AlternativeProducts;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.ui.util.BannerAd;
import info.codecheck.android.util.DateFormatter;
import info.codecheck.android.util.PlistaLoader;
import app.util2.BackgroundPinger;
import info.codecheck.android.util.URLSpanNoUnderline;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class NewsDetailActivity extends BaseActivity implements APSMediaPlayerActionDelegate, APSMediaPlayerTrackingEventListener, CodecheckApplication.AdEventListener, CodecheckApplication.ExtendedBannerListener {

    public static final String TAG = NewsDetailActivity.class.getSimpleName();

    /**
     * Static, so it outlives each activity instance: once any instance has initialized the shared
     * player singleton, initPlayer finishes that instance before initializing it again.
     */
    private static boolean playerCreated = false;

    private RelativeLayout topLayout;
    private ScrollView scrollView;

    private LinearLayout bodyLayout;

    private FullscreenChromeClient chromeClient;
    private FrameLayout fullscreenContainer;
    private ViewGroup relatedNewsContainer;
    private ArticleWebViewClient webViewClient;

    private View loadingView;
    private View reloadView;

    private APSMediaBuilder mediaBuilder;
    private APSMediaPlayer mediaPlayer;

    /**
     * Non-null only while a delayed fullscreen retry is scheduled; applyPlayerFullscreen uses its
     * presence to tell a retry from a fresh request, and clears it when the wait ends or succeeds.
     */
    private Handler handler;
    /**
     * Time of the first attempt in the current retry chain, in milliseconds since the epoch; zero
     * when no chain is running.
     */
    private long fullscreenRequestTime;
    /**
     * Created once in initPlayer and enabled only while a video plays.
     */
    OrientationEventListener orientationListener;

    private SimpleDraweeView imageView;
    private ViewGroup videoContainer;

    private RelativeLayout playerContainer;
    private ImageView playButton;
    private SimpleDraweeView posterImage;

    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Image ids last loaded into the hero image and the poster, so renderHeader, which runs from
     * onCreate and again for each fetched item, does not reload an unchanged image.
     */
    private long lastVideoImageId;
    private long lastPosterImageId;

    /**
     * Makes the video play event get logged at most once per activity instance.
     */
    private boolean playTracked = false;

    /**
     * Number of body WebViews whose page has not finished yet; the loading view is hidden when it
     * drops to zero.
     */
    private int pendingPageLoads;

    /**
     * Video id of the last delivered media builder; renderHeader compares it with the item's
     * videoId so the same video isn't built again.
     */
    private String currentVideoId;
    private NewsItem newsItem;
    /**
     * True while either the player or a WebView custom view is in fullscreen;
     * applyPlayerFullscreen and toggleFullscreenWebView both read and write it.
     */
    private boolean fullscreen;
    /**
     * Set in onPause when the player's underlying instance has been released, so onResume rebuilds
     * it through restartPlayer.
     */
    private boolean needsPlayerRecreate;
    /**
     * True from startVideoPlayback until the playlist ends or the player is released; it drives
     * poster and play-button visibility and whether onResume enables the orientation listener.
     */
    private boolean videoPlaying;
    /**
     * Ping URL from the intent, sent once in onStart and then cleared so later restarts don't send
     * it again.
     */
    private String trackingUrl;
    /**
     * Read from the intent; when set, back and home navigation call openHomeActivity instead of
     * the normal behaviour.
     */
    private boolean shouldOpenMainActivityOnBack;
    private ShareHelper shareHelper;
    private DisplayMetrics displayMetrics;
    private ImageButton shareButton;
    private PlistaLoader plistaLoader;
    private View customView;

    /**
     * Kept so onStop can cancel pending article and recommendation loads; each is nulled when its
     * stream ends.
     */
    private rx.Subscription loadSubscription;
    private rx.Subscription relatedSubscription;

    /**
     * Finds an embedded Instagram div by its data-instagramid attribute; DOTALL lets the element
     * span lines and the lazy groups stop at the first closing div. addHtmlBlock only checks
     * whether a match exists.
     */
    static final Pattern INSTAGRAM_PATTERN  = Pattern.compile("(<div[^>]*(data-instagramid=\"(.*?)\").*?></div>)",         Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Same shape as INSTAGRAM_PATTERN, keyed on data-facebookid; addHtmlBlock tests this one
     * first, so a block carrying both attributes takes the Facebook branch.
     */
    static final Pattern FACEBOOK_PATTERN   = Pattern.compile("(<div[^>]*(data-facebookid=\"(.*?)\").*?></div>)",          Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Switches without waiting: with waitForPlayer false, a fullscreen request made before
     * playback is dropped when a retry is already pending, and otherwise starts a retry chain.
     */
    private void requestPlayerFullscreen(boolean requestFullscreen) {
        applyPlayerFullscreen(requestFullscreen, false, 0);
    }

    /**
     * Moves the player in or out of fullscreen, optionally forcing an orientation; zero means
     * sensor landscape or sensor portrait through setLandscapeOrientation. A fullscreen request
     * made before playback begins is retried every 400 ms until the player plays or more than 2000
     * ms have passed since the first try. For a player that never starts, retries run near 400,
     * 800, 1200, 1600 and 2000 ms, and the one near 2400 ms gives up and clears the handler.
     * Leaving fullscreen never waits.
     */
    private void applyPlayerFullscreen(boolean requestFullscreen, boolean waitForPlayer, int requestedOrientation) {
        // Every later step needs a live player, so a missing or released one ends the call.
        if (mediaPlayer == null || isPlayerReleased()) return; //Do nothing if player is not ready

        // Skipping when the state already matches keeps repeated orientation callbacks from
        // resizing the player on each sensor event.
        if ((requestFullscreen && fullscreen) || (!requestFullscreen && !fullscreen)) return; //Player is already in desired state

        //If requesting fullscreen but player is not playing yet, retry for up to 2 seconds
        if (requestFullscreen && !mediaPlayer.isPlaying()) {
            if (handler != null){
                // A call from the orientation listener while a retry is pending returns here, so
                // sensor events don't start parallel retry chains.
                if (!waitForPlayer) return;

                long currentTimeMillis = System.currentTimeMillis();

                //Already waited longer than it should
                if (currentTimeMillis - fullscreenRequestTime > 2000) {
                    fullscreenRequestTime = 0;
                    handler = null;
                    return;
                }
            }

            //Wait for a moment for the player to start before attempting to switch to landscape
            if (handler == null) fullscreenRequestTime = System.currentTimeMillis();
            // A fresh Handler is made on each retry, but the start time above is set only when the
            // chain begins, so the 2000 ms limit counts from the first request.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyPlayerFullscreen(true, true, 0);
                }
            }, 400);
            return;
        }

        // Reaching this point ends any retry chain, so the timer state is reset before switching.
        fullscreenRequestTime = 0;
        handler = null;

        if (requestFullscreen) {
            // A non-zero orientation comes from the orientation listener (reverse landscape); zero
            // falls back to sensor-driven landscape or portrait.
            if (requestedOrientation != 0){
                setRequestedOrientation(requestedOrientation);
            }
            else{
                setLandscapeOrientation(true);
            }
            mediaPlayer.enterFullscreen();
            // In fullscreen the player takes the full display size from VPUtilities; inline it
            // takes the size of playerContainer.
            mediaPlayer.setSize(VPUtilities.getWidth(), VPUtilities.getHeight());
        } else {
            if (requestedOrientation != 0){
                setRequestedOrientation(requestedOrientation);
            }
            else{
                setLandscapeOrientation(false);
            }
            mediaPlayer.exitFullscreen();
            mediaPlayer.setSize(playerContainer.getWidth(), playerContainer.getHeight());
        }

        // The surface size is recomputed after the new size is set, and only then is the player
        // told the orientation will change; the flag is updated last.
        mediaPlayer.computeSurfaceSize();
        mediaPlayer.orientationWillChange();
        fullscreen = requestFullscreen;
    }

    /**
     * Stores the current week of the year; shouldShowFullScreenBanner compares against it so the
     * interstitial appears at most once per week number. apply writes the preference
     * asynchronously.
     */
    private void saveFullScreenBannerShown() {
        SharedPreferences.Editor prefsEditor = codecheckApp.getPreferences().edit();
        prefsEditor.putInt("lastFullScreenBannerShown", Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
        prefsEditor.apply();
    }

    /**
     * Reveals the related-news area and adds a RelatedNewsFragment built from the given items into
     * R.id.related_content; used for loaded recommendations and for the item's own related list.
     */
    private void showRelatedNews(Object[] result) {
        relatedNewsContainer.setVisibility(View.VISIBLE);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.related_content, RelatedNewsFragment.newInstance(result), "relatedNews");
        ft.commit();
    }

    /**
     * Looks up every view the activity keeps and creates the one WebView client and Chrome client
     * shared by all body WebViews. Must run after setContentView and before renderHeader, which
     * uses these fields.
     */
    private void bindViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);

        scrollView = (ScrollView) findViewById(R.id.news_detail_container);
        bodyLayout = (LinearLayout) findViewById(R.id.news_body);
        fullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_container);
        relatedNewsContainer = (ViewGroup) findViewById(R.id.related_news_container);
        webViewClient = new ArticleWebViewClient();
        chromeClient = new FullscreenChromeClient();

        reloadView = findViewById(R.id.view_reload);
        // Both status views start hidden; loadNews and the load observer switch them.
        reloadView.setVisibility(View.GONE);
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNews();
            }
        });

        loadingView = findViewById(R.id.view_loading);
        loadingView.setVisibility(View.GONE);

        imageView = (SimpleDraweeView) findViewById(R.id.image_view);
        videoContainer = (ViewGroup) findViewById(R.id.video_container);
        playerContainer = (RelativeLayout) findViewById(R.id.player_container);
        playButton = (ImageView) findViewById(R.id.play_button);
        posterImage = (SimpleDraweeView) findViewById(R.id.poster_image);

        shareButton = (ImageButton) findViewById(R.id.btn_share);
        // Sharing is hidden for the US country code; renderHeader still attaches the click
        // listener.
        if("US".equals(codecheckApp.getCountryCode())) {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the inline player on the shared APSMediaPlayer instance, sized to playerContainer,
     * with this activity as action delegate and tracking listener, and puts its view inside
     * playerContainer. Called from the media builder observer and from restartPlayer, after
     * mediaBuilder is set, because the play button it reveals calls startVideoPlayback.
     */
    private void initPlayer() {
        // Release a previously created player instance before initializing it again
        if (playerCreated) APSMediaPlayer.getInstance().finish();

        playerCreated = true;

        mediaPlayer = APSMediaPlayer.getInstance();
        mediaPlayer.init(this, true);
        mediaPlayer.setSize(playerContainer.getWidth(), playerContainer.getHeight());
        mediaPlayer.restrictRootedAccess = false;
        mediaPlayer.actionDelegate = NewsDetailActivity.this;
        mediaPlayer.addTrackingEventListener(NewsDetailActivity.this);

        playerContainer.addView(mediaPlayer.viewController());

        // The listener is made once per activity and reused across player restarts;
        // startVideoPlayback and onResume enable it, onPause and onPlaylistFinished disable it.
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Readings are degrees from 0 to 359; in the bands with no action (46 to 80,
                    // 115 to 245, 295 to 314) the current mode is kept, so small tilts don't flip
                    // between inline and fullscreen.
                    if (orientation == ORIENTATION_UNKNOWN) return;

                    // Example: 100 degrees falls in the first band and asks for reverse landscape;
                    // 270 falls in the second and uses sensor landscape. The following
                    // requestPlayerFullscreen(true) returns early once fullscreen is set or a
                    // retry is pending.
                    if ((orientation > 80 && orientation < 115) || (orientation > 245 && orientation < 295)) {
                        if (orientation > 80 && orientation < 115) {
                            applyPlayerFullscreen(true, false, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        else {
                            applyPlayerFullscreen(true, false, 0);
                        }
                        requestPlayerFullscreen(true);
                    } else if (orientation <= 45 || orientation >= 315) {
                        // Near-upright readings, 45 or less or 315 or more, leave fullscreen.
                        requestPlayerFullscreen(false);
                    }
                }
            };
        }

        // The play button becomes active only once a player exists, so startVideoPlayback can rely
        // on mediaPlayer, mediaBuilder and orientationListener being set.
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVideoPlayback();
            }
        });
    }

    /**
     * Wraps builder setup in an Observable so configureFromURL runs on whichever scheduler the
     * subscriber picks (loadVideo uses io); it emits one builder and never signals completion.
     */
    private rx.Observable<APSMediaBuilder> buildMediaFromUrl(final URL url) {

        return rx.Observable.create(new rx.Observable.OnSubscribe<APSMediaBuilder>() {
            @Override
            public void call(rx.Subscriber<? super APSMediaBuilder> subscriber) {
                APSMediaBuilder mediaBuilder = new APSMediaBuilder();
                mediaBuilder.configureFromURL(url);
                subscriber.onNext(mediaBuilder);
            }
        });
    }

    /**
     * Completion and errors are ignored; only onNext acts, storing the builder and building the
     * player on the main thread.
     */
    private rx.Observer<APSMediaBuilder> mediaBuilderSubscriber() {
        return new rx.Observer<APSMediaBuilder>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(APSMediaBuilder mediaBuilder) {
                // The id is recorded only when a builder arrives; until then renderHeader still
                // sees a different id.
                currentVideoId = newsItem.videoId; //Remember that this video was loaded
                NewsDetailActivity.this.mediaBuilder = mediaBuilder;
                initPlayer();
            }
        };
    }

    /**
     * Fetches the article on subscription through a service built from the current session; an
     * exception thrown by the fetch reaches the observer's onError.
     */
    private rx.Observable<NewsItem> loadNewsItem(final long newsId) {
        return rx.Observable.create(new rx.Observable.OnSubscribe<NewsItem>() {
            @Override
            public void call(rx.Subscriber<? super NewsItem> subscriber) {
                CodecheckService api = new CodecheckService(codecheckApp.getSession());
                subscriber.onNext(api.fetchNewsItem(newsId, 7));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * onNext replaces newsItem with the fetched copy and rebuilds the page; onError swaps the
     * loading view for the reload view, whose click calls loadNews again. Either terminal event
     * drops the stored subscription.
     */
    private rx.Observer<NewsItem> newsItemSubscriber() {
        return new rx.Observer<NewsItem>() {

            @Override
            public void onCompleted() {
                unsubscribeLoad();
            }

            @Override
            public void onError(Throwable e) {
                loadingView.setVisibility(View.GONE);
                reloadView.setVisibility(View.VISIBLE);
                unsubscribeLoad();
            }

            @Override
            public void onNext(NewsItem n) {
                newsItem = n;
                renderBody();
            }
        };
    }

    /**
     * Loaded recommendations go straight to showRelatedNews; a failure only releases the
     * subscription, leaving the related area as renderHeader set it.
     */
    private rx.Observer<Object[]> relatedNewsSubscriber() {

        return new rx.Observer<Object[]>() {

            @Override
            public void onCompleted() {
                unsubscribeRelated();
            }

            @Override
            public void onError(Throwable e) {
                unsubscribeRelated();
            }

            @Override
            public void onNext(Object[] result) {
                showRelatedNews(result);
            }
        };
    }

    /**
     * Adds a product slider fragment in a new FrameLayout at the end of the body, passing article
     * id, title, category and whether the item is an advertorial. Ids start at 1001 and rise by
     * one per slider, giving tags productSlider-1001, productSlider-1002 and so on; the container
     * has its id before the fragment is added so the fragment can be placed in it.
     */
    private void addProductSlider(AlternativeProducts block) {

        FrameLayout productContainer = new FrameLayout(this);
        productContainer.setId(nextProductViewId);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        HashMap<String, String> userData = new HashMap<>();
        userData.put("article_id", String.valueOf(newsItem.id));
        userData.put("article_name", String.valueOf(newsItem.title));
        userData.put("article_type", newsItem.catName);
        if (newsItem.advertorial != 0) {
            userData.put("news_type", "advertorial");
        } else {
            userData.put("news_type", "article");
        }
        ProductSliderFragment slider = ProductSliderFragment.newInstance(block, userData, ProductSliderFragment.LaunchSource.NEWSDETAIL);
        // commit only schedules the transaction, so adding the container to bodyLayout after
        // commit still happens before the fragment is attached.
        ft.add(nextProductViewId, slider, "productSlider-" + nextProductViewId);
        ft.commit();
        nextProductViewId++;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0,0,0,0);
        bodyLayout.addView(productContainer, lp);
    }

    /**
     * Adds the container to the body at once with a frame background and margins, and fills it
     * when the tweet loads; on failure the framed container stays empty. With a border of 60 px
     * (20 dp at density 3.0) the margins are 60 px left and right and 30 px top and bottom.
     */
    private void addTweet(NewsContentParser.TweetBlock tweet, final ViewGroup tweetContainer, int leftRightBorderWidth) {

        List<Long> ids = new ArrayList<>();
        ids.add(tweet.tweetId);
        com.twitter.sdk.android.tweetui.TweetUtils.loadTweets(ids,
                new com.twitter.sdk.android.core.Callback<List<com.twitter.sdk.android.core.models.Tweet>>() {
                    @Override
                    public void failure(TwitterException exception) {
                    }

                    @Override
                    public void success(com.twitter.sdk.android.core.Result<List<com.twitter.sdk.android.core.models.Tweet>> result) {
                        // Each returned tweet becomes a compact view in the custom light style,
                        // appended to the container.
                        for (com.twitter.sdk.android.core.models.Tweet tweet : result.data) {
                            CompactTweetView tw = new CompactTweetView(NewsDetailActivity.this, tweet, R.style.tw__TweetLightStyleCustom);
                            tweetContainer.addView(tw);
                        }
                    }
                }
        );

        tweetContainer.setBackgroundResource(R.drawable.tweet_frame);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(leftRightBorderWidth, leftRightBorderWidth / 2, leftRightBorderWidth, leftRightBorderWidth / 2);
        bodyLayout.addView(tweetContainer, lp);

    }

    /**
     * True only when a player object exists but its underlying player() is gone; false when
     * mediaPlayer itself is null, so callers check both.
     */
    private boolean isPlayerReleased() {
        return mediaPlayer != null && mediaPlayer.player() == null;
    }

    /**
     * Shared by all body WebViews: counts finished pages, serves the font and the Instagram helper
     * scripts from assets, and sends web links out to other apps.
     */
    class ArticleWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            onWebPageFinished();
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This overload matches anywhere in the full URL; the newer one below matches only the
            // encoded path. A null from loadAsset lets the WebView load the request normally.
            if (url.contains("FranklinGothic-Cd.otf")) {
                return loadAsset("fonts/FranklinGothic-Cd.otf", "font/otf", "UTF-8");
            }
            else if (url.contains ("instagram_style")){
                return loadAsset("instagram_style.js", "text/javascript", "UTF-8");
            }
            else if (url.contains ("instagram_loader")){
                return loadAsset("instagram_loader.js", "text/javascript", "UTF-8");
            }

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Links with http, https or the app's own scheme open through an ACTION_VIEW intent and
         * the WebView stays on the article; when no activity handles the intent, the exception is
         * swallowed and super decides.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if ((url.startsWith("http:") || url.startsWith("https:")) || url.startsWith("codecheck:")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try {
                    startActivity(browserIntent);

                    return true;
                } catch (ActivityNotFoundException e) {
                }
            }

            return super.shouldOverrideUrlLoading(webView, url);
        }

        /**
         * Used from API 21; guards against a missing URL or path before matching, then serves the
         * same three assets as the string overload.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request == null || request.getUrl() == null || request.getUrl().getEncodedPath() == null) {
                return super.shouldInterceptRequest(view, request);
            }

            if (request.getUrl().getEncodedPath().contains("FranklinGothic-Cd.otf")) {
                return loadAsset("fonts/FranklinGothic-Cd.otf", "font/otf", "UTF-8");
            }
            else if (request.getUrl().getEncodedPath().contains("instagram_style")) {
                return loadAsset("instagram_style.js", "text/javascript", "UTF-8");
            }
            else if (request.getUrl().getEncodedPath().contains("instagram_loader")) {
                return loadAsset("instagram_loader.js", "text/javascript", "UTF-8");
            }

            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Handles fullscreen video requested by page content: the view the WebView hands over is shown
     * in fullscreenContainer while the scroll view is hidden, and is removed again on hide.
     */
    class FullscreenChromeClient extends WebChromeClient {

        private View progressView;

        /**
         * The progress view is inflated once and cached; topLayout is passed only for layout
         * parameters and the view is not attached to it.
         */
        @Override
        public View getVideoLoadingProgressView() {
            if (progressView == null) {
                progressView = NewsDetailActivity.this.getLayoutInflater().inflate(R.layout.youtube_progress, NewsDetailActivity.this.topLayout, false);
            }

            return progressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // With no custom view showing there is nothing to undo, so a second hide call does
            // nothing.
            if (customView == null) return;

            scrollView.setVisibility(View.VISIBLE);
            fullscreenContainer.setVisibility(View.GONE);
            customView.setVisibility(View.GONE);
            findViewById(R.id.scan_button).setVisibility(View.VISIBLE);

            fullscreenContainer.removeView(customView);
            // The view is removed from the container first, then the WebView is told its custom
            // view is gone so it can restore its own state.
            customViewCallback.onCustomViewHidden();

            toggleFullscreenWebView(false);
            setLandscapeOrientation(false);

            customView = null;
        }

        /**
         * The requested orientation is ignored; both overloads go through the two-argument
         * version, which always asks for sensor landscape.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {

            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Only one custom view is shown at a time: a second request is answered at once as
            // hidden and the current view stays.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            setLandscapeOrientation(true);

            customView = view;
            customView.setBackgroundColor(getResources().getColor(R.color.black));

            scrollView.setVisibility(View.GONE);
            fullscreenContainer.setVisibility(View.VISIBLE);
            customView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenContainer.addView(view);

            customViewCallback = callback;

            // Hidden here and shown again in onHideCustomView and when toggleFullscreenWebView
            // leaves fullscreen.
            findViewById(R.id.scan_button).setVisibility(View.INVISIBLE);

            toggleFullscreenWebView(true);
        }
    }

    /**
     * Opens an asset file as a response body with the given MIME type and charset. On IOException
     * it logs and returns null, which the callers pass on so the WebView falls back to its normal
     * request.
     */
    private WebResourceResponse loadAsset(String fileName, String mimeType, String charset){
        final AssetManager assetManager = getAssets();

        try {
            //Return a response with a input stream from the asset file
            InputStream fontInputStream =  assetManager.open(fileName);
            return new WebResourceResponse(mimeType, charset, fontInputStream);
        } catch (IOException e) {
            //Return the default response
            Log.e(TAG, "Error loading " + fileName + " from assets: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Requests recommendations for this item on the io scheduler and delivers them on the main
     * thread to relatedNewsSubscriber; the subscription is stored so onStop can cancel it.
     */
    private void loadPlistaRecommendations() {
        relatedSubscription =
                plistaLoader
                        .observeRecommendations(newsItem.id)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(relatedNewsSubscriber());
    }

    /**
     * Exposed to page JavaScript as callbackHandler so an embed page can report its rendered
     * height, letting the non-scrolling WebView grow to show all of it.
     */
    class ContentHeightBridge {
        WebView webView;

        public ContentHeightBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * contentHeight is the page's CSS height, treated as dp and converted to pixels: 400 at
         * density 2.5 gives 1000 px. Layout is requested only when the height changes, so repeated
         * identical reports trigger no extra layout.
         */
        @JavascriptInterface
        public void setContentHeight(final int contentHeight) {
            //JavaScript interface calls arrive on a background thread, so the layout is updated on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int heightDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, contentHeight, getResources().getDisplayMetrics()));
                    // The WebView was added to bodyLayout with LinearLayout parameters, which
                    // makes this cast hold.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
                    if (layoutParams.height != heightDp) {
                        layoutParams.height = heightDp;
                        webView.requestLayout();
                    }
                }
            });
        }
    }

    /**
     * Called for every finished page; only the last pending one hides the loading view. With three
     * HTML blocks the count goes 3, 2, 1, 0.
     */
    private void onWebPageFinished() {
        pendingPageLoads--;
        if (pendingPageLoads == 0) loadingView.setVisibility(View.GONE);
    }

    /**
     * Takes the NewsItem passed as the news extra; otherwise builds an empty item with blank title
     * and headline and the id from getDirectSchemeOpenId, leaving the id unchanged when that is
     * not positive. onStart then fetches details for the resulting id.
     */
    private void readIntentExtras() {
        Serializable serializable = getIntent().getSerializableExtra("news");
        if (serializable instanceof NewsItem) {
            newsItem = (NewsItem) serializable;
        } else {
            NewsItem newItem = new NewsItem();
            newItem.title = "";
            newItem.headline = "";

            long newsId = getDirectSchemeOpenId("news", getIntent());
            if (newsId > 0) {
                newItem.id = newsId;
            }
            newsItem = newItem;
        }

        trackingUrl = getIntent().getStringExtra("tracking_url");
    }

    /**
     * True when the stored week differs from the current WEEK_OF_YEAR, and the default of -1 makes
     * the first run true. Example: stored 12 and current 12 gives false; current 13 gives true.
     */
    private boolean shouldShowFullScreenBanner() {
        SharedPreferences sharedPreferences = codecheckApp.getPreferences();
        long lastBannerShownWeek = sharedPreferences.getInt("lastFullScreenBannerShown", -1);
        long currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

        return (lastBannerShownWeek != currentWeek);
    }

    /**
     * Renders the item's image source HTML into the given TextView with clickable links, replacing
     * URL spans with non-underlined ones when the parsed result is a SpannableStringBuilder. When
     * imageSource is null the view is left as it was.
     */
    private void showImageSource(final int target) {
        TextView imageSourceTextView = (TextView) findViewById(target);
        if (newsItem.imageSource != null) {
            imageSourceTextView.setVisibility(View.VISIBLE);

            Spanned text = Html.fromHtml(newsItem.imageSource);

            if (text instanceof SpannableStringBuilder) {
                URLSpanNoUnderline.replaceWithNoUnderline((SpannableStringBuilder) text);
            }

            imageSourceTextView.setText(text);
            imageSourceTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * View ids for body containers: product sliders count up from 1001 and tweet containers from
     * 2001, so each added container gets its own id.
     */
    private int nextProductViewId = 1001;
    private int nextNewsViewId = 2001;

    /**
     * Rebuilds the page for the current newsItem: refreshes the header, parses the content into
     * blocks and appends one view per block to bodyLayout in order. HTML strings become WebViews,
     * tweet blocks become tweet containers, AlternativeProducts become sliders and ad markers
     * become banner slots. Called from the load observer each time an item arrives.
     */
    void renderBody() {
        // Reset here because addHtmlBlock increments it per WebView.
        pendingPageLoads = 0;
        renderHeader();

        // Side margin of 20 dp in pixels, for example 60 px at density 3.0.
        int leftRightBorderWidth = (int) (20 * displayMetrics.density);

        if (newsItem.content != null) {
            NewsContentParser parser = new NewsContentParser(codecheckApp);
            List<?> contentBlocks = parser.parse(newsItem);

            // Advances only when a new banner is created in this pass; the first created banner
            // uses the top slot and later ones the middle slot.
            int bannerIndex = 0; //Index of the next banner slot to create
            for (Object block : contentBlocks) {
                // Only ad containers are added with these parameters, and their margins are
                // cleared so banners span the full width.
                LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                blockParams.setMargins(leftRightBorderWidth,0,leftRightBorderWidth,0);

                if (block instanceof String) {
                    String htmlBlock = (String)block;
                    addHtmlBlock(parser, htmlBlock);
                } else if (block instanceof NewsContentParser.TweetBlock) {
                    FrameLayout tweetContainer = new FrameLayout(this);
                    tweetContainer.setId(nextNewsViewId);

                    NewsContentParser.TweetBlock tweetBlock = (NewsContentParser.TweetBlock)block;
                    addTweet(tweetBlock, tweetContainer, leftRightBorderWidth);
                    nextNewsViewId++;
                } else if (block instanceof AlternativeProducts) {
                    addProductSlider((AlternativeProducts)block);
                } else if (block instanceof NewsContentFormatter.NewsAdMarker) {
                    blockParams.setMargins(0,0,0,0);

                    // When getBannerAtIndex gives null, a banner is created for the chosen slot
                    // and the ad controller is asked to load that slot.
                    BannerAd adBanner = getBannerAtIndex(bannerIndex);
                    GoogleAdController.AdSlot desiredAdSlot;

                    if (adBanner == null) {
                        if (bannerIndex == 0) {
                            desiredAdSlot = GoogleAdController.AdSlot.NewsDetailTop;
                        }
                        else {
                            desiredAdSlot = GoogleAdController.AdSlot.NewsDetailMiddle;
                        }

                        adBanner = createBanner(desiredAdSlot);
                        bannerIndex++;
                        codecheckApp.getAdController().loadBanners(this, null, null, desiredAdSlot);
                    }

                    if (adBanner != null) {
                        ViewGroup adContainer =  (ViewGroup) getLayoutInflater().inflate(R.layout.ad_block_banner, bodyLayout, false);
                        ViewGroup banner = (ViewGroup) adContainer.findViewById(R.id.view_ad_container);

                        // A view can have only one parent, so the banner is attached only when it
                        // isn't already inside another container.
                        if (adBanner.getParent() == null) {
                            banner.addView(adBanner);
                        }

                        bodyLayout.addView(adContainer, blockParams);

                        // This activity then receives onBannerExtended when the banner changes
                        // height.
                        adBanner.setExtendedBannerListener(this);
                    }
                }
            }

            bodyLayout.setVisibility(View.VISIBLE);

            // When isGerman() holds and no recommendation loader exists, the item's own related
            // list fills the related area.
            if (isGerman() && plistaLoader == null) {
                if (newsItem.related != null) {
                    if (newsItem.related.newsList != null && newsItem.related.newsList.size() > 0) {
                        showRelatedNews(newsItem.related.newsList.toArray());
                    }
                }
            }
        } else {
            bodyLayout.setVisibility(View.GONE);
        }

        // When no HTML block was added, onWebPageFinished will never run, so the loading view is
        // hidden here.
        if (pendingPageLoads == 0) loadingView.setVisibility(View.GONE);
    }

    /**
     * Fills the title, byline, date, hero image or video area, advertorial label, share action and
     * related-area visibility from newsItem. Runs in onCreate with the intent's item and again
     * from renderBody; the last-image-id fields and currentVideoId keep the second run from
     * reloading unchanged media.
     */
    void renderHeader() {
        TextView titleView = (TextView) findViewById(R.id.text_view_title);
        // A missing or empty title hides the title view and sets a single space as the activity
        // title.
        if (newsItem.title != null && !newsItem.title.equals("")) {
            titleView.setText(newsItem.title);

            titleView.setVisibility(View.VISIBLE);
            setTitle(newsItem.title);
        } else {
            setTitle(" ");
            titleView.setVisibility(View.GONE);
        }

        TextView bylineView = (TextView) findViewById(R.id.text_view_headline);
        SpannableStringBuilder byline = new SpannableStringBuilder();
        if (newsItem.headline != null && newsItem.headline.trim().length() > 0) {
            byline.append(newsItem.headline.trim());

            if (newsItem.author != null && newsItem.author.trim().length() > 0) {
                byline.append(" \u2013 ");
            }
        }

        if (newsItem.author != null && newsItem.author.trim().length() > 0) {
            if (newsItem.thirdParty && newsItem.authorUrl != null && newsItem.authorUrl.trim().length() > 0) {
                byline.append(getResources().getString(R.string.news_one_article));
                byline.append(" ");
                byline.append(getString(R.string.from));
                byline.append(" ");

                String url = newsItem.authorUrl;

                if (!url.startsWith("https://") && !url.startsWith("http://")){
                    url = "http://" + url;
                }

                SpannableString link = new SpannableString(newsItem.author);
                link.setSpan(new URLSpan(url), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                byline.append(link);
                bylineView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                byline.append(getString(R.string.from));
                byline.append(" ");
                byline.append(newsItem.author.trim());
            }
        }
        if (byline.length() > 0) {
            bylineView.setText(byline, TextView.BufferType.SPANNABLE);
            bylineView.setVisibility(View.VISIBLE);
        } else {
            bylineView.setVisibility(View.GONE);
        }

        if (newsItem.date != null) {
            TextView dateView = (TextView) findViewById(R.id.text_view_date);
            dateView.setText(DateFormatter.format(newsItem.date, this));
        }

        // Video articles hide the hero image; the poster shows until playback starts, and the play
        // button only once a media builder exists and nothing is playing.
        if (newsItem.videoContent != 0) {
            imageView.setVisibility(View.GONE);

            videoContainer.setVisibility(View.VISIBLE);
            posterImage.setVisibility(videoPlaying ? View.INVISIBLE : View.VISIBLE);
            playButton.setVisibility(videoPlaying || mediaBuilder == null ? View.INVISIBLE : View.VISIBLE);

            if (newsItem.imageId != lastPosterImageId) {
                String posterUrl = codecheckApp.getSession().getImageUrl(newsItem.imageId, 1);
                posterImage.setImageURI(Uri.parse(posterUrl));
                lastPosterImageId = newsItem.imageId;
            }

            // The image source credit appears only while the poster is visible.
            if (posterImage.getVisibility() == View.VISIBLE) {
                showImageSource(R.id.image_source);
            }

            if (newsItem.video != null) {
                // The video is built only when the item's videoId differs from the one already
                // loaded, so a second renderHeader for the same item keeps the current player. A
                // malformed URL leaves the article without a player.
                if (currentVideoId == null || !currentVideoId.equals(newsItem.videoId)) {
                    try {
                        URL url = new URL(codecheckApp.getSession().getBaseUrl() + String.format("rest/news/video/id/%d/source/android/ver/%d", newsItem.id, 5));
                        loadVideo(url);
                    } catch (MalformedURLException ex) {
                    }
                }
            }
        } else {
            // Articles without video lock orientation with NOSENSOR and forget any loaded video
            // id.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

            videoContainer.setVisibility(View.GONE);
            currentVideoId = null;

            // An image id of 0 means no hero image.
            if (newsItem.imageId != 0) {
                imageView.setVisibility(View.VISIBLE);

                if (newsItem.imageId != lastVideoImageId) {
                    String imageUrl = codecheckApp.getSession().getImageUrl(newsItem.imageId, 1);
                    imageView.setImageURI(Uri.parse(imageUrl));
                    lastVideoImageId = newsItem.imageId;
                }

                showImageSource(R.id.image_source);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        View predictLabel = findViewById(R.id.view_ad_marker);
        predictLabel.setVisibility(newsItem.advertorial != 0 ? View.VISIBLE : View.GONE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the title and an article link built from the id through the ShareHelper
                // created in onStart.
                shareHelper.share(newsItem.title, "https://www.newsportal.example/n/" + newsItem.id, "news", String.valueOf(newsItem.id));
            }
        });

        // Check first if we have plista recommendations
        if (plistaLoader != null && plistaLoader.getState() == PlistaLoader.State.Loaded) {
            // The area is shown when recommendations have loaded or the item carries its own
            // related list; otherwise it stays hidden.
            relatedNewsContainer.setVisibility(View.VISIBLE);
        // Check if we have a default set of related articles
        } else if (newsItem.related != null && newsItem.related.newsList != null && newsItem.related.newsList.size() > 0) {
            relatedNewsContainer.setVisibility(View.VISIBLE);
        } else {
            relatedNewsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Turns one HTML block into a WebView appended to the body. Facebook and Instagram embeds load
     * against their site as base URL and get the height bridge, while other blocks use the asset
     * folder as base. Instagram blocks also get a script that reports the body height at 500,
     * 1000, 2000 and 4000 ms after the load event.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    void addHtmlBlock(NewsContentParser parser, String htmlBlock) {
        boolean useWebViewBridge = false;
        String baseUrl = "file:///android_asset/";
        String html = htmlBlock;

        int leftRightBorderWidth = (int) (20 * displayMetrics.density);

        if (FACEBOOK_PATTERN.matcher(html).find()) {
            useWebViewBridge = true;
            baseUrl = "https://facebook.com";

        } else if (INSTAGRAM_PATTERN.matcher(html).find()) {
            useWebViewBridge = true;
            baseUrl = "https://instagram.com";

            // On API 19 and later the embed's shadow is removed and the loader and style scripts
            // are added as relative URLs, which ArticleWebViewClient answers from assets; the side
            // margin shrinks to 14 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //Replace the embed's box shadow
                html = html.replace("box-shadow:0 0 1px 0 rgba(0,0,0,0.5),0 1px 10px 0 rgba(0,0,0,0.15)",
                                    "box-shadow: 0 0 transparent");

                //Append the loader and style scripts after the Instagram code
                html += "<script src=\"instagram_loader.js\"></script>\n";
                html += "<script src=\"instagram_style.js\"></script>\n";

                leftRightBorderWidth = (int) (14 * displayMetrics.density);
            }

            html += "\n<script type=\"text/javascript\">\n";

            html += "containerList = document.getElementsByClassName(\"instagram-container\");\n";
            html += "if (containerList[0] !== null && typeof containerList !== 'undefined') {";
            html += "containerList[0].style.marginTop = 'px'; containerList[0].style.marginBottom = '10px'; }";

            //Report the content height several times after the page has loaded
            html += "window.addEventListener('load', function() {\n";
            // Several reports are sent so later changes in the embed's height are picked up by
            // ContentHeightBridge.setContentHeight.
            html += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 500);\n";
            html += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 1000);\n";
            html += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 2000);\n";
            html += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 4000);\n";
            html += "}, false);\n";
            html += "</script>\n";
        }

        // The formatter gets the usable width in dp: body width divided by density, minus 40 dp of
        // side margins, rounded. Example: 1080 px at density 3.0 gives 360 − 40 = 320.
        html = parser.formatArticle(html, (int)(bodyLayout.getWidth() / displayMetrics.density - 2 * 20 + 0.5));

        WebView web = new WebView(this);
        // The WebView doesn't scroll on its own; the surrounding ScrollView scrolls the whole
        // article.
        web.setScrollContainer(false);
        web.setVerticalScrollBarEnabled(false);

        final WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // All WebViews share one client pair, so page-finished counting and fullscreen video
        // handling cover every block.
        web.setWebViewClient(webViewClient);
        web.setWebChromeClient(chromeClient);

        if (useWebViewBridge) {
            // Registered under callbackHandler, the name the appended script calls; only embed
            // blocks get the bridge.
            web.addJavascriptInterface(new ContentHeightBridge(web), "callbackHandler");
        }

        web.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        // Counted once loading has been started; onWebPageFinished decrements it.
        pendingPageLoads++;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(leftRightBorderWidth,0,leftRightBorderWidth,0);
        bodyLayout.addView(web, lp);
    }

    /**
     * Entry point for onKeyDown and onStop to leave WebView fullscreen by the same path the
     * WebView uses.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    public boolean hasCustomView() {
        return this.customView != null;
    }

    /**
     * Shows the loading view, hides the reload view and fetches the current item's id in the
     * background, delivering it on the main thread to newsItemSubscriber. The subscription is kept
     * so onStop can cancel it.
     */
    public void loadNews() {
        loadingView.setVisibility(View.VISIBLE);
        reloadView.setVisibility(View.GONE);

        loadSubscription =
                loadNewsItem(newsItem.id)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(newsItemSubscriber());
    }

    /**
     * Adjusts scrolling when a banner changes height. If the banner's top is above the screen, a
     * posted task shows it, scrolls by newViewHeightInPx − heightDiffInPx (250 − 200 = 50 px, for
     * example) and jumps to the bottom if the view was already there. A banner on screen is only
     * made visible when its new height is positive.
     */
    @Override
    public void onBannerExtended(final View extendedBannerView, final int heightDiffInPx, final int newViewHeightInPx) {
        int[] position = new int[2];
        extendedBannerView.getLocationOnScreen(position);

        if (position[1] < 0) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Measured before scrolling, so the bottom check reflects the position before
                    // the adjustment.
                    boolean isAtBottom = scrollView.getChildAt(0).getMeasuredHeight() <= scrollView.getMeasuredHeight() + scrollView.getScrollY();
                    if (newViewHeightInPx > 0) {
                        extendedBannerView.setVisibility(View.VISIBLE);
                    }

                    scrollView.scrollTo(0, scrollView.getScrollY() + (newViewHeightInPx - heightDiffInPx));

                    if (isAtBottom) {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }
            }, 0);

        } else {
            if (newViewHeightInPx > 0) {
                extendedBannerView.setVisibility(View.VISIBLE);
            }
        }

        System.out.println("Extended banner");
    }

    /**
     * Builds the media description for url on the io scheduler; the builder is delivered on the
     * main thread to mediaBuilderSubscriber, which creates the player. The subscription isn't
     * stored, so onStop doesn't cancel it.
     */
    public void loadVideo(URL url) {
        buildMediaFromUrl(url)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(mediaBuilderSubscriber());
    }

    // The controller's listener calls: a loaded ad view is handled as onAdDidLoad; a failure leaves the slot hidden.
    @Override
    public void onBannerLoaded(String placement, View view) {
        if (view instanceof AdViewContainer) onAdDidLoad((AdViewContainer) view);
    }

    @Override
    public void onBannerFailed(String placement) {
    }

    /**
     * Makes the ad block visible; the block is taken two levels up from the AdViewContainer in the
     * inflated ad layout.
     */
    public void onAdDidLoad(AdViewContainer container) {
        View adBlock = (View) container.getParent().getParent();
        adBlock.setVisibility(View.VISIBLE);
    }

    public void onAdEvent(String templateId) {
    }

    public void onAdViewed(String templateId, View adView) {
    }

    /**
     * With shouldOpenMainActivityOnBack set, back opens the home activity instead of the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (shouldOpenMainActivityOnBack) {
            openHomeActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: the intent is read before the recommendation check, and views are bound
     * before renderHeader, which uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_detail);

        shouldOpenMainActivityOnBack = getIntent().getBooleanExtra("shouldOpenMainActivityOnBack", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        displayMetrics = getResources().getDisplayMetrics();

        readIntentExtras();

        // Recommendations are only set up for items that are neither advertorials nor
        // notifications, and only when the session has a public key.
        if (newsItem.advertorial == 0 && newsItem.notification == 0 && codecheckApp.getSession().getPlistaPublicKey() != null) {
            plistaLoader = new PlistaLoader(codecheckApp);
        }

        bindViews();

        renderHeader();

        setupCommonElements();

        // Starts in sensor portrait; video fullscreen later switches to landscape.
        setLandscapeOrientation(false);
    }

    /**
     * Finishes the player unless its underlying instance is already released.
     */
    @Override
    protected void onDestroy() {
        if (mediaPlayer != null && !isPlayerReleased()) {
            mediaPlayer.finish();
        }
        super.onDestroy();
    }

    /**
     * Back first leaves player fullscreen, then a WebView custom view. In the player case
     * super.onKeyDown is skipped and false is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mediaPlayer != null && mediaPlayer.isFullscreen()) {
                // When fullscreen was entered through applyPlayerFullscreen the flag is set and
                // the full reversal runs; otherwise only the player leaves fullscreen.
                if (fullscreen) requestPlayerFullscreen(false);
                else mediaPlayer.exitFullscreen();
                return false;
            } else if (hasCustomView()) {
                hideCustomView();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home or up overrides normal navigation only when shouldOpenMainActivityOnBack is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home || id == R.id.action_home) {
            if (shouldOpenMainActivityOnBack) {
                openHomeActivity();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses every body WebView, stops orientation tracking and pauses the player; if the player's
     * underlying instance is already released, the reference is dropped and needsPlayerRecreate
     * tells onResume to rebuild it.
     */
    @Override
    protected void onPause() {
        for (int i = 0, count = bodyLayout.getChildCount(); i < count; i++) {
            View v = bodyLayout.getChildAt(i);
            if (v instanceof WebView) {
                ((WebView) v).onPause();
            }
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (mediaPlayer != null) {
            if (isPlayerReleased()) {
                needsPlayerRecreate = true; //Player was released
                videoPlaying = false;
                mediaPlayer = null;
            } else {
                mediaPlayer.pause();
            }
        }

        super.onPause();
    }

    /**
     * Resumes WebViews, then either rebuilds the player after a release or resumes playback;
     * orientation tracking returns only while a video plays and the device can detect orientation.
     * The weekly interstitial check runs here too.
     */
    @Override
    protected void onResume() {
        super.onResume();

        for (int i = 0, count = bodyLayout.getChildCount(); i < count; i++) {
            View v = bodyLayout.getChildAt(i);
            if (v instanceof WebView) {
                ((WebView) v).onResume();
            }
        }

        // mediaPlayer is null after a release in onPause, so needsPlayerRecreate alone has to
        // trigger the rebuild.
        if (mediaPlayer != null || needsPlayerRecreate) {
            if (needsPlayerRecreate || isPlayerReleased()) {
                needsPlayerRecreate = false;
                restartPlayer();
            } else {
                mediaPlayer.resumePlay();
            }
        }

        if (orientationListener != null) {
            if (videoPlaying && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }

        // The week is saved before the interstitial loads, so a failed load still counts as shown
        // for this week.
        if (shouldShowFullScreenBanner()) {
            saveFullScreenBannerShown();
            codecheckApp.getAdController().loadInterstitial(getActivity(), this);
        }

        long currentTime = System.currentTimeMillis();
    }

    /**
     * Fetches full details when missing, starts or retries recommendations, sends the one-time
     * tracking ping, logs paid or regular view events and creates the ShareHelper used by the
     * share button.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!newsItem.hasDetails(7L)) {
            loadNews();
        }

        if (isGerman() && plistaLoader != null) {
            // Only the NotLoaded and Failed states trigger a load; any other state skips it.
            if (plistaLoader.getState() == PlistaLoader.State.NotLoaded || plistaLoader.getState() == PlistaLoader.State.Failed) {
                loadPlistaRecommendations();
            }
        }

        if (trackingUrl != null) {
            BackgroundPinger.ping(trackingUrl);
            // Cleared after the ping so a later onStart of this instance doesn't send it again.
            trackingUrl = null;
        }

        if (newsItem.advertorial != 0) {
            codecheckApp.logEventWithLongParam("news", "paid", "", newsItem.id);
        } else {
            codecheckApp.logEventWithLongParam("news", "regular", "", newsItem.id);
        }

        if (newsItem.advertorial != 0) {
            codecheckApp.logEventWithOneParam("paid_content_view", "content_id", Long.toString(newsItem.id));
        } else {
            codecheckApp.logEventWithOneParam("news_content_view", "content_id", Long.toString(newsItem.id));
        }

        shareHelper = new ShareHelper(this, "news");
    }

    /**
     * Leaves any WebView fullscreen and cancels pending article and recommendation loads before
     * the base class stops; the interstitial callback is cleared afterwards.
     */
    @Override
    protected void onStop() {
        if (hasCustomView()) {
            hideCustomView();
        }

        unsubscribeAll();

        super.onStop();

        codecheckApp.getAdController().clearInterstitialCallback();
    }

    /**
     * Follows fullscreen changes made inside the player: orientation switches and the player is
     * resized to the display or to playerContainer; a finished playlist resets playback state.
     */
    @Override
    public void onTrackingEventReceived(APSMediaTrackingEvents.MediaEventType eventType, Bundle bundle) {
        if(eventType == APSMediaTrackingEvents.MediaEventType.FULLSCREEN){
            setLandscapeOrientation(true);

            mediaPlayer.setSize(VPUtilities.getWidth(), VPUtilities.getHeight());
        }
        else if(eventType == APSMediaTrackingEvents.MediaEventType.EXIT_FULLSCREEN){
            setLandscapeOrientation(false);
            mediaPlayer.setSize(playerContainer.getWidth(), playerContainer.getHeight());
        }
        else if(eventType == APSMediaTrackingEvents.MediaEventType.PLAYLIST_FINISHED){
            onPlaylistFinished();
        }
    }

    /**
     * Sensor landscape and sensor portrait let the device turn between the two sides of the chosen
     * orientation without leaving it.
     */
    public void setLandscapeOrientation(boolean landscape) {
        if(landscape){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Ends playback: orientation tracking stops, and in fullscreen the screen returns to portrait
     * at once while the player leaves fullscreen 800 ms later; the play button reappears for a
     * restart.
     */
    void onPlaylistFinished() {
        videoPlaying = false;

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (fullscreen) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPlayerFullscreen(false);
                }
            }, 800);

            setLandscapeOrientation(false);
        }

        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Action delegate for the player: the trimmed action string is opened with an ACTION_VIEW
     * intent. Every path returns false, including a null action and a missing handler app.
     */
    @Override
    public boolean respondTo(String action) {
        if (action == null) return false;

        final Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.trim()));
        try {
            startActivity(launchIntent);
        } catch (ActivityNotFoundException exception) {
            return false;
        }

        return false;
    }

    /**
     * Accepts every action.
     */
    @Override
    public boolean canRespondTo(String action) {
        return true;
    }

    /**
     * Rebuilds the player after a release: portrait orientation, playback flag reset and poster
     * shown, then initPlayer, which finishes the old shared instance because playerCreated is
     * already true.
     */
    void restartPlayer() {
        setLandscapeOrientation(false);

        videoPlaying = false;
        posterImage.setVisibility(View.VISIBLE);
        initPlayer();
    }

    /**
     * Target is content height minus viewport height, floored at 0: 3000 px of content in an 1800
     * px view scrolls to 1200; shorter content stays at 0.
     */
    @Override
    protected void scrollToBottom() {
        scrollView.smoothScrollTo(0, Math.max(scrollView.getChildAt(0).getHeight() - scrollView.getHeight(), 0));
    }

    /**
     * Returns news_details alone, or followed by a hyphen and the lowercased category, so category
     * Food gives news_details-food.
     */
    protected String shouldSentIOLViewEvents() {
        return "news_details"+ (newsItem.catName != null ? "-" + newsItem.catName.toLowerCase() : "");
    }

    /**
     * Cancels the article fetch and forgets it; a second call finds null and does nothing.
     */
    protected void unsubscribeLoad() {
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
    }

    /**
     * Enters or leaves immersive fullscreen for WebView video: hides the navigation and status
     * bars with flags chosen by API level, hides the toolbar and scan button, and turns tint off
     * from API 21; leaving clears the flags and shows them again. It shares the fullscreen field
     * with the player path, so a call matching the current state does nothing.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void toggleFullscreenWebView(boolean fullscreen) {
        if ((fullscreen && this.fullscreen) || (!fullscreen && !this.fullscreen)) {
            // Already in the right mode.
            return;
        }

        int uiFlags;
        int currentApiVersion = Build.VERSION.SDK_INT;

        uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        final View scanButton = findViewById(R.id.scan_button);

        if (fullscreen) {
            scanButton.setVisibility(View.GONE);

            uiFlags = uiFlags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // Before API 16 only the window flag is used; API 16 to 18 add the layout flags plus
            // the window flag, and API 19 and later use sticky immersive mode instead.
            if (currentApiVersion < 16) {//android 4.1
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                uiFlags = uiFlags | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4
                    uiFlags = uiFlags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } else {
            scanButton.setVisibility(View.VISIBLE);

            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (currentApiVersion >= 16) {
                // On API 16 and later, leaving replaces all UI flags with the visible flag,
                // dropping any other flags that were set.
                uiFlags = View.SYSTEM_UI_FLAG_VISIBLE;
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }

        // Tint is switched off while fullscreen and back on when leaving.
        if (currentApiVersion >= 21) {
            tintManager.setStatusBarTintEnabled((!fullscreen));
            tintManager.setNavigationBarTintEnabled((!fullscreen));
        }

        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        this.fullscreen = fullscreen;
    }

    protected void unsubscribeRelated() {
        if (relatedSubscription != null) {
            relatedSubscription.unsubscribe();
            relatedSubscription = null;
        }
    }

    /**
     * Called from onStop to cancel both background subscriptions.
     */
    protected void unsubscribeAll() {
        unsubscribeLoad();
        unsubscribeRelated();
    }

    /**
     * Runs on a play-button tap: logs the first play, hides poster and button, plays the builder's
     * media units and enables orientation tracking so rotating the device switches fullscreen.
     * Uses mediaPlayer, mediaBuilder and orientationListener without null checks, so initPlayer
     * must have run.
     */
    void startVideoPlayback() {
        if (!playTracked) {
            playTracked = true;
            codecheckApp.logEventWithLongParam("video", "play", String.valueOf(newsItem.id), -1L);
        }

        posterImage.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);

        videoPlaying = true;
        mediaPlayer.playMediaUnits(mediaBuilder.mediaUnits());

        if (orientationListener.canDetectOrientation()) orientationListener.enable();
    }
}
