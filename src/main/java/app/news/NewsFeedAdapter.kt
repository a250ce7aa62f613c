/*
 * Feeds a RecyclerView with a mixed list of news articles, a welcome card, loaders, a load-more
 * row, an empty-bookmarks notice and ad banners. getItemViewType turns each NewsItem's type into a
 * view-type id, onCreateViewHolder inflates the matching layout, and onBindViewHolder chooses the
 * binding by holder class. Taps ask the LoadMoreListener for more items, open the paywall, or log
 * analytics and open an article in NewsActivity. The public items list is the one store behind all
 * of this, and replaceItems and removeItemsOfTypes change it in place.
 */
package app.news

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import info.codecheck.android.R
import info.codecheck.android.model.NewsItem
import info.codecheck.android.monetization.PaywallPurchasley
import info.codecheck.android.monetization.SubscriptionManager
import info.codecheck.android.offline.NoInternetActivity
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.article.NewsActivity
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase
import ads.AdBannerViewHolder
import ads.AdLoader

class NewsFeedAdapter(context: Context,
                      currentActivity: BaseActivity,
                      onLoadMoreListener: LoadMoreListener,
                      onHowItWorksClickListener: HowItWorksClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val activity = currentActivity
    private val loadMoreListener = onLoadMoreListener
    private val howItWorksListener = onHowItWorksClickListener
    private val context : Context
    /**
     * Room is built with main-thread queries allowed. On a schema version change,
     * fallbackToDestructiveMigration drops and recreates the stored data instead of migrating it.
     */
    private val database: CoreDatabase

    class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    val pageSize = 2
    /**
     * Guards article taps. A tap sets it to false and nothing in this adapter sets it back, so the
     * owner must call setClickEnabled(true) before the next article tap takes effect.
     */
    private var clickEnabled = true

    /**
     * Public and mutable from outside, and returned as the same reference by getNewsItems.
     * External edits change what the adapter shows, but only replaceItems notifies the
     * RecyclerView.
     */
    @JvmField
    var items: ArrayList<NewsItem> = ArrayList()

    /**
     * Rebuilt on every trackArticleView call. It holds "article" or "advertorial_article" only for
     * the event currently being logged.
     */
    private var newsType: String = ""
    /**
     * Ad slots are filled from outside. getAdForItem matches each slot to one ad item type, and an
     * empty slot shows its banner hidden.
     */
    @JvmField
    var adTop: AdLoader? = null
    @JvmField
    var adBig1: AdLoader? = null
    @JvmField
    var adBig2: AdLoader? = null
    @JvmField
    var adBig3: AdLoader? = null
    @JvmField
    var adBig4: AdLoader? = null

    /**
     * Gives null for every non-ad type, and also when the matching slot has not been set yet.
     */
    private fun getAdForItem(item: NewsItem): AdLoader? {
        return when (item.type) {
                   NewsItem.Type.AdTop -> adTop
                   NewsItem.Type.AdBig1 -> adBig1
                   NewsItem.Type.AdBig2 -> adBig2
                   NewsItem.Type.AdBig3 -> adBig3
                   NewsItem.Type.AdBig4 -> adBig4
                   else -> null
               }
        }

    interface LoadMoreListener {
        fun onLoadMore()
    }

    interface HowItWorksClickListener {
        fun onHowItWorksClick()
    }

    /**
     * Reassigning items here replaces any list set before the constructor body ran, so the adapter
     * always starts empty.
     */
    init {
        this.items = ArrayList()
        this.context = context
        this.database = Room.databaseBuilder(context, CoreDatabase::class.java,
                "CoreDatabase")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
    }

    /**
     * View-type ids for the non-ad rows. Ad rows use 0, which is outside this set, so they fall
     * through to the else branch of onCreateViewHolder.
     */
    companion object {
        const val NEWS = 1
        const val WELCOME = 2
        const val LOADER = 3
        const val LOAD_MORE = 4
        const val NO_BOOKMARKS = 5
    }

    fun getNewsItems(): ArrayList<NewsItem> {
        return items
    }

    override
    fun getItemCount(): Int {
        return items.size
    }

    override
    fun getItemViewType(position: Int): Int {
        // The items are checked in order: ad types, then MoreNews, Loader, Welcome and
        // NoBookmarks, and anything else counts as NEWS. For example, an AdBig2 item gives 0 and
        // is inflated as ad_block_banner_newsfeed.
        return if (items.isEmpty()) LOADER
        else if (
                items[position].type === NewsItem.Type.AdTop ||
                items[position].type === NewsItem.Type.AdBig1 ||
                items[position].type === NewsItem.Type.AdBig2 ||
                items[position].type === NewsItem.Type.AdBig3 ||
                items[position].type === NewsItem.Type.AdBig4
        ) 0 // ad banner
        else if (items[position].type === NewsItem.Type.MoreNews) {
            LOAD_MORE
        } else if (items[position].type === NewsItem.Type.Loader) {
            LOADER
        } else if (items[position].type === NewsItem.Type.Welcome) {
            WELCOME
        } else if (items[position].type === NewsItem.Type.NoBookmarks) {
            NO_BOOKMARKS
        } else {
            NEWS
        }

    }

    override
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This guard covers a bind call made while the list is empty, so that items[position]
        // cannot throw.
        if (items.isEmpty()) return
        val item = items[position]
        when {
            // Without a purchased subscription, the tap only shows a toast. Otherwise it logs the
            // request and calls the LoadMoreListener.
            holder is LoadMoreViewHolder ->
                holder.itemView.setOnClickListener {
                    if (!BaseActivity.codecheckApp.hasPurchasedSubscription()) {
                        Toast.makeText(holder.itemView.context, "Connect to internet to load more", Toast.LENGTH_SHORT).show()
                    } else {
                        requestLoadMore(holder.itemView.context)
                    }
                }
            holder is HomeLoadingViewHolder ->
                holder.bind(context,"")
            // This holder is created only for NO_BOOKMARKS, so it always shows the empty-bookmarks
            // text and image.
            holder is HomeHeadlineViewHolder -> {
                val text = context.resources.getString(R.string.bookmarks_empty)
                holder.bind(context, text, R.drawable.no_comments)
            }
            // WELCOME and NEWS share this holder class, so the item type decides which bind method
            // runs.
            holder is HomeNewsViewHolder ->
                if (item.type === NewsItem.Type.Welcome) {
                    holder.bindWelcomeCard(context, howItWorksListener)
                } else {
                    holder.bindNews(context, item)
                    holder.itemView.setOnClickListener {
                        // Ignore further taps until clicks are enabled again
                        if (clickEnabled) {
                            clickEnabled = false
                            // This branch is taken when no subscription is purchased, or when the
                            // user is a subscription user. Both cases look up the stored article
                            // instead of opening the bound item directly.
                            if (!BaseActivity.codecheckApp.hasPurchasedSubscription() || BaseActivity.codecheckApp.isSubscriptionUser()) {
                                // Fall back to the locally stored article
                                val validNewsItem: NewsItem? = NewsRepository().findById(item.id)
                                // If the lookup finds nothing, the no-internet screen opens.
                                // Otherwise the found copy is opened, not the bound item.
                                if (validNewsItem == null) {
                                    val intent = Intent(it.context, NoInternetActivity::class.java)
                                    it.context.startActivity(intent)
                                } else {
                                    openNewsActivity(validNewsItem)
                                }
                            } else {
                                openNewsFromHome(holder.itemView.context, item, holder)
                            }
                        }
                    }
                }
            holder is AdBannerViewHolder -> {
                // If the slot is empty, binding is skipped and the banner is set invisible. If the
                // slot is set, its shouldShowAd decides visibility.
                val adLoader = getAdForItem(item)
                adLoader?.let { holder.bind(it) }
                holder.setAdVisible(adLoader?.shouldShowAd() ?: false)
                // Logs switch_off_ads tagged with the news screen. Either subscription state then
                // leads to the paywall with its default placement.
                holder.removeAdsButton.setOnClickListener { view ->
                    val ser = activity.codecheckApp.getConnectionParams()
                    ser["app_screen"] = "NewsScreen"
                    activity.codecheckApp.logEventWithMapAndConnection("switch_off_ads", ser)

                    if (SubscriptionManager.instance.isSubscribed) {
                        val intent = PaywallPurchasley.createIntent(view.context,
                                PaywallPurchasley.defaultPlacement)
                        view.context.startActivity(intent)
                    } else {
                        val intent = PaywallPurchasley.createIntent(view.context,
                                PaywallPurchasley.defaultPlacement)
                        view.context.startActivity(intent)
                    }
                }
            }
            else -> Log.e("AppLog", "XXXXXXXXXXXXXXX Unable to handle news")
        }
    }

    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_refreshing, parent, false)
                HomeLoadingViewHolder(view)
            }
            WELCOME -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_welcome, parent, false)
                HomeNewsViewHolder(view)
            }
            NEWS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home, parent, false)
                HomeNewsViewHolder(view)
            }
            LOAD_MORE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_load_more, parent, false)
                LoadMoreViewHolder(view)
            }
            NO_BOOKMARKS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_empty_bookmark, parent, false)
                HomeHeadlineViewHolder(view)
            }
            else -> {
                // Every view type not listed above gets the ad banner layout, which includes the 0
                // returned for ad items.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_block_banner_newsfeed, parent, false)
                AdBannerViewHolder(view)
            }
        }
    }

    /**
     * The news_type value is derived from the advertorial flag. With advertorial == 1 it is
     * "advertorial_article", and any other value, or a null item, gives "article".
     */
    private fun trackArticleView(item: NewsItem?){
        this.newsType = ""
        if(item?.advertorial == 1) this.newsType = "advertorial"
        this.newsType = if (this.newsType.isEmpty()) "article" else "${this.newsType}_article"
        val map = BaseActivity.codecheckApp.getConnectionParams()
        map["article_name"] = item?.title ?: ""
        // When item is null, the safe call yields null, and toString() records the text "null"
        // rather than throwing.
        map["article_id"] = item?.id.toString()
        map["article_type"] = item?.type.toString()
        map["news_type"] = newsType
        BaseActivity.codecheckApp.logEventWithMapAndConnection("news_article_view", map)
    }

    private fun requestLoadMore(context: Context) {
        val map = BaseActivity.codecheckApp.getConnectionParams()
        map["app_screen"] = "HOME SCREEN"
        BaseActivity.codecheckApp.logEventWithMapAndConnection("news_load_more", map)

        // The Context parameter is not read. The analytics event is logged before the listener is
        // asked for more.
        loadMoreListener.onLoadMore()
    }

    private fun openNewsFromHome(context: Context,
                                 item: NewsItem,
                                 holder: HomeNewsViewHolder) {
        val intent = Intent(context, NewsActivity::class.java)
        // With SINGLE_TOP, a NewsActivity already on top of the task receives this intent instead
        // of a new instance being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("news-item", item)
        intent.putExtra("from-home", true)

        // The stored click count rises by one per home article open, for example from 4 to 5,
        // before the view is tracked and the activity starts.
        var homeOpenCount = BaseActivity.codecheckApp.getArticleClickCount()
        BaseActivity.codecheckApp.setArticleClickCount(++homeOpenCount)

        trackArticleView(item)
        context.startActivity(intent)
    }

    protected fun openNewsActivity(newsItem: NewsItem) {
        // Starts from the adapter's stored context rather than the tapped view's. The extra asks
        // NewsActivity to open the main activity when the user goes back.
        val intent = Intent(context, NewsActivity::class.java)
        intent.putExtra("news-item", newsItem)
        intent.putExtra("shouldOpenMainActivityOnBack", true)
        context.startActivity(intent)
    }

    /**
     * The list is emptied and refilled in place, so references from getNewsItems stay valid. Every
     * row is then rebound.
     */
    fun replaceItems(newlist: List<NewsItem>) {
        items.clear()
        items.addAll(newlist)
        notifyDataSetChanged()
    }

    /**
     * Matches are collected first and then removed in a single removeAll, so the list is not
     * changed while the loop is iterating over it.
     */
    fun removeItemsOfTypes(types: ArrayList<NewsItem.Type>) {
        val itemsToRemove = ArrayList<NewsItem>()

        for (item in getNewsItems()){
            if(types.contains(item.type)){
                itemsToRemove.add(item)
            }
        }

        getNewsItems().removeAll(itemsToRemove)
    }

    /**
     * Lets the owner re-enable article taps after one was handled.
     */
    fun setClickEnabled(isEnabled: Boolean) {
        clickEnabled = isEnabled
    }

}
