/*
 * Shows one news article in full. The item comes serialized in the intent; onCreate binds the
 * header views from it, and onStart fetches the detailed item through an RxJava observable on the
 * IO scheduler unless content is already rendered. renderContent splits the content with
 * NewsContentParser and appends one view per block to newsBodyContainer: a WebView, tweet frame,
 * product slider fragment or ad banner. pendingLoads counts WebViews still loading, and the
 * spinner hides when it reaches zero. On API levels above 23 the shared-element enter transition
 * waits for the header image. When the card animation that follows it ends, news and Plista
 * recommendations load and pendingUrl is handled.
 */
package info.codecheck.android.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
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
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TweetUtils

import info.codecheck.android.AccountInfo
import info.codecheck.android.CodecheckApplication
import info.codecheck.android.R
import info.codecheck.android.model.AlternativeProducts
import info.codecheck.android.model.NewsItem
import info.codecheck.android.model.ServiceException
import info.codecheck.android.offline.NoInternetActivity
import info.codecheck.android.offline.OfflineImageReader
import info.codecheck.android.ui.AnalyticsTracker
import info.codecheck.android.ui.util.LocaleUtils
import info.codecheck.android.util.PlistaLoader
import info.codecheck.android.util.TrackingUrlHandler

import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Acts as its own ad listener: it is passed to loadInterstitial and to each banner's
 * setExtendedBannerListener, which calls back into onBannerExtended.
 */
class NewsActivity : BaseActivity(), CodecheckApplication.ExtendedBannerListener, CodecheckApplication.AdEventListener {
    /**
     * Created in bindArticleViews only for items that are neither advertorial nor notification,
     * and only when the ad controller has an adTag. While it is null, renderContent shows the
     * item's own related list instead of Plista recommendations.
     */
    private var plistaLoader: PlistaLoader? = null
    /**
     * Starts as the intent's "news-item" extra and is replaced by the fetched item in
     * newsItemObserver.onNext. onStart and the error fallbacks dereference it with !!, so the
     * intent must carry it.
     */
    private var newsItem: NewsItem? = null
    /**
     * Consumed once when the card-to-square animation ends: it is passed to TrackingUrlHandler and
     * then cleared.
     */
    private var pendingUrl: String? = null
    /**
     * Created in onStart, before the share button can be clicked while the activity is visible.
     */
    private lateinit var shareHelper: ShareHelper
    /**
     * Created in onCreate and read by sendAdjustEvent for country, account type and registration
     * status.
     */
    private lateinit var adjustParams: AccountInfo
    /**
     * Kept so that unsubscribeNews can cancel the fetch. It is nulled after cancelling, so
     * repeated cancels do nothing.
     */
    private var newsSubscription: Subscription? = null
    /**
     * Plista recommendation subscription, cancelled by unsubscribeRelated on completion, on error
     * or in onStop.
     */
    private var plistaSubscription: Subscription? = null

    // UI Elements
    private lateinit var card: CardView
    private lateinit var image: ImageView
    private lateinit var shareButton: ImageButton
    private lateinit var advertorial: TextView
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
     * Non-null only while a WebView video is shown fullscreen. CustomChromeClient uses it to
     * refuse a second fullscreen request and to skip a hide when nothing is shown.
     */
    private var customView: View? = null
    /**
     * Saved in onShowCustomView so that onHideCustomView can tell the WebView that its fullscreen
     * view is gone.
     */
    private lateinit var customViewCallback: WebChromeClient.CustomViewCallback
    private lateinit var topLayout: RelativeLayout
    private lateinit var reloadView: View

    /**
     * Matches a div whose opening tag carries a data-instagramid attribute, up to the next closing
     * div. DOTALL lets the lazy parts cross line breaks. addHtmlBlock only uses find() to decide
     * the base URL and the scripts it injects.
     */
    private val instagramPattern: Pattern = Pattern.compile("(<div[^>]*(data-instagramid=\"(.*?)\").*?></div>)", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL)
    /**
     * Checked before instagramPattern in addHtmlBlock, so a block that matches both patterns is
     * treated as a Facebook embed.
     */
    private val facebookPattern = Pattern.compile("(<div[^>]*(data-facebookid=\"(.*?)\").*?></div>)", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL)

    /**
     * View id for the next tweet frame; renderContent increments it per tweet block so each frame
     * gets its own id.
     */
    private var tweetFrameId: Int = 2001
    /**
     * View id and fragment tag suffix for the next product slider. Starting 1000 below
     * tweetFrameId keeps the two id ranges apart until 1000 sliders have been added.
     */
    private var productSliderId: Int = 1001

    /**
     * Captured when the activity object is constructed; onBackPressed subtracts it to get the
     * dwell time.
     */
    private val startTime = System.currentTimeMillis()

    /**
     * One chrome client is shared by every article WebView, so fullscreen video state lives in
     * activity fields rather than per view.
     */
    private val chromeClient: CustomChromeClient = CustomChromeClient()
    /**
     * Shared by all article WebViews; its onPageFinished drives the pendingLoads countdown.
     */
    private val webClient: NewsWebViewClient = NewsWebViewClient()

    /**
     * Read from the intent in onCreate. When true, onBackPressed opens the home activity instead
     * of the default back handling.
     */
    private var openMainOnBack: Boolean = false
    /**
     * Built in onStart from the item's flags, for example advertorial and notification give
     * "advertorial_notification_article". It is sent as news_type when the article closes.
     */
    private var newsType: String = ""

    private val cleverTapTracker: AnalyticsTracker = AnalyticsTracker.getInstance()


    /**
     * Number of WebViews started by addHtmlBlock whose page has not finished yet. renderContent
     * resets it to 0 before adding blocks.
     */
    private var pendingLoads: Int = 0
    /**
     * Set by onBackPressed so that the shared-element listener runs the return animation (card
     * rounded again, footer fading in) instead of the opening one.
     */
    private var backPressed = false
    /**
     * Set by renderContent so that a later onStart does not fetch and render the article again.
     */
    private var contentRendered = false
    /**
     * Called with Plista results from relatedObserver or with the item's related list from
     * renderContent. It reveals the container and adds a RelatedNewsFragment under the tag
     * "relatedNews".
     */
    private fun showRelatedNews(relatedContent: Array<Any>) {
        relatedNewsContainer.visibility = View.VISIBLE
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(
            R.id.related_content,
            RelatedNewsFragment.newInstance(relatedContent),
            "relatedNews"
        )
        fragmentTransaction.commit()
    }

    /**
     * SharedPreferences key that holds the WEEK_OF_YEAR in which the fullscreen interstitial was
     * last requested.
     */
    private val lastBannerShownKey = "lastFullScreenBannerShown"

    /**
     * Fills the header views from newsItem and does nothing while it is null. It runs once in
     * onCreate with the intent's item and again for each fetched or fallback item. Inside run,
     * advertorial, date and title mean the item's fields, so the views are reached through
     * this@NewsActivity.
     */
    private fun bindArticleViews() {
        newsItem?.run {
            /* Ads */
            if (advertorial == 0 && notification == 0) {
                if (app.adController.adTag != null) {
                    plistaLoader = PlistaLoader(BaseActivity.app)
                }
            }

            // articleLength 0 maps to the short icon and 1 to the medium icon; any other value,
            // including a null newsV2, maps to the long one.
            val icon = when (newsV2?.articleLength) {
                1 -> R.drawable.ic_reading_time_medium
                0 -> R.drawable.ic_reading_time_short
                else -> R.drawable.ic_reading_time_long
            }
            val drawable = ContextCompat.getDrawable(this@NewsActivity, icon)
            drawable?.setColorFilter(PorterDuffColorFilter((Color.BLACK), PorterDuff.Mode.SRC_IN))


            footerDummy.text = newsV2?.footer
            // The right-hand title is the item's title, because run's receiver shadows the
            // activity property.
            this@NewsActivity.title.text = this.title
            headlineAndAuthor.text = getString(R.string.news_headline_and_author, this.headline, this.author)
            // Online and not in offline mode, the header image URL comes from the session and is
            // loaded by Picasso. Otherwise the image bytes are read from the bundled offline
            // database, chosen by locale.
            if (app.isOnline() && !app.isOfflineModeEnabled()) {
                val imageURL = app.getSession().getImageUrl(this.imageId, 1)
                if (imageURL != null) {
                    loadHeaderImage(imageURL)
                }
            } else {
                val bf = OfflineImageReader(this@NewsActivity)
                val dbfile = if (LocaleUtils.isGerman(app.applicationContext)) {
                    "news_de.db"
                } else {
                    "news.db"
                }
                // When the item is missing or no bytes come back, the header image is left as it
                // is.
                val stream = newsItem?.let { bf.readImage(it.imageId, dbfile) }

                stream?.let {
                    val bmp = BitmapFactory.decodeStream(ByteArrayInputStream(it))
                    image.setImageBitmap(bmp)
                }
            }

            // The advertorial label is hidden only for value 0, so any other value keeps it
            // visible.
            if (advertorial == 0) {
                this@NewsActivity.advertorial.visibility = View.GONE
            }
            // The item's date is shown as two-digit day, two-digit month and four-digit year
            // separated by spaces, using the device locale.
            date?.let {
                val formatter = SimpleDateFormat("dd MM yyyy", Locale.getDefault())
                this@NewsActivity.date.text = formatter.format(it)
            }

            // An interstitial is requested at most once per stored week for non-advertorial items
            // with ads enabled. The week is marked before loading, so reopening articles in that
            // week skips it even if the ad fails.
            if (advertorial != 1 && shouldShowFullScreenBanner()) {
                val app = BaseActivity.app
                val adController = app.adController
                if (!adController.adsDisabled) {
                    markBannerShown()
                    app.adController.loadInterstitial(getActivity(), this@NewsActivity)
                }
            }

            // Besides sharing, each click logs an analytics event, an Adjust event when enabled,
            // and a tracker event with subscription type and login method.
            shareButton.setOnClickListener {
                // Deactivate temporarily share button
                shareButton.isClickable = false
                // With a null newsItem, id.toString() gives the text "null", which then ends up in
                // the link and the id argument.
                shareHelper.share(newsItem?.title, "https://www.newsportal.example/n/" + newsItem?.id.toString(),"news", newsItem?.id.toString())

                val news_params = HashMap<String, String>()
                news_params["article_id"] = newsItem?.id.toString()
                news_params["article_name"] = newsItem?.title.toString()
                news_params["article_type"] = newsItem?.catName.toString()
                // news_type is "article" only when advertorial equals 0; any other value, or a
                // null item, reports "advertorial".
                if (newsItem?.advertorial == 0)
                    news_params["news_type"] = "article"
                else
                    news_params["news_type"] = "advertorial"
                AnalyticsTracker.getInstance().logEvent("article_share", news_params)

                if (app.isAdjustEnabled()) {
                    val adjustEvent = AdjustEvent("YOUR_ADJUST_EVENT_TOKEN")
                    sendAdjustEvent(adjustEvent)
                }

                if (getTracker() != null) {
                    val cleverTapparams = HashMap<String, Any>()
                    cleverTapparams["subscription_type"] = app.getSubscriptionType()
                    cleverTapparams["login_method"] = app.getLoginMethod()
                    cleverTapparams["article_id"] = newsItem!!.id.toString()
                    cleverTapparams["article_name"] = newsItem!!.title.toString()
                    getTracker().logEvent("article_shared", cleverTapparams)
                }
            }
        }
    }

    /**
     * Cold observable: nothing is fetched until loadNews subscribes, and each subscription fetches
     * again through NewsItemOnSubscribe.
     */
    private fun loadNewsObservable(id: Long): Observable<NewsItem> {
        return Observable.create(NewsItemOnSubscribe(id))
    }

    /**
     * Delivered on the main thread through observeOn in loadNews, so onNext may touch views. The
     * fetched item replaces newsItem before the header is rebound and the body rendered.
     */
    private fun newsItemObserver() = object : Observer<NewsItem> {
        override fun onNext(result: NewsItem) {
            newsItem = result
            bindArticleViews()
            renderContent(newsItem!!)
        }

        // Completion only releases the subscription; rendering has already happened in onNext.
        override fun onCompleted() = unsubscribeNews()
        // Only ServiceException codes 100 and 503 are handled here; any other error shows the
        // reload view. Both fallbacks render the item that came with the intent.
        override fun onError(e: Throwable) {
            if (e is ServiceException && (e.errorCode == 100 || e.errorCode == 503)) {
                when (e.errorCode) {
                    100 -> {
                        // Code 100 while offline renders the intent's item. Code 100 while online
                        // hides the spinner, shows the reload view and opens NoInternetActivity
                        // without rendering.
                        if (!app.isOnline()) {
                            bindArticleViews()
                            renderContent(newsItem!!)
                        } else {
                            loadingIndicatorView.visibility = View.GONE
                            reloadView.visibility = View.VISIBLE
                            unsubscribeNews()
                            val intent = Intent(getActivity(), NoInternetActivity::class.java)
                            startActivity(intent)
                        }

                    }
                    503 -> {
                        bindArticleViews()
                        renderContent(newsItem!!)
                    }
                }
            } else {
                loadingIndicatorView.visibility = View.GONE
                reloadView.visibility = View.VISIBLE
                unsubscribeNews()
            }
        }
    }

    /**
     * Results are shown only for the German locale. Completion and errors both just release the
     * subscription, so a failed Plista call leaves the related section unchanged.
     */
    private fun relatedObserver() = object : Observer<Array<Any>> {
        override fun onNext(result: Array<Any>) {
            if (BaseActivity.isGerman()) {
                showRelatedNews(result)
            }
        }

        override fun onCompleted() = unsubscribeRelated()
        override fun onError(e: Throwable) = unsubscribeRelated()
    }

    /**
     * Leaves plistaSubscription null when the item or the loader is missing. Otherwise
     * recommendations are fetched on the IO scheduler and handed to relatedObserver on the main
     * thread.
     */
    private fun loadRelatedPlistaItems() {
        plistaSubscription = newsItem?.let {
            plistaLoader?.observeRecommendations(it.id)?.subscribeOn(Schedulers.io())?.
            observeOn(AndroidSchedulers.mainThread())?.subscribe(
                relatedObserver()
            )
        }
    }

    /*RENDER ITEMS*/
    private fun addProductSlider(items: AlternativeProducts) {
        // The fragment transaction targets this container's id. commit() only schedules the
        // transaction, so the container added to newsBodyContainer further down is in the
        // hierarchy by the time the fragment is attached.
        val containerView = FrameLayout(this)
        containerView.id = productSliderId

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        /****************News_Type Parameter************/
        val params = HashMap<String, String>()
        // These parameters go to the slider fragment and are built the same way as the share
        // event: news_type is "article" only when advertorial equals 0.
        params["article_id"] = newsItem?.id.toString()
        params["article_name"] = newsItem?.title.toString()
        params["article_type"] = newsItem?.catName.toString()
        if (newsItem?.advertorial == 0)
            params["news_type"] = "article"
        else
            params["news_type"] = "advertorial"
        val fragment = ProductSliderFragment.newInstance(
            items,
            params,
            ProductSliderFragment.LaunchSource.NEWS
        )
        ft.add(productSliderId, fragment, "productSlider-" + productSliderId)
        ft.commit()

        // Advancing the id gives the next slider its own container id and fragment tag, for
        // example "productSlider-1001" and then "productSlider-1002".
        productSliderId++

        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, 0, 0, 0)
        newsBodyContainer.addView(containerView, lp)
    }

    /**
     * The framed container is added to the body at once and the tweet views are appended
     * asynchronously when loading succeeds. On failure the empty frame stays. Vertical margins are
     * half the horizontal ones, for example 40 px sides and 20 px top and bottom.
     */
    private fun addTweet(tweet: NewsContentParser.TweetBlock, container: ViewGroup, hmargin: Int) {
        val ids = ArrayList<Long>()
        ids.add(tweet.tweetId)

        TweetUtils.loadTweets(ids, object :
            com.twitter.sdk.android.core.Callback<List<Tweet>>() {
            override fun success(result: Result<List<Tweet>>) {
                for (item in result.data) {
                    val tweetView = CompactTweetView(this@NewsActivity, item, R.style.tw__TweetLightStyleCustom)
                    container.addView(tweetView)
                }
            }

            override fun failure(exception: TwitterException) {}
        })

        container.setBackgroundResource(R.drawable.tweet_frame)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(hmargin, hmargin / 2, hmargin, hmargin / 2)
        newsBodyContainer.addView(container, lp)
    }

    /**
     * Returns null when the asset cannot be opened; the WebView then loads that request the normal
     * way.
     */
    private fun loadAsset(assetPath: String, mimeType: String, encoding: String): WebResourceResponse? {
        val assetManager = assets
        try {
            val stream = assetManager.open(assetPath)
            return WebResourceResponse(mimeType, encoding, stream)
        } catch (e: IOException) {
            Log.e("NewsActivity", "Error loading $assetPath from assets: ${e.message}", e)
            return null
        }
    }

    /**
     * Before layout the image view reports size 0, so the target falls back to 350 dp per side,
     * for example 1050 px at density 3. The sizes are read at call time, before the posted load
     * runs.
     */
    private fun loadHeaderImage(imgUrl: String) {
        val width = if (image.width > 0) image.width else dpToPx(350f)
        val height = if (image.height > 0) image.height else dpToPx(350f)
        this.image.post {
            Picasso.with(this)
                .load(imgUrl)
                .resize(width, height)
                .centerCrop()
                .into(this.image, object : Callback {
                    override fun onSuccess() {
                        // Both success and failure resume the postponed transition, so a missing
                        // image never leaves the enter transition held.
                        if (Build.VERSION.SDK_INT > 23)
                            startSharedTransitionAfterDraw()
                    }

                    override fun onError() {
                        if (Build.VERSION.SDK_INT > 23)
                            startSharedTransitionAfterDraw()
                    }
                })
        }
        // Postpone entry transition until the image is loaded.
        if (Build.VERSION.SDK_INT > 23)
            // On API levels above 23 the enter transition is held until Picasso reports a result,
            // and it resumes in startSharedTransitionAfterDraw.
            supportPostponeEnterTransition()
    }

    /**
     * Hides the spinner when the last WebView finishes. Only the exact value 0 triggers it, so the
     * counter must be reset by renderContent before new blocks are counted.
     */
    private fun decrementPendingLoads() {
        pendingLoads--
        if (pendingLoads == 0) {
            loadingIndicatorView.visibility = View.GONE
        }
    }

    /**
     * Returns true when no week is stored (-1) or the stored week differs from the current one.
     * For example, stored 12 and now 13 gives true, and stored 12 and now 12 gives false. Only the
     * week number is compared, not the year.
     */
    private fun shouldShowFullScreenBanner(): Boolean {
        val sharedPreferences = app.getPreferences()
        var lastShown = sharedPreferences.getInt(lastBannerShownKey, -1)
        if (lastShown == -1 || lastShown != Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)) {
            return true
        }
        return false
    }

    /**
     * Country is attached only when known. Account type and registration status are always sent,
     * each as both a partner and a callback parameter.
     */
    private fun sendAdjustEvent(adjustEvent: AdjustEvent) {
        val cc = adjustParams.getUserCountry()
        if (cc != null) {
            adjustEvent.addPartnerParameter("user_country", cc)
            adjustEvent.addCallbackParameter("user_country", cc)
        }
        adjustEvent.addPartnerParameter("account_type", adjustParams.getAccountType())
        adjustEvent.addPartnerParameter("registration_status", adjustParams.getRegistrationStatus())
        adjustEvent.addCallbackParameter("account_type", adjustParams.getAccountType())
        adjustEvent.addCallbackParameter("registration_status", adjustParams.getRegistrationStatus())

        Adjust.trackEvent(adjustEvent)
    }

    /**
     * Renders every parsed block in order into newsBodyContainer. hmargin is 20 dp truncated to
     * px, for example 20 × 2.625 = 52.5 gives 52. contentRendered is set even when the content is
     * null, so onStart will not refetch.
     */
    fun renderContent(newsItem: NewsItem) {
        pendingLoads = 0
        contentRendered = true
        val dp1 = resources.displayMetrics.density
        val dp20 = 20
        val hmargin = (dp20 * dp1).toInt()
        if (newsItem.content != null) {
            val parser = NewsContentParser(app)
            var adIndex = 0
            // lp is used only for ad blocks; HTML, tweet and slider blocks build their own layout
            // params.
            for (block in parser.parse(newsItem)) {
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(hmargin, 0, hmargin, 0)
                if (block is String) {
                    addHtmlBlock(parser, block)
                } else if (block is NewsContentParser.TweetBlock) {
                    val containerView = FrameLayout(this)
                    containerView.id = tweetFrameId
                    addTweet(block, containerView, hmargin)
                    tweetFrameId++
                } else if (block is AlternativeProducts) {
                    addProductSlider(block)
                } else if (block is NewsContentParser.AdBlock) {
                    lp.setMargins(0, 0, 0, 0)

                    // The first ad block uses the top slot and every later ad block uses the
                    // middle slot.
                    val slot = when(adIndex) {
                        0 -> {
                            GoogleAdController.AdSlot.NewsDetailTop
                        }
                        else -> {
                            GoogleAdController.AdSlot.NewsDetailMiddle
                        }
                    }

                    // An existing banner for this ad index is reused. Otherwise one is created for
                    // the slot and banner loading is requested. adIndex advances even when no
                    // banner view results.
                    var bannerView = getBannerAtIndex(adIndex)
                    if (bannerView == null) {
                        bannerView = createBanner(slot)
                        app.adController.loadBanners(this, null, null, slot)
                    }
                    adIndex++
                    if (bannerView != null) {
                        val inflater = layoutInflater
                        val rootView = inflater.inflate(
                            R.layout.ad_block_banner,
                            newsBodyContainer,
                            false
                        ) as ViewGroup
                        // A view can have only one parent, so the banner is put into the wrapper's
                        // container only while it is unattached.
                        if (bannerView.parent == null) {
                            val bannerContainer =
                                rootView.findViewById<FrameLayout>(R.id.view_ad_container)
                            val topBar = rootView.findViewById<View>(R.id.ad_top_banner)
                            topBar.visibility = View.VISIBLE
                            val lowerBar = rootView.findViewById<View>(R.id.ad_bottom_line)
                            lowerBar.visibility = View.VISIBLE
                            val switchOffButton = rootView.findViewById<View>(R.id.ad_switch_off)
                            // The switch-off button logs an event and then opens the ad-free
                            // settings for ad-free users and the ad-free intro for everyone else.
                            switchOffButton.setOnClickListener(View.OnClickListener {
                                val app = codecheckApp
                                app.trackEvent("switch_off_ads", "app_screen", "news")
                                if (app.isAdFree()) {
                                    val intent = Intent(activity, AdFreeSettingsActivity::class.java)
                                    startActivity(intent)
                                } else {
                                    val intent = Intent(activity, AdFreeIntroActivity::class.java)
                                    startActivity(intent)
                                }
                            })
                            bannerContainer.addView(bannerView)
                        }
                        newsBodyContainer.addView(rootView, lp)
                        // Lets the banner report size changes to onBannerExtended.
                        bannerView.setExtendedBannerListener(this)
                    }
                }
            }
            newsBodyContainer.visibility = View.VISIBLE
            // Related content appears only for the German locale. Without a Plista loader, the
            // item's related list is shown here; with one, recommendations arrive later through
            // loadRelatedPlistaItems.
            if (BaseActivity.isGerman()) {
                // If Plista loader is not present
                if (plistaLoader == null) {
                    // Fetch normal news related items
                    val newsItems = newsItem?.related?.newsList
                    if (newsItems != null && newsItems.isNotEmpty()) {
                        showRelatedNews(newsItems.toTypedArray())
                    }
                }
            }
        } else {
            newsBodyContainer.visibility = View.GONE
        }
        // When no WebView was added, nothing will decrement the counter, so the spinner is hidden
        // here.
        if (pendingLoads == 0) {
            loadingIndicatorView.visibility = View.GONE
        }
    }

    /**
     * Rounds half up by adding 0.5 before truncating, for example 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5 px.
     */
    fun dpToPx(dipValue: Float): Int {
        val scale = resources.displayMetrics.density
        return (dipValue * scale + 0.5f).toInt()
    }

    /**
     * When the banner's top lies above the screen (negative y), the scroll is adjusted in a posted
     * task by top minus oldTop so the visible content does not jump. For example, oldTop 0 and top
     * 250 scroll down by 250. Otherwise the banner is only made visible when top is positive.
     */
    override fun onBannerExtended(bounds: View?, oldTop: Int, top: Int) {
        val pos = IntArray(2)
        bounds?.getLocationOnScreen(pos)
        if (pos[1] < 0) {
            newsContainer.postDelayed({
                // Evaluated before the scroll adjustment: when the measured height is at least the
                // current scrollY, the view then jumps fully to the bottom.
                val scrollToBottom = newsContainer.measuredHeight >= newsContainer.scrollY

                if (top > 0)
                    bounds?.visibility = View.VISIBLE
                newsContainer.scrollTo(0, newsContainer.scrollY + (top - oldTop))

                if (scrollToBottom) {
                    newsContainer.fullScroll(View.FOCUS_DOWN)
                }
            }, 0)
        } else {
            if (top > 0) {
                bounds?.visibility = View.VISIBLE
            }
        }
        println("Extended banner")
    }

    override fun onAdViewReady(adType: String?, bounds: View?) {
        TODO("not implemented")
    }

    override fun onAdClosed(placementId: String) {
        TODO("not implemented")
    }

    /**
     * Returns the shared AnalyticsTracker instance taken once when the activity is created.
     */
    fun getTracker(): AnalyticsTracker {
        return this.cleverTapTracker
    }

    /**
     * Shows WebView fullscreen content, such as video, in customViewContainer: the article scroll
     * view is hidden and the screen switches to landscape. Hiding reverses every step.
     */
    inner class CustomChromeClient : WebChromeClient() {
        private var videoProgressView: View? = null

        /**
         * The progress view is inflated on first request and then reused for every later request.
         */
        override fun getVideoLoadingProgressView(): View? {
            if (videoProgressView == null) {
                videoProgressView =
                    layoutInflater.inflate(R.layout.youtube_progress, topLayout, false)
            }
            return videoProgressView
        }

        /**
         * Does nothing unless a custom view is showing. Otherwise the article is restored, the
         * view removed, the WebView notified through the saved callback, fullscreen left and
         * portrait set.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()
            if (customView == null)
                return

            newsContainer.setVisibility(View.VISIBLE)
            customViewContainer.setVisibility(View.GONE)
            customView?.visibility = View.GONE

            customViewContainer.removeView(customView)
            customViewCallback.onCustomViewHidden()
            toggleFullscreenWebView(false)
            setFullscreenOrientation(false)
            customView = null
        }

        /**
         * The orientation the page asks for is ignored; both overloads share one path and always
         * use sensor landscape.
         */
        override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {
            onShowCustomView(view, callback)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one fullscreen view at a time: a second request is answered at once with
            // onCustomViewHidden and nothing changes.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }
            setFullscreenOrientation(true)
            customView = view
            customView?.setBackgroundColor(resources.getColor(R.color.black))

            newsContainer.visibility = View.GONE
            customViewContainer.visibility = View.VISIBLE
            customView?.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            customViewContainer.addView(view)
            customViewCallback = callback
            toggleFullscreenWebView(true)
        }
    }

    /**
     * The sensor variants let the device turn either way within landscape or portrait.
     */
    fun setFullscreenOrientation(fullscreen: Boolean) {
        // Landscape while fullscreen, portrait otherwise
        requestedOrientation = if (fullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    inner class NewsWebViewClient : WebViewClient() {
        /**
         * Each WebView's finished page counts down pendingLoads.
         */
        override fun onPageFinished(view: WebView, url: String) = decrementPendingLoads()

        /**
         * Substring matches on the whole URL serve the article font and the Instagram helper
         * scripts from the app's assets; every other request goes to the default handling.
         */
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            val font = "fonts/FranklinGothic-Cd.otf"
            return if (url.contains("FranklinGothic-Cd.otf")) {
                loadAsset(font, "font/otf", "UTF-8")
            } else if (url.contains("instagram_style")) {
                loadAsset("instagram_style.js", "text/javascript", "UTF-8")
            } else if (url.contains("instagram_loader")) {
                loadAsset("instagram_loader.js", "text/javascript", "UTF-8")
            } else {
                super.shouldInterceptRequest(view, url)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // http, https and codecheck links open through ACTION_VIEW with a flag marking them as
            // opened from the news feed. When no activity handles the intent, the exception is
            // swallowed and the WebView's default handling runs.
            if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("codecheck:")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    intent.putExtra("opening_of_deeplink_witin_newsfeed", true)
                    startActivity(intent)
                    return true
                } catch (e: ActivityNotFoundException) {
                }

            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse? {
            request?.let {
                if (request.url == null || request.url.encodedPath == null)
                    return super.shouldInterceptRequest(view, request)
                val path = request.url.encodedPath!!

                val font = "fonts/FranklinGothic-Cd.otf"
                return if (path.contains("FranklinGothic-Cd.otf")) {
                    loadAsset(font, "font/otf", "UTF-8")
                } else if (path.contains("instagram_style")) {
                    loadAsset("instagram_style.js", "text/javascript", "UTF-8")
                } else if (path.contains("instagram_loader")) {
                    loadAsset("instagram_loader.js", "text/javascript", "UTF-8")
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }

            return super.shouldInterceptRequest(view, request)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun addHtmlBlock(formatter: NewsContentParser, block: String) {
        var block = block
        val dp1 = resources.displayMetrics.density
        val dp20 = 20
        var hmargin = (dp20 * dp1).toInt()
        val docWidth = ((newsBodyContainer.width / dp1 - 2 * dp20) + 0.5).toInt()
        var baseUrl = ""
        var hasJsInterface = false

        if (facebookPattern.matcher(block).find()) {
            baseUrl = "https://facebook.com"
            hasJsInterface = true
        } else if (instagramPattern.matcher(block).find()) {
            // Instagram embeds get helper scripts and report their height through callbackHandler
            if (Build.VERSION.SDK_INT >= 19) {
                // On API 19 and up, Instagram embeds lose their shadow, get the helper scripts,
                // and use a 14 dp side margin instead of 20 dp.
                block = block.replace(
                    "box-shadow:0 0 1px 0 rgba(0,0,0,0.5),0 1px 10px 0 rgba(0,0,0,0.15)",
                    "box-shadow: 0 0 transparent"
                )
                // The relative script names resolve against the Instagram base URL;
                // shouldInterceptRequest recognises them by name and serves them from assets.
                block += "<script src=\"instagram_loader.js\"></script>\n"
                block += "<script src=\"instagram_style.js\"></script>\n"
                hmargin = (14 * resources.displayMetrics.density).toInt()
            }
            block += "\n<script type=\"text/javascript\">\n"
            block += "containerList = document.getElementsByClassName(\"instagram-container\");\n"
            block +=
                "if (containerList[0] !== null && typeof containerList[0] !== 'undefined') {" +
                        "containerList[0].style.marginTop = 'px'; containerList[0].style.marginBottom = '10px'; }"
            // The page reports its body height to the bridge 0.5, 1, 2 and 4 seconds after load,
            // so embeds that grow late still resize the WebView.
            block += "window.addEventListener('load', function() {\n"
            block += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 500);\n"
            block += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 1000);\n"
            block += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 2000);\n"
            block += "  setTimeout(function() { callbackHandler.setContentHeight(document.body.clientHeight); }, 4000);\n"
            block += "}, false);\n"
            block += "</script>\n"

            baseUrl = "https://instagram.com"
            hasJsInterface = true
        } else {
            baseUrl = "file:///android_asset/"
        }

        // The formatter receives the modified block and docWidth and returns the HTML that is
        // loaded below.
        block = formatter.getContentHtml(block, docWidth)
        val webView = WebView(this)
        // The WebView does not scroll itself: it sits in the article's ScrollView with
        // wrap_content height, or a height set by the bridge.
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        webView.settings.allowFileAccess = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.javaScriptEnabled = true

        webView.settings.setCacheMode(WebSettings.LOAD_DEFAULT)
        // LOAD_DEFAULT is the baseline, switched to cache-first when the app prefers the cache.
        if (app.shouldPreferCache()) {
            webView.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        }
        webView.webViewClient = webClient
        webView.webChromeClient = chromeClient
        if (hasJsInterface) {
            // Only Facebook and Instagram blocks get the bridge, and the injected script calls it
            // as callbackHandler.
            webView.addJavascriptInterface(JavascriptBridge(webView), "callbackHandler")
        }
        webView.loadDataWithBaseURL(baseUrl, block, "text/html", "utf-8", null)
        // Each started load is counted here and counted down in NewsWebViewClient.onPageFinished.
        pendingLoads++

        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(hmargin, 0, hmargin, 0)
        newsBodyContainer.addView(webView, lp)
    }

    /**
     * Bridge methods are called from JavaScript off the main thread, so the layout change is
     * posted to the main looper. The reported CSS height is treated as dp, for example 300 at
     * density 2 gives 600 px. Layout is requested only when the height changes.
     */
    inner class JavascriptBridge(val webView: WebView) {
        @JavascriptInterface
        fun setContentHeight(height: Int) {
            val mHandler = Handler(Looper.getMainLooper())
            mHandler.post {
                val newHeight = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, height.toFloat(),
                        resources.displayMetrics
                    )
                )
                val lp = webView.layoutParams as LinearLayout.LayoutParams
                if (lp.height != newHeight) {
                    lp.height = newHeight
                    webView.requestLayout()
                }
            }
        }
    }

    /**
     * Run from onStart, from the reload view and after the opening animation. It shows the
     * spinner, hides the reload view and subscribes a fresh fetch for the current item's id.
     */
    fun loadNews() {
        loadingIndicatorView.visibility = View.VISIBLE
        reloadView.visibility = View.GONE

        newsSubscription = newsItem?.let {
            loadNewsObservable(it.id).subscribeOn(Schedulers.io())?.
            observeOn(AndroidSchedulers.mainThread())?.
            subscribe(newsItemObserver())
        }
    }

    override fun onStart() {
        super.onStart()
        // Fetches when nothing is rendered yet and hasDetails(7) is false, the device is offline,
        // or offline mode is on.
        if (!contentRendered && (!newsItem!!.hasDetails(7) || !app.isOnline() || app.isOfflineModeEnabled())) {
            loadNews()
        }
        if (newsItem != null && newsItem?.advertorial == 1) {
            newsType = "advertorial"
        }

        if (newsItem != null && newsItem?.featured == 1) {
            newsType = if (newsType.isEmpty()) {
                "featured"
            } else {
                newsType + "_" + "featured"
            }
        }
        if (newsItem != null && newsItem?.notification == 1) {
            newsType = if (newsType.isEmpty()) {
                "notification"
            } else {
                newsType + "_" + "notification"
            }
        }
        // Every type ends in "article", for example featured only gives "featured_article" and no
        // flags give "article".
        newsType = if (newsType.isEmpty()) {
            "article"
        } else {
            newsType + "_" + "article"
        }

        // Created on every start, replacing any earlier helper.
        shareHelper = ShareHelper(this@NewsActivity, "news")
    }

    override fun onStop() {
        super.onStop()
        // Cancels both fetches so their observers do not touch views after the activity stops.
        unsubscribeAll()

        // clear interstitial callback
        app.adController.clearInterstitialCallback()
    }


    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
    }


    override fun onResume() {
        super.onResume()
        // activate the share button
        shareButton.isClickable = true
    }

    /**
     * Dwell time is shown as hours, remaining minutes and remaining seconds. For example,
     * 3,725,000 ms gives 1 h, 62 − 60 = 2 m and 3725 − 3720 = 5 s, that is "01h:02m:05s".
     */
    override fun onBackPressed() {
        backPressed = true
        val dwellTime = System.currentTimeMillis() - startTime
        app.trackEventWithParams(
            "news_article_close", "article_name", newsItem?.title,
            "article_id", newsItem?.id.toString(), "article_type", newsItem?.catName, "news_type", newsType,
            "dwell_time", String.format(
                "%02dh:%02dm:%02ds", TimeUnit.MILLISECONDS.toHours(
                    dwellTime
                ), TimeUnit.MILLISECONDS.toMinutes(
                    dwellTime
                ) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(
                        dwellTime
                    )
                ), TimeUnit.MILLISECONDS.toSeconds(
                    dwellTime
                ) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        dwellTime
                    )
                )
            )
        )


        // The finish is requested with the shared-element return transition, and then either the
        // home activity opens or the default back handling runs.
        supportFinishAfterTransition()
        if (openMainOnBack) {
            openHomeActivity()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /*LIFECYCLE*/
    override fun onCreate(savedInstanceState: Bundle?) {
        // All views are looked up before bindArticleViews, because binding writes to them.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        //UI Elements
        card = findViewById(R.id.newsCard)
        image = findViewById(R.id.newsImage)
        advertorial = findViewById(R.id.newsAdvertorial)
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

        // A missing extra or one of another type leaves newsItem null.
        newsItem = intent.getSerializableExtra("news-item") as? NewsItem
        openMainOnBack = intent.getBooleanExtra("shouldOpenMainActivityOnBack", false)

        shareButton = findViewById(R.id.newsShare)
        // The share button is hidden for locales other than German.
        if (!LocaleUtils.isGerman(app.applicationContext))
            shareButton.visibility = View.GONE
        // The intent's item is bound right away so the header shows before any fetch completes.
        bindArticleViews()

        reloadView.setOnClickListener() {
            loadNews()
        }
        findViewById<ImageView>(R.id.newsClose).setOnClickListener {
            onBackPressed()
        }

        // Ads are enabled again each time the activity is created.
        adjustParams = AccountInfo(getActivity())
        app.adController.setAdsDisabled(false)
    }

    /**
     * Cancels and clears the subscription, so calling it again, or when nothing is subscribed,
     * does nothing.
     */
    protected fun unsubscribeNews() {
        newsSubscription?.run {
            unsubscribe()
            newsSubscription = null
        }
    }

    protected fun unsubscribeRelated() {
        plistaSubscription?.run {
            unsubscribe()
            plistaSubscription = null
        }
    }

    protected fun unsubscribeAll() {
        unsubscribeNews()
        unsubscribeRelated()
    }
    /**
     * Runs once on the next pre-draw, since the listener removes itself. On API 21+ it resumes the
     * postponed transition and, when the shared-element transition starts, animates the card.
     * Opening squares the corners in 500 ms and fades the footer out, then loads news,
     * recommendations and the pending URL. Going back rounds the corners again and fades the
     * footer in after 250 ms.
     */
    fun startSharedTransitionAfterDraw() {
        val imageObserver = image.getViewTreeObserver()
        imageObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                image.getViewTreeObserver().removeOnPreDrawListener(this)
                if (Build.VERSION.SDK_INT >= 21) {
                    startPostponedEnterTransition()
                    window.sharedElementEnterTransition.
                        addListener(object: Transition.TransitionListener {
                            override fun onTransitionStart(p0: Transition?) {
                                if(backPressed){
                                    val toCircular = ObjectAnimator.ofFloat(card, "radius", resources.getDimension(R.dimen.news_item_card_radius))
                                    toCircular.setDuration(500)
                                    toCircular.start()
                                    val footerDummyFadeIn = ObjectAnimator.ofFloat(footerDummy, "alpha", 1f)
                                    footerDummyFadeIn.setDuration(500)
                                    footerDummyFadeIn.setStartDelay(250)
                                    footerDummyFadeIn.start()
                                }else {
                                    val toSquare = ObjectAnimator.ofFloat(card, "radius", 0f)
                                    toSquare.setDuration(500)

                                    toSquare.addListener(object : AnimatorListenerAdapter() {

                                        override fun onAnimationEnd(animation: Animator?) {
                                            super.onAnimationEnd(animation)

                                            // The detailed fetch runs only when the item still
                                            // lacks details(7). When onStart already started a
                                            // fetch, this starts a second one and replaces the
                                            // stored subscription.
                                            if (!newsItem!!.hasDetails(7)) {
                                                loadNews()
                                            }

                                            // This condition reduces to the state being Failed.
                                            // Together with the NotLoaded check below,
                                            // recommendations load in either of those two states.
                                            if (plistaLoader != null && plistaLoader?.state != PlistaLoader.State.NotLoaded &&
                                                plistaLoader != null && plistaLoader?.state == PlistaLoader.State.Failed
                                            ) {
                                                loadRelatedPlistaItems()
                                            }
                                            if (plistaLoader != null && plistaLoader?.state == PlistaLoader.State.NotLoaded) {
                                                loadRelatedPlistaItems()
                                            }


                                            pendingUrl?.let {
                                                TrackingUrlHandler.handle(pendingUrl!!)
                                                pendingUrl = null
                                            }
                                        }
                                    })
                                    toSquare.start()

                                    val footerDummyFadeOut = ObjectAnimator.ofFloat(footerDummy, "alpha", 0f)
                                    footerDummyFadeOut.setDuration(500)
                                    footerDummyFadeOut.start()
                                }

                            }

                            override fun onTransitionResume(p0: Transition?) {
                            }

                            override fun onTransitionPause(p0: Transition?) {
                            }

                            override fun onTransitionCancel(p0: Transition?) {
                            }

                            override fun onTransitionEnd(p0: Transition?) {
                            }

                        })


                }
                // Returning true lets the frame draw.
                return true
            }
        })

    }

    /**
     * Stores the current week number with apply(), which writes asynchronously;
     * shouldShowFullScreenBanner reads the same key.
     */
    fun markBannerShown() {
        val sharedPreferences = app.getPreferences()
        val editor = sharedPreferences.edit()
        editor.putInt(lastBannerShownKey, Calendar.getInstance().get(Calendar.WEEK_OF_YEAR))
        editor.apply()
    }

}
