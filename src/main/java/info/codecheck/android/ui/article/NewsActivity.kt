/*
 * Shows one news article that arrives as a serialized NewsItem extra. onCreate binds the header
 * and the bookmark state. onStart then either fetches the full item on an io thread or renders the
 * local copy, and the shared-element transition's end listener makes the same choice again. The
 * body is built segment by segment into the newsBody LinearLayout: HTML segments become WebViews
 * that share one WebViewClient and one WebChromeClient, product lists become slider fragments, and
 * the first two ad markers become banner slots. The pendingLoads counter, shared by showNewsItem,
 * addHtmlBlock and onPageFinished, decides when the loading indicator disappears.
 */
package info.codecheck.android.ui.article

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.transition.Transition
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import info.codecheck.android.R
import info.codecheck.android.analitics.CCFirebaseAnalitycs
import info.codecheck.android.model.AlternativeProducts
import info.codecheck.android.model.CodecheckService
import info.codecheck.android.model.NewsItem
import info.codecheck.android.model.ServiceException
import info.codecheck.android.monetization.PaywallPurchasley
import info.codecheck.android.monetization.SubscriptionManager
import info.codecheck.android.offline.NoInternetActivity
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.NewsContentFormatter
import info.codecheck.android.ui.ProductSliderFragment
import info.codecheck.android.ui.RelatedNewsFragment
import info.codecheck.android.ui.ShareHelper
import info.codecheck.android.ui.banners.AdSlot
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase
import ads.AdLoader
import app.news2.ArticlePreview
import info.codecheck.android.ui.AnalyticsTracker
import app.ui.FontManager
import app.ui.LocaleHelper
import app.util2.BackgroundPinger
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

class NewsActivity : BaseActivity() {
    private lateinit var card: CardView
    private lateinit var image: ImageView
    private lateinit var advertorialLabel: TextView

    private lateinit var footerDummy: TextView

    private lateinit var title: TextView
    private lateinit var headlineAndAuthor: TextView

    private lateinit var date: TextView

    private lateinit var newsBodyContainer: LinearLayout

    private lateinit var loadingIndicatorView: View

    private lateinit var relatedNewsContainer: ViewGroup

    private lateinit var newsContainer: ScrollView

    private lateinit var customViewContainer: FrameLayout

    /**
     * Assigned in onShowCustomView before any fullscreen view exists; onHideCustomView reads it
     * only after checking fullscreenView, so it is never read unset.
     */
    private lateinit var customViewCallback: WebChromeClient.CustomViewCallback

    private lateinit var topLayout: RelativeLayout

    private lateinit var reloadView: View

    /**
     * Non-null exactly while a WebView video is shown fullscreen; it blocks a second custom view
     * and tells onHideCustomView whether there is anything to undo.
     */
    private var fullscreenView: View? = null

    /**
     * Number of body WebViews whose page has not yet finished. showNewsItem resets it to 0,
     * addHtmlBlock adds one per WebView and onPageFinished takes one away; the indicator is hidden
     * when it reaches 0.
     */
    private var pendingLoads = 0

    /**
     * Each slot is created at most once per activity instance, because showNewsItem only builds a
     * slot while its field is still null.
     */
    private var topAdSlot: AdLoader? = null
    private var middleAdSlot: AdLoader? = null

    private var topAdContainer: FrameLayout? = null
    private var middleAdContainer: FrameLayout? = null
    private var topAdBanner: View? = null
    private var middleAdBanner: View? = null
    private var newsItem: NewsItem? = null

    /**
     * Read only by TransitionEndAnimatorListener, which pings it once and clears it.
     */
    private var pendingUrl: String? = null

    /**
     * Set in onBackPressed before the return transition starts, so ImageTransitionListener can
     * tell an exit from an enter.
     */
    private var backPressed = false

    private var openHomeOnBack = false

    private lateinit var shareHelper: ShareHelper
    /**
     * Filled in onStart with "article" or "advertorial_article" and sent with the close event.
     */
    private var articleType = ""

    private val lastFullScreenBannerShownKey = "lastFullScreenBannerShown"

    /**
     * Matches a div carrying a data-instagramid attribute up to its closing tag. DOTALL lets the
     * body span newlines, and the lazy groups stop at the first closing tag. Only find() is used,
     * so the pattern serves as a presence test.
     */
    private val instagramPattern: Pattern = Pattern.compile("(<div[^>]*(data-instagramid=\"(.*?)\").*?></div>)", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL)

    /**
     * Same shape as the Instagram pattern, keyed on data-facebookid; addHtmlBlock tests it first.
     */
    private val facebookPattern: Pattern = Pattern.compile("(<div[^>]*(data-facebookid=\"(.*?)\").*?></div>)", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL)

    /**
     * Built in onCreate with main-thread queries allowed, so the bookmark DAO calls below run on
     * the UI thread. Closed in onDestroy.
     */
    private var database: CoreDatabase? = null

    private var adContainerIdBase = 2001

    /**
     * Used as the id of each product slider's container and in its fragment tag, then incremented.
     * The first slider gets id 1001 and tag "productSlider-1001", the next one 1002, so every
     * fragment finds its own container.
     */
    private var nextViewId = 1001

    private var subscription: Subscription? = null

    private val startTimeMillis = System.currentTimeMillis()

    /**
     * One instance serves every body WebView, so fullscreen state is per activity, not per
     * WebView.
     */
    private var chromeClient = CustomWebChromeClient()

    /**
     * Shared by all body WebViews; each finished page lowers the same pendingLoads counter.
     */
    private var webViewClient = CustomWebViewClient()

    private lateinit var shareButton: ImageButton

    private lateinit var favoriteButton: ImageButton

    /**
     * Attaches RelatedNewsFragment under related_content and reveals the container; showNewsItem
     * calls it only for German users with a non-empty related list.
     */
    private fun showRelatedNews(relatedNews: Array<Any>) {
        relatedNewsContainer.visibility = View.VISIBLE
        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.related_content, RelatedNewsFragment.newInstance(relatedNews), "relatedNews")
        ft.commit()
    }

    /**
     * Logs switch_off_ads with the connection params and app_screen, then opens the paywall with
     * the default placement for subscribed and unsubscribed users alike. The !! throws if
     * currentActivity or its app is null.
     */
    private fun onTopAdSwitchOffClick(view: View) {
        val connectionParams = currentActivity?.codecheckApp!!.getConnectionParams()
        connectionParams.put("app_screen", "NewsScreen")
        currentActivity?.codecheckApp?.logEventWithMap("switch_off_ads", connectionParams)
        if (SubscriptionManager.instance.isSubscribed) {
            startActivity(PaywallPurchasley.createIntent(getActivity(), PaywallPurchasley.defaultPlacement))
        } else {
            this@NewsActivity.startActivity(
                PaywallPurchasley.createIntent(
                    getActivity(),
                    PaywallPurchasley.defaultPlacement
                )
            )
        }
    }

    /**
     * Counterpart of the top handler for the middle ad block, with the same event name and paywall
     * intent.
     */
    private fun onMiddleAdSwitchOffClick(view: View) {
        val connectionParams = currentActivity?.codecheckApp!!.getConnectionParams()
        connectionParams.put("app_screen", "NewsScreen")
        currentActivity?.codecheckApp?.logEventWithMap("switch_off_ads", connectionParams)
        if (SubscriptionManager.instance.isSubscribed) {
            startActivity(PaywallPurchasley.createIntent(getActivity(), PaywallPurchasley.defaultPlacement))
        } else {
            this@NewsActivity.startActivity(
                PaywallPurchasley.createIntent(
                    getActivity(),
                    PaywallPurchasley.defaultPlacement
                )
            )
        }
    }

    override fun screenName() = CCFirebaseAnalitycs.CodecheckAppScreen.article

    /**
     * Does nothing when newsItem is null. It is called again from onStart, onNext, the error paths
     * and the transition end, so each call rewrites the header, can restart the image load and
     * replaces the share listener.
     */
    private fun bindNewsItem() {
        newsItem?.let { item ->
            val iconRes = when (item.articleLength) {
                0 -> R.drawable.ic_reading_time_short
                1 -> R.drawable.ic_reading_time_medium
                else -> R.drawable.ic_reading_time_long
            }
            ContextCompat.getDrawable(this, iconRes)?.setColorFilter(
                PorterDuffColorFilter(
                    Color.BLACK,
                    PorterDuff.Mode.SRC_IN
                )
            )

            footerDummy.text = item.footer
            title.text = item.title
            headlineAndAuthor.text = getString(R.string.news_headline_and_author, item.headline, item.author)
            val resources: Resources = codecheckApp.applicationContext.resources

            // Looks for a bundled drawable named "article_" plus the imageId. getIdentifier
            // returns 0 when none exists, which selects the remote URL from the session instead.
            val resId = resources.getIdentifier(
                "article_" + item.imageId, "drawable",
                codecheckApp.applicationContext.packageName
            )

            if (resId != 0) {
                image.setImageResource(resId)
            } else {
                val url = BaseActivity.codecheckApp.session.getImageUrl(item.imageId, 1)
                if (null != url) {
                    loadImage(url)
                }
            }

            // The label is hidden only for advertorial == 0; any other value leaves it as the
            // layout defines it.
            if (item.advertorial == 0) advertorialLabel.visibility = View.GONE

            // A null date leaves the date view untouched; otherwise it is formatted as two-digit
            // day, two-digit month and four-digit year, separated by spaces, in the default
            // locale.
            val newsDate = item.date
            if (newsDate != null) {
                val df: DateFormat = SimpleDateFormat("dd MM yyyy", Locale.getDefault())
                date.text = df.format(newsDate)
            }

            shareButton.setOnClickListener { view ->
                shareButton.isClickable = false
                val title = newsItem?.title
                val url = "https://www.news-portal.example/n/" + newsItem?.id.toString()

                shareHelper.share(title, url, "news", newsItem?.id.toString())

                // Metrics
                val params = HashMap<String, String>()
                params["article_id"] = newsItem?.id.toString()
                params["article_name"] = newsItem?.title.toString()
                params["article_type"] = newsItem?.type.toString()
                // Counts as "article" only when advertorial is 0; a null newsItem makes the
                // comparison false and yields "advertorial".
                params["news_type"] = if (newsItem?.advertorial == 0) "article" else "advertorial"

                AnalyticsTracker.getInstance().logEvent("article_share", params)
                // The same share is logged a second time through the app's own event map, which
                // starts from the connection params.
                val eventMap = codecheckApp.getConnectionParams()

                eventMap["article_name"] = newsItem!!.title.toString()
                eventMap["article_id"] = newsItem!!.id.toString()
                eventMap["article_type"] = newsItem!!.type.toString()
                codecheckApp.logEventWithMap("article_share", eventMap)
            }
        }
    }

    /**
     * Hosts HTML5 fullscreen video. The WebView's video view is moved into the fullscreen
     * container while the scrolling article is hidden, and hiding restores the article.
     */
    inner class CustomWebChromeClient : WebChromeClient() {
        private var customView: View? = null

        /**
         * The overload with a requested orientation ignores that value and uses the same path as
         * the two-argument version.
         */
        override fun onShowCustomView(view: View, i: Int, customViewCallback: CustomViewCallback) {
            onShowCustomView(view, customViewCallback)
        }

        override fun onShowCustomView(view: View, customViewCallback: CustomViewCallback) {
            // A second fullscreen request while one is active is refused at once through its
            // callback, so that WebView leaves fullscreen mode.
            if (fullscreenView != null) {
                customViewCallback.onCustomViewHidden()
                return
            }
            // Rotates to landscape, swaps the article for the fullscreen container, sizes the
            // video view to fill it, keeps the callback for later, then calls
            // toggleFullscreenWebView.
            setLandscapeOrientation(true)
            val view2 = view
            fullscreenView = view2
            view2.setBackgroundColor(resources.getColor(R.color.black))
            newsContainer.visibility = View.GONE
            customViewContainer.visibility = View.VISIBLE
            fullscreenView?.layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
            customViewContainer.addView(view)
            this@NewsActivity.customViewCallback = customViewCallback
            toggleFullscreenWebView(true)
        }

        /**
         * Inflated lazily once and reused. topLayout is passed only to resolve layout params;
         * attachToRoot is false.
         */
        override fun getVideoLoadingProgressView(): View? {
            if (customView == null) {
                customView =
                    layoutInflater.inflate(R.layout.youtube_progress, topLayout, false)
            }
            return customView
        }

        /**
         * Undoes onShowCustomView in reverse order. fullscreenView is cleared last, so a new
         * fullscreen request is accepted only after cleanup.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()
            if (fullscreenView == null) {
                return
            }
            newsContainer.visibility = View.VISIBLE
            customViewContainer.visibility = View.GONE
            fullscreenView?.visibility = View.GONE
            customViewContainer.removeView(fullscreenView)
            customViewCallback.onCustomViewHidden()
            toggleFullscreenWebView(false)
            setLandscapeOrientation(false)
            fullscreenView = null
        }
    }

    /**
     * Exposed to page scripts as callbackHandler, only for Facebook or Instagram blocks. It lets
     * the page set its own WebView height, because embeds grow after the load finishes.
     */
    inner class JsBridge(private val webView: WebView) {
        @JavascriptInterface
        fun setContentHeight(i: Int) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { applyContentHeight(i) }
        }

        private fun applyContentHeight(i: Int) {
            // Treats the CSS pixel height as dp. For example, 300 at density 2.0 gives 600 px.
            val height: Int = Math.round(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    i.toFloat(),
                    resources.displayMetrics
                )
            )
            // The cast holds because addHtmlBlock adds every WebView to the LinearLayout body with
            // LinearLayout params.
            val layoutParams = webView.layoutParams as LinearLayout.LayoutParams
            // The page reports its height four times. Layout is requested only when the value
            // changes, so repeated equal reports cost nothing.
            if (layoutParams.height != height) {
                layoutParams.height = height
                webView.requestLayout()
            }
        }
    }

    /**
     * Serves a bundled font and two Instagram scripts from assets in place of network fetches,
     * counts finished pages and hands outgoing links to other apps.
     */
    inner class CustomWebViewClient : WebViewClient() {
        /**
         * Legacy overload: matches on the whole URL string, while the request overload below
         * matches on the encoded path only.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            str: String
        ): WebResourceResponse? {
            if (str.contains("FranklinGothic-Cd.otf")) {
                return loadAssetResponse(
                    "fonts/FranklinGothic-Cd.otf", "font/otf", "UTF-8"
                )
            }
            if (str.contains("instagram_style")) {
                return loadAssetResponse(
                    "instagram_style.js",
                    "text/javascript",
                    "UTF-8"
                )
            }
            return if (str.contains("instagram_loader")) {
                loadAssetResponse(
                    "instagram_loader.js",
                    "text/javascript",
                    "UTF-8"
                )
            } else super.shouldInterceptRequest(view, str)
        }

        override fun shouldInterceptRequest(
            view: WebView,
            webResourceRequest: WebResourceRequest?
        ): WebResourceResponse? {
            // A request without a URL or path falls through to the default handling.
            if (webResourceRequest == null || webResourceRequest.url == null || webResourceRequest.url.encodedPath == null) return super.shouldInterceptRequest(
                view,
                webResourceRequest
            )
            // If the asset cannot be opened, loadAssetResponse returns null and the WebView loads
            // the request normally.
            if (webResourceRequest.url.encodedPath!!.contains("FranklinGothic-Cd.otf")) {
                return loadAssetResponse(
                    "fonts/FranklinGothic-Cd.otf", "font/otf", "UTF-8"
                )
            }
            // These names are the script tags that addHtmlBlock appends to Instagram blocks. Their
            // relative URLs resolve against the Instagram base URL and are answered here from
            // assets.
            return if (webResourceRequest.url.encodedPath!!.contains("instagram_style")) {
                loadAssetResponse(
                    "instagram_style.js",
                    "text/javascript",
                    "UTF-8"
                )
            } else if (webResourceRequest.url.encodedPath!!
                    .contains("instagram_loader")
            ) {
                loadAssetResponse(
                    "instagram_loader.js",
                    "text/javascript",
                    "UTF-8"
                )
            } else super.shouldInterceptRequest(view, webResourceRequest)
        }

        /**
         * Fires per WebView, so with three HTML blocks the indicator hides after the third finish.
         */
        override fun onPageFinished(webView: WebView, str: String) {
            decrementPendingLoads()
        }

        override fun shouldOverrideUrlLoading(webView: WebView, str: String): Boolean {
            // Links with these schemes open as VIEW intents carrying the in-feed deeplink extra.
            // Returning true keeps the WebView from navigating itself.
            if (str.startsWith("http:") || str.startsWith("https:") || str.startsWith("codecheck:")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(str))
                try {
                    intent.putExtra("opening_of_deeplink_witin_newsfeed", true)
                    this@NewsActivity.startActivity(intent)
                    return true
                } catch (ignored: ActivityNotFoundException) {
                }
            }
            return super.shouldOverrideUrlLoading(webView, str)
        }
    }

    /**
     * Fetches synchronously on whatever thread subscribes (the io scheduler in loadNews). A
     * ServiceException thrown by the fetch reaches the observer's onError. The 7 matches the
     * hasDetails(7L) check that decides whether to fetch.
     */
    private fun createNewsObservable(newsId: Long): Observable<NewsItem> {
        return Observable.create { subscriber ->
            val service = CodecheckService(codecheckApp.session)
            val newsItem: NewsItem = service.fetchNewsItem(newsId, 7)
            subscriber.onNext(newsItem)
            subscriber.onCompleted()
        }
    }

    private fun createNewsSubscriber(): Observer<NewsItem> {
        return object : Observer<NewsItem> {
            /**
             * Completion only drops the subscription reference; rendering already happened in
             * onNext.
             */
            override fun onCompleted() {
                cancelNewsLoading()
            }

            /**
             * ServiceException codes 100 and 503 get their own handling; any other error hides the
             * indicator and shows the reload view.
             */
            override fun onError(th: Throwable) {
                if (th is ServiceException) {
                    val se = th
                    when (se.errorCode) {
                        // Code 100 splits on subscription. Non-subscribers get the locally held
                        // item rendered; subscribers see the reload view and are sent to
                        // NoInternetActivity.
                        100 -> {
                            if (!codecheckApp.hasPurchasedSubscription()) {
                                loadingIndicatorView.visibility = View.GONE
                                reloadView.visibility = View.GONE
                                bindNewsItem()
                                // The childCount check keeps an already rendered body from being
                                // added twice; the !! throws if no item came with the intent.
                                if (newsBodyContainer.childCount == 0) showNewsItem(this@NewsActivity.newsItem!!)
                            } else {
                                loadingIndicatorView.visibility = View.GONE
                                reloadView.visibility = View.VISIBLE
                                cancelNewsLoading()
                                val helper = Intent(
                                    getActivity(),
                                    NoInternetActivity::class.java
                                )
                                startActivity(helper)
                            }
                        }

                        // Code 503 renders whatever item is already held, with neither the spinner
                        // nor the reload view.
                        503 -> {
                            loadingIndicatorView.visibility = View.GONE
                            reloadView.visibility = View.GONE
                            bindNewsItem()
                            if (newsBodyContainer.childCount == 0) showNewsItem(this@NewsActivity.newsItem!!)
                        }

                        else -> {
                            loadingIndicatorView.visibility = View.GONE
                            reloadView.visibility = View.VISIBLE
                        }
                    }
                } else {
                    loadingIndicatorView.visibility = View.GONE
                    reloadView.visibility = View.VISIBLE
                }
            }

            /**
             * Replaces the held item with the fetched one, so later rebinds, shares and bookmarks
             * use the fetched data.
             */
            override fun onNext(obj: NewsItem) {
                newsItem = obj
                bindNewsItem()
                showNewsItem(newsItem!!)
            }
        }
    }

    /**
     * Clears pendingLoads, then walks the formatter's segments in order. Text segments become
     * WebViews, AlternativeProducts become sliders, and ad markers become banner blocks. Only the
     * first two markers produce ads (top, then middle); later ones are skipped. Related news is
     * appended for German users. A null content hides the body.
     */
    fun showNewsItem(newsItem: NewsItem) {
        pendingLoads = 0

        // 20 dp in pixels, truncated: density 3.0 gives 60.
        val newsContainerPadding: Int =
            (20 * resources.displayMetrics.density).toInt()

        if (newsItem.content != null) {
            val formatter = NewsContentFormatter(BaseActivity.codecheckApp)
            val _configuredAdSlots = 0
            // Local per call, combined with the null checks on the slot fields. On a repeated call
            // both fields are already set, so no marker matches and no new ad blocks appear.
            var configuredAdSlots = _configuredAdSlots // Keep track of configured slots

            for (segment in formatter.buildContent(newsItem)) {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Only the ad branch passes these params on, after zeroing the margins; HTML
                // blocks and sliders build their own.
                params.setMargins(newsContainerPadding, 0, newsContainerPadding, 0)

                if (segment is CharSequence) {
                    addHtmlBlock(formatter, segment.toString())
                } else if (segment is AlternativeProducts) {
                    this.insertProductSlider(segment)
                } else if (segment is NewsContentFormatter.NewsAdMarker) {
                    params.setMargins(0, 0, 0, 0)
                    if (configuredAdSlots == 0 && topAdSlot == null) {
                        topAdSlot = AdLoader(this, AdSlot.NewsDetailTop)
                        configuredAdSlots++

                        @SuppressLint("InflateParams") val view =
                            layoutInflater.inflate(R.layout.ad_block_banner, newsBodyContainer, false) as ViewGroup

                        // The loader is attached to the inflated container only while it has no
                        // parent; the container, banner and switch-off listener are wired in the
                        // same step.
                        if (topAdSlot!!.getParent() == null) {
                            topAdContainer = view.findViewById(R.id.view_ad_container)
                            topAdBanner = view.findViewById(R.id.ad_top_banner)
                            topAdBanner?.setVisibility(View.VISIBLE)
                            view.findViewById<View>(R.id.ad_bottom_line).setVisibility(View.VISIBLE)
                            view.findViewById<View>(R.id.ad_switch_off).setOnClickListener { view ->
                                this.onTopAdSwitchOffClick(
                                    view
                                )
                            }
                            topAdContainer?.addView(topAdSlot)
                        }
                        newsBodyContainer.addView(view, params)
                        setupAdSlot(topAdSlot, topAdContainer, topAdBanner)
                    } else if (configuredAdSlots == 1 && middleAdSlot == null) {
                        middleAdSlot = AdLoader(this, AdSlot.NewsDetailMiddle)
                        configuredAdSlots++

                        @SuppressLint("InflateParams") val view =
                            layoutInflater.inflate(R.layout.ad_block_banner, newsBodyContainer, false) as ViewGroup

                        if (middleAdSlot!!.getParent() == null) {
                            middleAdContainer = view.findViewById(R.id.view_ad_container)
                            middleAdBanner = view.findViewById(R.id.ad_top_banner)
                            middleAdBanner?.setVisibility(View.VISIBLE)
                            view.findViewById<View>(R.id.ad_bottom_line).setVisibility(View.VISIBLE)
                            view.findViewById<View>(R.id.ad_switch_off).setOnClickListener { view ->
                                this.onMiddleAdSwitchOffClick(
                                    view
                                )
                            }
                            middleAdContainer?.addView(middleAdSlot)
                        }
                        // Here the ad is configured before the block joins the body, the reverse
                        // of the top slot's order.
                        setupAdSlot(middleAdSlot, middleAdContainer, middleAdBanner)
                        newsBodyContainer.addView(view, params)
                    }
                }
            }
            newsBodyContainer.visibility = View.VISIBLE

            if (isGerman()) {
                val relatedNews = newsItem.related?.newsList
                if (relatedNews != null && relatedNews.isNotEmpty()) {
                    showRelatedNews(relatedNews.toTypedArray<Any>())
                }
            }

        } else {
            newsBodyContainer.visibility = View.GONE
        }

        // With no WebViews added, no page callback will come, so the indicator is hidden here;
        // otherwise decrementPendingLoads hides it.
        if (pendingLoads == 0) loadingIndicatorView.visibility = View.GONE
    }

    /**
     * Wraps one HTML segment in a non-scrolling WebView appended to the body. The width handed to
     * the formatter is the body width in dp minus both 20 dp margins, rounded: 1080 px at density
     * 3.0 gives 360 - 40 = 320.
     */
    fun addHtmlBlock(formatter: NewsContentFormatter, html: String) {
        var paddingPx: Int = (20 * resources.displayMetrics.density).toInt()

        val widthPx = (newsBodyContainer.width
                / resources.displayMetrics.density - 40 + 0.5).toInt()

        // Plain blocks resolve relative references against the app's asset folder; embeds get the
        // network's own origin instead.
        var baseUrl = "file:///android_asset/"
        var textStyle = html
        var hasSocialEmbed = false

        // Facebook is tested first, so a block matching both patterns takes the Facebook branch
        // and gets no Instagram scripts or height reports.
        if (facebookPattern.matcher(textStyle).find()) {
            baseUrl = "https://facebook.com"
            hasSocialEmbed = true
        } else if (instagramPattern.matcher(textStyle).find()) {
            baseUrl = "https://instagram.com"
            // Removes one inline shadow declaration from the embed markup and appends the loader
            // and style scripts that the WebViewClient serves from assets.
            textStyle = textStyle.replace(
                "box-shadow:0 0 1px 0 rgba(0,0,0,0.5),0 1px 10px"
                        + " 0 rgba(0,0,0,0.15)", "box-shadow: 0 0 transparent"
            ) + "<script src=\"instagram_loader.js\"></script>\n"
            textStyle += "<script src=\"instagram_style.js\"></script>\n"
            hasSocialEmbed = true
            // Instagram blocks use 14 dp side margins instead of 20.
            paddingPx = (14 * resources.displayMetrics.density).toInt()
            // Appended script: sets margins on the first instagram-container and, after the page
            // loads, reports document.body.clientHeight to JsBridge at 0.5, 1, 2 and 4 seconds, as
            // the embed keeps resizing.
            textStyle += "\n<script type=\"text/javascript\">\n"
            textStyle += "containerList = document.getElementsByClassName(\"instagram-container\");\n"
            textStyle += "if (containerList[0] !== null && typeof containerList !== 'undefined') {"
            textStyle += "containerList[0].style.marginTop = 'px'; containerList[0].style.marginBottom = '10px'; }"
            textStyle += "window.addEventListener('load', function() {\n"
            textStyle += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 500);\n"
            textStyle += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 1000);\n"
            textStyle += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 2000);\n"
            textStyle += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 4000);\n"
            textStyle += "}, false);\n"
            textStyle += "</script>\n"
        }

        // The formatter turns the segment into the final page for the computed width.
        textStyle = formatter.formatArticle(textStyle, widthPx)

        val webView = WebView(this)
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Subscribers get LOAD_CACHE_ELSE_NETWORK, which uses cached resources when present;
        // others use the default policy.
        if (codecheckApp.isSubscriptionUser) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webView.webViewClient = webViewClient
        webView.webChromeClient = chromeClient
        if (hasSocialEmbed) {
            // Only embed pages can resize their WebView; plain blocks keep WRAP_CONTENT height.
            webView.addJavascriptInterface(JsBridge(webView), "callbackHandler")
        }
        webView.loadDataWithBaseURL(baseUrl, textStyle, "text/html", "utf-8", null)

        // The page load runs asynchronously, so the onPageFinished that decrements this counter
        // arrives after the increment.
        pendingLoads++
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(paddingPx, 0, paddingPx, 0)
        newsBodyContainer.addView(webView, params)
    }

    /**
     * Creates a FrameLayout with a fresh id, schedules the slider fragment into it, then adds the
     * container to the body. commit() runs later on the main thread, by which time the container
     * is in the hierarchy. The analytics params mirror those used for sharing.
     */
    private fun insertProductSlider(alternativeProducts: AlternativeProducts) {
        val sliderContainer = FrameLayout(this)
        sliderContainer.id = nextViewId
        val ft = supportFragmentManager.beginTransaction()
        val params = HashMap<String, String>().apply {
            put("article_id", newsItem?.id.toString())
            put("article_name", newsItem?.title.toString())
            put("article_type", newsItem?.type.toString())
            put("news_type", if (newsItem?.advertorial == 0) "article" else "advertorial")
        }
        val fragment = ProductSliderFragment.newInstance(
            alternativeProducts,
            params,
            ProductSliderFragment.LaunchSource.NEWS
        )
        ft.add(nextViewId, fragment, "productSlider-$nextViewId")
        ft.commit()
        nextViewId++
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, 0, 0, 0)
        newsBodyContainer.addView(sliderContainer, lp)
    }

    /**
     * Opens an asset as the body of an intercepted response; the WebView reads the stream. On
     * IOException it logs and returns null, which makes the WebView fall back to its own loading.
     */
    private fun loadAssetResponse(fontPath: String, mimeType: String, encoding: String): WebResourceResponse? {
        val mgr = assets
        return try {
            val inputStream = mgr.open(fontPath)
            WebResourceResponse(mimeType, encoding, inputStream)
        } catch (e: IOException) {
            Log.e("NewsActivity", "Error loading $fontPath from assets: ${e.message}", e)
            null
        }
    }

    /**
     * Uses the image view's current size, or 350 dp when it is not laid out yet (350 at density
     * 2.75 gives 963 px). The Picasso request is posted, and the enter transition is postponed
     * until onImageReady resumes it.
     */
    private fun loadImage(imageUrl: String) {
        val cardWidth = if (image.width > 0) image.width else dpToPx(350f) // Default desired width
        val cardHeight = if (image.height > 0) image.height else dpToPx(350f) // Default desired height

        image.post { this.loadImageWhenLaidOut(imageUrl, cardWidth, cardHeight) }

        supportPostponeEnterTransition()
    }

    /**
     * Resizes to the given box and center-crops, so the image fills the view without distortion;
     * the callback starts the postponed transition on success.
     */
    private fun loadImageWhenLaidOut(imageUrl: String, finalWidth: Int, finalHeight: Int) {
        Picasso.get()
            .load(imageUrl)
            .resize(finalWidth, finalHeight)
            .centerCrop()
            .into(image, PicassoLoadCallback(this))
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, truncated to 15.
     */
    fun dpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun setLandscapeOrientation(activate: Boolean) {
        // Uses sensor landscape during fullscreen video and sensor portrait otherwise, so either
        // direction of each orientation is allowed.
        requestedOrientation =
            if (activate) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    /**
     * Non-subscribers get the premium dialog. Subscribers toggle a bookmark: an existing row for
     * the item id is deleted, otherwise an ArticlePreview is built from the item with two empty
     * string fields and the current app language. The icon and toast follow the new state.
     */
    @SuppressLint("CheckResult")
    private fun onFavoriteClicked(view: View?) {
        if (!SubscriptionManager.instance.isSubscribed) {
            showPremiumDialog()
        } else {
            val bm = newsItem?.id?.let { database?.articleDao()?.findByHeadId(it) }
            if (bm == null) {
                // The !! throws when no news item is held, since the lookup then also yields null.
                val item = newsItem!!
                val appLanguage = LocaleHelper.getLanguage2(applicationContext)
                val newFav = ArticlePreview(
                    item.id, item.advertorial, item.author, item.authorUrl,
                    item.content, "", item.headline, item.imageId, item.imageSource,
                    item.link, item.source, item.thirdParty, item.title, "", appLanguage
                )
                database?.articleDao()?.insertAll(newFav)
                favoriteButton.setImageResource(R.drawable.fav_ico_full)
                showToast(getString(R.string.BookmarkAdded))
            } else {
                database?.articleDao()?.delete(bm)
                favoriteButton.setImageResource(R.drawable.fav_icon)
                showToast(getString(R.string.BookmarkRemoved))
            }
        }
    }


    @SuppressLint("CheckResult")
    private fun onReloadClicked(view: View) {
        loadNews()
    }

    private fun onCloseClicked(view: View) {
        onBackPressed()
    }

    /**
     * Counterpart of the increment in addHtmlBlock; only the transition to 0 hides the indicator.
     */
    private fun decrementPendingLoads() {
        pendingLoads--
        if (pendingLoads == 0) loadingIndicatorView.visibility = View.GONE
    }

    /**
     * Shows the spinner, hides the reload view, cancels any running fetch, then fetches the held
     * item's id on the io scheduler with results on the main thread. With no item held, no fetch
     * starts.
     */
    @SuppressLint("CheckResult")
    fun loadNews() {
        loadingIndicatorView.visibility = View.VISIBLE
        reloadView.visibility = View.GONE

        cancelNewsLoading()
        subscription = newsItem?.let { item ->
            createNewsObservable(item.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createNewsSubscriber())
        }
    }

    /**
     * Unsubscribing stops delivery of a pending result, so nothing is bound after onStop;
     * onCompleted also calls this to drop the reference.
     */
    protected fun cancelNewsLoading() {
        if (subscription != null) {
            subscription?.unsubscribe()
            subscription = null
        }
    }

    protected fun cancelLoadingOnStop() {
        cancelNewsLoading()
    }

    /**
     * Waits for the next pre-draw so the loaded bitmap is in place before the postponed transition
     * starts. The listener removes itself first so this runs once, and the transition listener is
     * added only after the transition is started.
     */
    fun onImageReady() {
        image.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {

                    image.viewTreeObserver.removeOnPreDrawListener(this)

                    startPostponedEnterTransition()
                    window.sharedElementEnterTransition.addListener(ImageTransitionListener(this@NewsActivity))

                    return true
                }
            })

    }

    /**
     * Subscribed users get the slot, container and banner hidden and the ad view removed.
     * Otherwise an ad view is created, and its listener shows the block on load or hides it on
     * failure. If no ad view is created, nothing changes visibility.
     */
    private fun setupAdSlot(
        slot: AdLoader?, container: FrameLayout?, adBanner: View?
    ) {
        if (SubscriptionManager.instance.isSubscribed) {
            slot?.removeAdView()
            container?.setVisibility(View.GONE)
            adBanner?.setVisibility(View.GONE)
            slot?.setVisibility(View.GONE)
            return
        }
        val adView: AdManagerAdView? = slot?.createAdView(this)
        if (adView != null) {
            adView.adListener = AdLoadListener(
                slot,
                container,
                adBanner,
                adView
            )
        }
    }

    /**
     * Not cancelable, so back and outside taps do nothing. Only the close icon or the see-more
     * button, which also opens the paywall, dismisses it.
     */
    fun showPremiumDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_feature_ingredient_lock)
        dialog.setCancelable(false)

        val title = dialog.findViewById<TextView>(R.id.title)
        title.setTypeface(
            FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getActivity().assets),
            Typeface.BOLD
        )
        title.setText(R.string.Bookmarks_NotSubscribed_Title)

        val text = dialog.findViewById<TextView>(R.id.textView)
        text.setTypeface(
            FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getActivity().assets),
            Typeface.BOLD
        )
        text.setText(R.string.Bookmarks_NotSubscribed_Msg)

        val cancelButton = dialog.findViewById<ImageView>(R.id.closeDialog)
        val seeMoreButton = dialog.findViewById<Button>(R.id.seeMoreButton)
        seeMoreButton.setText(R.string.Bookmarks_NotSubscribed_Reload)

        cancelButton.setOnClickListener { v -> dialog.dismiss() }

        seeMoreButton.setOnClickListener { v ->
            this@NewsActivity.startActivity(
                PaywallPurchasley.createIntent(
                    applicationContext,
                    PaywallPurchasley.defaultPlacement
                )
            )
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * backPressed is set before supportFinishAfterTransition so the return transition runs the
     * closing animation. The close event carries the title, id and the articleType from onStart,
     * with empty strings when no item is held.
     */
    override fun onBackPressed() {
        backPressed = true

        System.currentTimeMillis()
        val params = codecheckApp.getConnectionParams()

        params.put("article_name", newsItem?.title ?: "")
        params.put("article_id", newsItem?.id?.toString() ?: "")
        params.put("article_type", articleType)
        codecheckApp.logEventWithMap("news_article_close", params)

        supportFinishAfterTransition()

        // With the home flag from the intent, the home screen is opened instead of the normal back
        // handling.
        if (openHomeOnBack) {

            openHomeActivity()
        } else super.onBackPressed()
    }

    /**
     * The database must exist before the bookmark lookup below. The item comes from a serializable
     * extra; the safe cast yields null when the extra is missing or of another type. The share
     * button stays visible only for German users.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        database =
            Room.databaseBuilder(applicationContext, CoreDatabase::class.java, "CoreDatabase")
                .allowMainThreadQueries().build()

        card = findViewById(R.id.newsCard)
        image = findViewById(R.id.newsImage)
        advertorialLabel = findViewById(R.id.newsAdvertorial)
        footerDummy = findViewById(R.id.newsFooterDummy)
        title = findViewById(R.id.newsTitle)
        headlineAndAuthor = findViewById(R.id.newsHeadlineAndAuthor)
        date = findViewById(R.id.newsDate)
        newsBodyContainer = findViewById(R.id.newsBody)
        loadingIndicatorView = findViewById(R.id.newsLoading)
        relatedNewsContainer = findViewById(R.id.newsRelatedContainer)
        newsContainer = findViewById(R.id.newsDetailsContainer)
        customViewContainer = findViewById(R.id.newsFullscreenContainer)
        topLayout = findViewById(R.id.newsTopLayout)
        reloadView = findViewById(R.id.newsReload)

        newsItem =
            intent.getSerializableExtra("news-item") as? NewsItem
        openHomeOnBack = intent.getBooleanExtra("shouldOpenMainActivityOnBack", false)

        shareButton = findViewById(R.id.newsShare)
        if (!LocaleHelper.isGerman(codecheckApp.applicationContext)) {
            shareButton.visibility = View.GONE
        }
        bindNewsItem()

        favoriteButton = findViewById(R.id.favorite)
        // The bookmark icon starts filled when a stored row exists for this item id; with no item
        // the lookup is skipped and the empty icon shows.
        val bm = newsItem?.id?.let { database?.articleDao()?.findByHeadId(it) }

        if (bm == null) {
            favoriteButton.setImageResource(R.drawable.fav_icon)

        } else {
            favoriteButton.setImageResource(R.drawable.fav_ico_full)
        }

        favoriteButton.setOnClickListener { view ->
            this@NewsActivity.onFavoriteClicked(view)
        }

        reloadView.setOnClickListener { view ->
            this@NewsActivity.onReloadClicked(view)
        }

        findViewById<ImageView>(R.id.newsClose).setOnClickListener { view ->
            this@NewsActivity.onCloseClicked(view)
        }
    }

    /**
     * Closes the Room database opened in onCreate before the activity is torn down.
     */
    override fun onDestroy() {
        database?.close()
        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
    }

    /**
     * Re-enables the share button that the share click disabled.
     */
    protected override fun onResume() {
        super.onResume()
        shareButton.isClickable = true
    }

    override fun onStart() {
        super.onStart()

        // Fetches only with a purchased subscription and no server overload, and only when the
        // item lacks details for the same value the fetch uses. The && short-circuits, so
        // newsItem!! is evaluated only when the first two checks pass.
        if (codecheckApp.hasPurchasedSubscription() && !codecheckApp.isServerOverloaded && !newsItem!!
                .hasDetails(7L)
        ) {
            loadNews()
        } else {
            loadingIndicatorView.visibility = View.GONE
            reloadView.visibility = View.GONE

            bindNewsItem()
            // The childCount check keeps each restart from appending the body again.
            if (newsBodyContainer.childCount == 0) showNewsItem(newsItem!!)
        }

        // An advertorial value of 1 gives "advertorial_article"; every other value, or no item,
        // gives "article".
        articleType = ""
        if (newsItem != null && newsItem!!.advertorial == 1) {
            articleType = "advertorial"
        }
        if (articleType.isEmpty()) {
            articleType = "article"
        } else {
            articleType += "_article"
        }

        // Created here, which is after onCreate wires the share listener but before any click can
        // reach it.
        shareHelper = ShareHelper(this, "news")
        displayReviewIfNeeded()
    }

    override fun onStop() {
        super.onStop()
        cancelLoadingOnStop()
    }

    /**
     * Success starts the postponed shared-element transition; errors are ignored.
     */
    private class PicassoLoadCallback(private val activity: NewsActivity) : Callback {
        override fun onSuccess() {
            activity.onImageReady()
        }

        override fun onError(e: Exception?) {
        }
    }

    /**
     * Animates the card corner radius and footer alpha with the transition. On exit the radius
     * goes back to its dimension and the footer fades in after 250 ms. On enter the radius goes to
     * 0 and the footer fades out, and the end of the radius animation triggers content loading.
     */
    private class ImageTransitionListener(private val activity: NewsActivity) : Transition.TransitionListener {

        override fun onTransitionStart(transition: Transition) {
            val backPressed: Boolean = activity.backPressed
            if (backPressed) {
                val cardTransition: ObjectAnimator =
                    ObjectAnimator.ofFloat(activity.card, "radius", activity.getResources().getDimension(R.dimen.news_item_card_radius))
                cardTransition.setDuration(500)
                cardTransition.start()
                val footerTransition: ObjectAnimator =
                    ObjectAnimator.ofFloat(activity.footerDummy, "alpha", 1f)
                footerTransition.setDuration(500)
                footerTransition.setStartDelay(250)
                footerTransition.start()
            } else {
                val cardTransition: ObjectAnimator = ObjectAnimator.ofFloat(activity.card, "radius", 0f)
                cardTransition.setDuration(500)
                cardTransition.addListener(TransitionEndAnimatorListener(activity))
                cardTransition.start()
                val footerTransition: ObjectAnimator = ObjectAnimator.ofFloat(activity.footerDummy, "alpha", 0f)
                footerTransition.setDuration(500)
                footerTransition.start()
            }
        }

        override fun onTransitionEnd(transition: Transition) {
        }

        override fun onTransitionCancel(transition: Transition) {
        }

        override fun onTransitionPause(transition: Transition) {
        }

        override fun onTransitionResume(transition: Transition) {
        }
    }

    /**
     * When the entry radius animation ends, it repeats onStart's choice between fetching and
     * rendering locally (with the same childCount guard), then pings and clears any pending URL.
     */
    private class TransitionEndAnimatorListener(private val activity: NewsActivity) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            if (activity.codecheckApp.hasPurchasedSubscription() && !activity.codecheckApp.isServerOverloaded && !activity.newsItem!!
                    .hasDetails(7L)
            ) {
                activity.loadNews()
            } else {
                activity.loadingIndicatorView.setVisibility(View.GONE)
                activity.reloadView.setVisibility(View.GONE)

                activity.bindNewsItem()
                if (activity.newsBodyContainer.childCount == 0) activity.showNewsItem(activity.newsItem!!)
            }
            if (activity.pendingUrl != null) {
                BackgroundPinger.ping(activity.pendingUrl)
                activity.pendingUrl = null
            }
        }
    }

    /**
     * Keeps the slot, container and banner of one ad block and shows or hides them together when
     * this ad view loads or fails.
     */
    private class AdLoadListener(
        private val slot: AdLoader?,
        private val container: FrameLayout?,
        private val adBanner: View?,
        private val adView: AdManagerAdView
    ) : AdListener() {

        override fun onAdLoaded() {
            slot?.showAdView(adView)
            container?.setVisibility(View.VISIBLE)
            adBanner?.setVisibility(View.VISIBLE)
            slot?.setVisibility(View.VISIBLE)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            slot?.removeAdView()
            container?.setVisibility(View.GONE)
            adBanner?.setVisibility(View.GONE)
            slot?.setVisibility(View.GONE)
        }
    }

    companion object
}
