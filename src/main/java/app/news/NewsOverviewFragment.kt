/*
 * Shows a news feed fragment with two tabs, a server-backed feed and bookmarks read from a local
 * Room database. The feed reaches the list in one of three ways. For subscribers it is paged from
 * CodecheckService on an IO thread, and for others it is a RemoteNewsSource. For bookmarks it is
 * read from the database. All of these go through displayResult, which turns a NewsSource into
 * adapter items. Ads are created per slot in loadAds and are hidden whenever SubscriptionManager
 * reports a subscription. The shared state is the refreshing flag, the accumulated newsItems and
 * the single active subscription, which blocks a new fetch until it is cancelled.
 */
package app.news

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import ads.AdLoader
import app.news2.AdInjectingNewsSource
import app.news2.BookmarkNewsSource
import app.news2.NewsSource
import app.news2.RemoteNewsSource
import app.ui.FontManager
import app.ui.LocaleHelper
import info.codecheck.android.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import info.codecheck.android.analitics.CCFirebaseAnalitycs
import info.codecheck.android.model.CodecheckService
import info.codecheck.android.model.NewsItem
import info.codecheck.android.model.NewsList
import info.codecheck.android.model.ServiceException
import info.codecheck.android.monetization.PaywallPurchasley
import info.codecheck.android.monetization.SubscriptionManager
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.BaseFragment
import info.codecheck.android.ui.StaticActivity
import info.codecheck.android.ui.banners.AdSlot
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase
import rx.Observable
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NewsOverviewFragment: BaseFragment() {

    companion object {
        private val TAG2 = NewsOverviewFragment::class.java.simpleName
    }

    /**
     * Set in onCreateView; scrollListToTop dereferences it with !!, so it must not be called
     * before the view exists.
     */
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Seconds since the epoch of the last completed fetch; 0 means no fetch has completed yet,
     * which disables the time-based refresh in refreshIfStale.
     */
    private var lastRefreshTime = 0L
    private var newsType = 0
    /**
     * Each ad loader is created once, on the first loadAds call after it is null, and reused after
     * that.
     */
    private var middleAd1: AdLoader? = null
    private var middleAd2: AdLoader? = null
    private var middleAd3: AdLoader? = null
    private var middleAd4: AdLoader? = null
    private var topAd: AdLoader? = null
    /**
     * Flipped by updatePremiumState so that a premium change is reported once per transition.
     */
    private var lastPremiumState = false
    /**
     * True while a full reload is in progress. loadNews sets it and displayResult clears it after
     * a non-empty result; when true, the next result replaces the accumulated items and scrolls to
     * the top.
     */
    var refreshing = false
    /**
     * Offset passed as the fetch start when appending; a refresh always fetches from 0 and resets
     * this to 0.
     */
    var currentPage = 0
    var adapter: NewsFeedAdapter? = null
    private var offlineModeLayout: LinearLayout? = null
    private var newsfeedBar: View? = null
    private var newsfeedSelectButton: Button? = null
    private var bookmarkBar: View? = null
    private var bookmarkSelectButton: Button? = null
    private var bookmarkMode = false
    /**
     * Opened in onCreateView and closed in onDestroy; loadNewsFromDatabase uses it with !!.
     */
    private var database: CoreDatabase? = null

    /**
     * All feed items received since the last refresh, kept so showNewsFeed can redraw the feed
     * without a network call.
     */
    private val newsItems = mutableListOf<NewsItem>()

    /**
     * The fetch runs synchronously inside create, on whatever scheduler subscribes (IO in
     * loadNews). It emits exactly one NewsList and then completes; an exception from fetchNewsList
     * reaches the observer's onError instead.
     */
    private fun createNewsObservable(from: Int, len: Int) : Observable<NewsList> {
        return Observable.create<NewsList> { subscriber ->
            val codecheckService = CodecheckService(application.session)
            val newsList = codecheckService.fetchNewsList(from, 0, len, newsType)
            subscriber.onNext(newsList)
            subscriber.onCompleted()
        }
    }

    private fun createNewsSubscriber() : Observer<NewsList> {
        return object : Observer<NewsList> {

            /**
             * Clearing the subscription here is what lets the next loadNews start a fetch; the
             * refresh time is stored in seconds to match refreshIfStale.
             */
            override fun onCompleted() {
                application.setServerOverloaded(false)
                cancelSubscription()
                lastRefreshTime = System.currentTimeMillis() / 1000
            }

            override fun onError(e: Throwable) {
                // Only ServiceException codes 503 and 100 take a branch. With 503 the server is
                // marked overloaded and the non-subscriber RemoteNewsSource is shown instead. With
                // 100 the refreshing flag is dropped without showing anything.
                when (e) {
                    is ServiceException -> when (e.errorCode) {
                        503 -> {
                            cancelSubscription()
                            application.setServerOverloaded(true)
                            displayResult(RemoteNewsSource())
                        }
                        100 -> {
                            application.setServerOverloaded(false)
                            cancelSubscription()
                            refreshing = false
                        }
                    }
                }
            }

            override fun onNext(t: NewsList) {
                handleNewsList(t)
            }

            private fun handleNewsList(newsList: NewsList) {
                application.setServerOverloaded(false)
                // On a refresh the old pages are discarded first, so a refresh that returns 5
                // items leaves exactly 5 in newsItems rather than appending them.
                if (refreshing) {
                    newsItems.clear()
                    currentPage = 0
                }
                newsItems.addAll(newsList.newsList.filterNotNull())
                // NewsRepository receives the whole accumulated list, not just the new page.
                NewsRepository.keep(newsItems)
                // The first argument is true only when appending a further page.
                displayResult(AdInjectingNewsSource(!refreshing, newsList))
            }
        }
    }

    /**
     * Builds a fresh adapter whose only item is a Loader placeholder, shown until the first
     * displayResult replaces it. Scrolling to the end triggers loadNews(false) to append a page.
     */
    private fun initAdapter() {
        val ctx = this.requireContext()
        val ctx2 = this.requireActivity() as BaseActivity
        val loadMoreListener = object : NewsFeedAdapter.LoadMoreListener {
                override fun onLoadMore() {
                    loadNews(false)
                }
        }

        val howItWorksClickListener =  object: NewsFeedAdapter.HowItWorksClickListener {
                override fun onHowItWorksClick() {
                    // Mark the how-it-works entry as seen
                    val p = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    val e = p.edit()
                    // Stores the flag that marks the how-it-works entry as seen.
                    e.putBoolean("news-overview-how-it-works-seen", true)
                    e.apply()

                    // Start reader to see how it works
                    val intent = Intent(getActivity(), StaticActivity::class.java)
                    intent.putExtra("row", 40)
                    getActivity()?.startActivity(intent)
                    val types = ArrayList<NewsItem.Type>()
                    types.add(NewsItem.Type.Welcome)
                    // Removes every Welcome item from the adapter once the reader has been opened.
                    adapter?.removeItemsOfTypes(types)
                    adapter?.notifyDataSetChanged()
                }
        }

        adapter = NewsFeedAdapter(ctx, ctx2, loadMoreListener, howItWorksClickListener)

        val loadItem = NewsItem()
        loadItem.type = NewsItem.Type.Loader
        val loaderItems = ArrayList<NewsItem>()
        loaderItems.add(loadItem)
        adapter?.replaceItems(loaderItems)
    }

    /**
     * Like initAdapter, but takes the context from BaseActivity.getCurrentActivity() and adds no
     * Loader placeholder. Its how-it-works handler removes the item at index adapter.pageSize
     * instead of removing by type.
     */
    private fun initAdapterWithCurrentActivity() {
        val ctx = BaseActivity.getCurrentActivity()

        val ctx2 = this.requireActivity() as BaseActivity
        val loadMoreListener = object : NewsFeedAdapter.LoadMoreListener {
            public override fun onLoadMore() {
                loadNews(false)
            }
        }

        val howItWorksClickListener = object: NewsFeedAdapter.HowItWorksClickListener {
            public override fun onHowItWorksClick() {
                // Mark the how-it-works entry as seen
                val p = PreferenceManager.getDefaultSharedPreferences(getActivity())
                val e = p.edit()
                e.putBoolean("news-overview-how-it-works-seen", true)
                e.apply()

                // Start reader to see how it works
                val intent = Intent(getActivity(), StaticActivity::class.java)
                intent.putExtra("row", 40)
                requireActivity().startActivity(intent)
                val items = adapter?.items
                if (items != null) {
                    val position = adapter?.pageSize ?: 0
                    val itemToRemove = items.removeAt(position)
                }
                adapter?.notifyDataSetChanged()
            }
        }

        adapter = NewsFeedAdapter(ctx, ctx2, loadMoreListener, howItWorksClickListener)
    }

    /**
     * Each call both reports and records the change. For example, with a purchase and
     * lastPremiumState true, the flag becomes false and true is returned; the next call with the
     * same purchase returns false.
     */
    private fun updatePremiumState() : Boolean {
        // Report a change when the stored state disagrees with the purchase state
        if (application.hasPurchasedSubscription() && lastPremiumState) {
            lastPremiumState = false
            return true
        }
        if (!application.hasPurchasedSubscription() && !lastPremiumState) {
            lastPremiumState = true
            return true
        }

        return false
    }

    /**
     * Paid news is shown only when the "addfree_display_paid_news" preference is on and
     * SubscriptionManager reports a subscription. An empty list leaves the adapter untouched and
     * refreshing still set.
     */
    private fun displayResult(newsSource: NewsSource) {
        val p = PreferenceManager.getDefaultSharedPreferences(getActivity())
        val checkFree = p.getBoolean("addfree_display_paid_news", false)
        val canViewPaidNews = checkFree && SubscriptionManager.instance.isSubscribed

        val list = newsSource.getNews(this, canViewPaidNews)
        if (list.size > 0) {
            adapter?.replaceItems(list)
            if (refreshing) {
                scrollListToTop()
            }
            refreshing = false
        }
    }

    fun showBookmarks() {
        // Bookmarks are gated by SubscriptionManager.isSubscribed, a separate check from
        // application.hasPurchasedSubscription used by the feed.
        if (SubscriptionManager.instance.isSubscribed) {
            bookmarkMode = true
            deselectTab(newsfeedSelectButton, newsfeedBar)
            selectTab(bookmarkSelectButton, bookmarkBar)
            loadNewsFromDatabase()
        } else {
            showPaywallDialog()
        }
    }

    override fun onServerChanged() {
        // Recreate the adapter
        initAdapterWithCurrentActivity()

        // Clear newsfeed, reconnect, reload
        reloadNews()
    }

    override fun onAdProviderChanged() {
        if(getActivity()==null) return
        // Ads reload 1000 ms later on this thread's looper. The activity is checked when posting
        // and again when the delay ends.
        Handler().postDelayed({
            if (getActivity() != null) loadAds()
        }, 1000)
    }

    /**
     * Closes the Room database opened in onCreateView before the base class tears down.
     */
    override fun onDestroy() {
        database?.close()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initFromActivity()

        // Register for server changes
        registerServerChangeReceiver()

        // Register for ad provider changes
        registerAdProviderReceiver()

        val view = inflater.inflate(R.layout.fragment_news_overview, container, false)

        // Main-thread queries are allowed because loadNewsFromDatabase runs findByLanguage
        // directly on the calling thread, which is the UI thread when a tab is tapped.
        database = Room.databaseBuilder(requireContext(), CoreDatabase::class.java, "CoreDatabase")
            .allowMainThreadQueries()
            .build()
        offlineModeLayout = view.findViewById(R.id.offline_mode_layout)
        layoutManager = LinearLayoutManager(activity)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.layoutManager = layoutManager
        recyclerView?.setHasFixedSize(false)
        newsfeedBar = view.findViewById(R.id.newsfeed_bar)
        newsfeedBar?.visibility = View.VISIBLE
        newsfeedSelectButton = view.findViewById(R.id.newsfeed_select)
        newsfeedSelectButton?.setOnClickListener { showNewsFeed() }
        bookmarkBar = view.findViewById(R.id.bookmark_bar)
        bookmarkBar?.visibility = View.INVISIBLE
        bookmarkSelectButton = view.findViewById(R.id.bookmark_select)
        bookmarkSelectButton?.setOnClickListener { showBookmarks() }
        // The adapter must exist before it is attached to the RecyclerView; onResume later assigns
        // the ad loaders to it.
        initAdapter()
        recyclerView?.adapter = adapter

        // The feed tab starts selected, matching the bar visibilities set above.
        selectTab(newsfeedSelectButton,newsfeedBar)
        deselectTab(bookmarkSelectButton,bookmarkBar)
        return view
    }

    /* ============================================================================================
     * Lifecycle Handlers
     * ============================================================================================
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Runs after onStart, so the first feed load is already under way when ads are requested.
     */
    public override fun onResume() {
        super.onResume()
        // Make adapter clickable
        adapter?.setClickEnabled(true)

        // Load ads
        loadAds()
    }

    /**
     * loadNews(true) starts the first fetch. refreshIfStale may then cancel it and reload if the
     * premium state changed or four hours have passed.
     */
    override fun onStart() {
        super.onStart()
        // Log page view
        application.logConnectionEventWithOneParam("news_view", null, null)

        // Initial load
        loadNews(true)

        // Refresh the newsfeed if the premium state changed or the data is stale
        refreshIfStale()

        // Init remote config and load remote flags
        var firebaseAnalitycs = CCFirebaseAnalitycs.instance
        firebaseAnalitycs.initRemoteConfig()
        firebaseAnalitycs.loadRemoteFlags(requireActivity())
    }

    /* ============================================================================================
     * Main Functionality
     * ============================================================================================
     */

    @Synchronized
    fun loadAds() {
        // (0) Safety check
        if (getActivity() == null) return

        // (1) Top
        if (topAd == null) {
            topAd = AdLoader(getActivity(), AdSlot.NewsOverviewTop)
        }
        adapter?.adTop = topAd
        loadAd(topAd!!)

        // (2) Middle 1
        if (middleAd1 == null) {
            middleAd1 = AdLoader(getActivity(), AdSlot.NewsOverviewMiddle1)
        }
        adapter?.adBig1 = middleAd1
        loadAd(middleAd1!!)

        // (3) Middle 2
        if (middleAd2 == null) {
            middleAd2 = AdLoader(getActivity(), AdSlot.NewsOverviewMiddle2)
        }
        adapter?.adBig2 = middleAd2
        loadAd(middleAd2!!)

        // (4) Middle 3
        if (middleAd3 == null) {
            middleAd3 = AdLoader(getActivity(), AdSlot.NewsOverviewMiddle3)
        }
        adapter?.adBig3 = middleAd3
        loadAd(middleAd3!!)

        // (5) Middle 4
        if (middleAd4 == null) {
            middleAd4 = AdLoader(getActivity(), AdSlot.NewsOverviewMiddle4)
        }
        adapter?.adBig4 = middleAd4
        loadAd(middleAd4!!)
    }

    /**
     * Bookmarks are filtered by the current app language and shown through BookmarkNewsSource; no
     * paging or subscription applies.
     */
    fun loadNewsFromDatabase() {
        val currentLanguage = LocaleHelper.getLanguage2(context)
        val articleList = database!!.articleDao().findByLanguage(currentLanguage)
        displayResult(BookmarkNewsSource(articleList))
    }

    /**
     * In bookmark mode this never touches the network. Otherwise a running subscription makes the
     * call a no-op, which also drops load-more requests made during a fetch.
     */
    fun loadNews(clearAll: Boolean) {
        if (bookmarkMode) {
            loadNewsFromDatabase()
            return
        }

        // Only allow one subscription at a time
        if (subscription != null) return
        refreshing = clearAll
        // Only subscribers fetch the news from the server
        if (application.hasPurchasedSubscription()) {

            // Create news observable
            val from = if (refreshing) 0 else currentPage
            val len = 5
            val newsObservable = createNewsObservable(from, len)

            // Create news subscriber
            subscription = newsObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createNewsSubscriber())
        } else {
            displayResult(RemoteNewsSource())
        }
    }

    /**
     * Redraws the feed from the cached newsItems without fetching. Subscribers get the cached
     * pages through AdInjectingNewsSource, and others get RemoteNewsSource.
     */
    fun showNewsFeed() {
        bookmarkMode = false
        selectTab(newsfeedSelectButton, newsfeedBar)
        deselectTab(bookmarkSelectButton, bookmarkBar)
        val newsList = NewsList()
        newsList.newsList.addAll(newsItems)
        if (application.hasPurchasedSubscription()) {
            displayResult(AdInjectingNewsSource(false, newsList))
        } else {
            displayResult(RemoteNewsSource())
        }
    }

    /**
     * Cancelling first clears the subscription guard in loadNews, so the full reload always starts
     * even while a page load is running.
     */
    protected fun reloadNews(loadAds: Boolean = true) {
        cancelSubscription()
        loadNews(true)
    }

    /**
     * Jumps to the first item with no offset and no animation; it does nothing if the layout
     * manager is not linear.
     */
    private fun scrollListToTop() {
        val layoutManager = recyclerView!!.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Subscribers get the slot's ad view removed and the list redrawn so the slot collapses.
     * Otherwise a new ad view is created and its listener removes or shows it once the load
     * finishes.
     */
    private fun loadAd(adLoader: AdLoader) {
        // (0) No ads for subscribers
        if (SubscriptionManager.instance.isSubscribed) {
            adLoader.removeAdView()
            adapter?.notifyDataSetChanged()
            return
        }

        // (1) Create ad view
        val adView = adLoader.createAdView(getActivity())
        adView.setAdListener(object : AdListener() {
            // A failed load removes the ad view so the adapter stops showing an empty slot.
            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                adLoader.removeAdView()
                if (adapter != null) adapter?.notifyDataSetChanged()
            }

            override fun onAdLoaded() {
                // Attach the loaded view to the ad loader
                adLoader.showAdView(adView)

                // Have the adapter notify its observers and update its views
                if (adapter != null) adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Show offline layout and refresh if needed
     *
     * @return Returns true if page is refreshed
     */
    fun refreshIfStale(): Boolean {
        // updatePremiumState is called unconditionally, so its flag flips even when the activity
        // check below fails.
        var premiumsUpdated = updatePremiumState()

        updateOfflineLayoutVisibility()

        // Activity check
        if (getActivity() != null && premiumsUpdated) {
            // A premium change rebuilds the adapter with a Loader placeholder, reattaches it,
            // scrolls to the top and forces a full reload.
            initAdapter()
            recyclerView?.adapter = adapter
            scrollListToTop()
            reloadNews()
            return true
        }

        // Refresh if 4h passed
        val currentTime = System.currentTimeMillis() / 1000
        // Reloads once more than 14400 seconds (4h) have passed. For example, with lastRefreshTime
        // 1000, a time of 15401 reloads but 15400 does not. The time is reset here so the next
        // check starts from now.
        if (lastRefreshTime > 0L && currentTime > lastRefreshTime + 4*3600) {
            lastRefreshTime = currentTime
            scrollListToTop()
            reloadNews()
            return true
        }
        return false
    }

    /* ============================================================================================
     * View Handlers
     * ============================================================================================
     */

    private fun updateOfflineLayoutVisibility() {
        // The offline layout is shown only for users that application.isSubscriptionUser reports.
        if (application.isSubscriptionUser) {
            offlineModeLayout?.visibility = View.VISIBLE
        } else {
            offlineModeLayout?.visibility = View.GONE
        }
    }

    /**
     * Hides the tab's underline bar but keeps its space (INVISIBLE), so the tab row layout does
     * not shift.
     */
    fun deselectTab(tab: Button?, bar: View?) {
        bar?.visibility = View.INVISIBLE
        tab?.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
    }

    fun selectTab(tab: Button?, bar: View?) {
        bar?.visibility = View.VISIBLE
        tab?.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning_green_color))
    }

    /**
     * Explains that bookmarks need a subscription. The dialog cannot be cancelled with back or an
     * outside tap, so it closes only via the close icon or the purchase button.
     */
    fun showPaywallDialog() {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_feature_ingredient_lock)
        dialog.setCancelable(false)

        val dialogLayout = dialog.findViewById<ConstraintLayout>(R.id.dialog_container)
        // Clips the container's drawing to its outline.
        dialogLayout.clipToOutline = true

        val title = dialog.findViewById<TextView>(R.id.title)
        title.setTypeface(FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", requireActivity().assets), Typeface.BOLD)
        title.setText(R.string.Bookmarks_NotSubscribed_Title)

        val describeppins = dialog.findViewById <TextView>(R.id.textView)
        describeppins.setTypeface(FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", requireActivity().assets), Typeface.BOLD)
        describeppins.setText(R.string.Bookmarks_NotSubscribed_Msg)

        var closeDialog = dialog.findViewById<ImageView>(R.id.closeDialog)

        var purchasButton = dialog.findViewById<Button>(R.id.seeMoreButton)
        purchasButton.setText(R.string.Bookmarks_NotSubscribed_Reload)
        closeDialog.setOnClickListener { dialog.dismiss() }

        // Opens the paywall at its default placement and then dismisses the dialog, so returning
        // to the fragment shows the feed tab still selected.
        purchasButton.setOnClickListener {
            // Open paywall activity
            val intent = PaywallPurchasley.createIntent(context, PaywallPurchasley.defaultPlacement)
            startActivity(intent)

            // Hide dialog
            dialog.dismiss()
        }
        dialog.show()
    }
}
