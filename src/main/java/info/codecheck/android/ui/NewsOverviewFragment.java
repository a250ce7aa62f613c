/*
 * Shows a paged news feed in a RecyclerView: a fixed head of profile row, banner ads, an optional
 * how-it-works row and the first news items, followed by later pages with ads spaced between them.
 * fetchNews starts each load. Online it subscribes newsSubscriber to loadNewsObservable; offline,
 * or on error code 503, it reads a bundled database through appendOfflineNews. newsCount, adPage,
 * hidePending and endReached are shared by these paths, and newsCount and adPage return to their
 * start values only when a load is forced to page 0. Tags from loadTagsObservable fill
 * SectionsAdapter, choosing a tag reloads the feed, and checkCacheExpiry reloads after fixed ages
 * or a change in connectivity.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.displayunits.model.CleverTapDisplayUnit;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.uxcam.UXCam;

import info.codecheck.android.R;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.NewsList;
import info.codecheck.android.model.Tag;
import info.codecheck.android.ui.GoogleAdController.AdSlot;
import info.codecheck.android.ui.util.BannerAd;
import info.codecheck.android.ui.util.SectionsAnimator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements the scroll callbacks so that a down touch at the top of the list can enable
 * pull-to-refresh. It also implements the display-unit listener so that CleverTap units are added
 * to the feed; onCreateView registers the fragment as that listener.
 */
public class NewsOverviewFragment extends BaseFragment implements ObservableScrollViewCallbacks, DisplayUnitListener {

	private FloatingActionButton scanButton;
	private View sectionsContainer;
	private RecyclerView newsSectionsList;
	private TextView cancelSectionsButton;
	private SectionsAdapter sectionsAdapter;
	private LinearLayout offlineModeLayout;
	private LinearLayout newsSectionsView;
	private LinearLayout filtersButton;
	private TextView filtersButtonText;
	private AnalyticsTracker analytics;
	private CleverTapAPI cleverTapApi;
	private ViewGroup hiddenAdContainer;
	private info.codecheck.android.util.SubscriptionHelper subscriptionHelper;
	/**
	 * Status read in initSubscriptionPopup and compared with 2 and 6 there.
	 */
	private long subscriptionType;

	/**
	 * Set in onCompleted when tags are still needed, and unsubscribed in onDestroyView.
	 */
	protected rx.Subscription tagsSubscription;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Pull-to-refresh is enabled only after a touch starts while the list sits at scroll offset 0.
	 * loadingMore is set, and 200 ms later swipeRefresh is enabled if the flag is still set.
	 * onCreateView disables swipeRefresh, so the refresh gesture stays off until such a touch.
	 */
	@Override
	public void onDownMotionEvent() {
		if (!scrolling) {
			if(recyclerView.computeVerticalScrollOffset() == 0) {
				loadingMore = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loadingMore) {
							loadingMore = false;
							if (!swipeRefresh.isEnabled()) {
								swipeRefresh.setEnabled(true);
							}
						}
					}
				}, 200);
			}
		}
	}

	/**
	 * Adds each delivered unit's JSON and ID to the news adapter. When a CleverTap instance is
	 * available, it also reports that unit as viewed. A null or empty list changes nothing.
	 */
	@Override
	public void onDisplayUnitsLoaded(ArrayList<CleverTapDisplayUnit> displayUnits) {
		// you will get a list of CleverTapDisplayUnit object here
		if(displayUnits != null && displayUnits.size() != 0){
			for (int i = 0; i < displayUnits.size(); i++) {

				CleverTapDisplayUnit unit = displayUnits.get(i);

				// get the JSON object associated with the Display Unit
				JSONObject unitJson = unit.getJsonObject();

				newsAdapter.addDisplayUnit(unitJson, unit.getUnitID());

				cleverTapApi = analytics.getCleverTapApi(activity.getApplicationContext());
				if (cleverTapApi != null){
					// report the display unit as viewed
					cleverTapApi.pushDisplayUnitViewedEventForID(unit.getUnitID());
				}
			}

		}

	}
	/**
	 * SECTIONS is set when the filters button opens the tag overlay, and NONE when hideSections
	 * closes it.
	 */
	public static enum SectionsScreenState {
		NONE, SECTIONS
	}
	/**
	 * Builds a new NewsAdapter that replaces the earlier one and its items, which is how the list
	 * starts over. The user is passed as null when there is no session. The how-it-works row is
	 * requested while its preference flag is unset. recyclerView receives the adapter only inside
	 * the a() callback handed to the constructor, not in this method.
	 */
	private void createNewsAdapter() {
		newsAdapter = new NewsAdapter(getLifecycleActivity(), recyclerView,
				info.codecheck.android.model.SessionManager.getInstance().getSession() == null ? null : info.codecheck.android.model.SessionManager.getInstance().getSession().getUser(),
						!PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity()).getBoolean("news-overview-how-it-works-seen", false),
						new io.rmiri.skeleton.Master.b_2() {
					@Override
					public void a() {
						// Initializing the adapter after loading is completed
						recyclerView.setAdapter(newsAdapter);

					}
				},
				new NewsAdapter.LoadMoreListener() {
					@Override
					public void onLoadMore() {
						// Each load-more request continues from offset newsCount instead of
						// restarting at page 0.
						fetchNews(false);
					}
				},
				new NewsAdapter.HowItWorksListener() {
					@Override
					public void onHowItWorksClick() {
						// The seen flag is stored before the static page opens with row 40, so
						// later adapters start without the row. The row is then removed from the
						// current list at the position the adapter reports.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity());
						SharedPreferences.Editor prefsEdit = prefs.edit();
						prefsEdit.putBoolean("news-overview-how-it-works-seen", true);
						prefsEdit.apply();
						Intent intent = new Intent(getLifecycleActivity(), StaticActivity.class);
						intent.putExtra("row", 40);
						getLifecycleActivity().startActivity(intent);
						newsAdapter.setShowHowItWorks(false);
						newsAdapter.getItems().remove(newsAdapter.getHowItWorksPosition());
						newsAdapter.notifyDataSetChanged();
					}
				}
				);
	}

	/**
	 * Same adapter as createNewsAdapter, but built against BaseActivity.getCurrentActivity() and
	 * used by onReloadContent. The how-it-works handler below still reads getLifecycleActivity().
	 */
	private void createNewsAdapterForCurrentActivity() {
		newsAdapter = new NewsAdapter(BaseActivity.getCurrentActivity(), recyclerView,
				info.codecheck.android.model.SessionManager.getInstance().getSession() == null ? null : info.codecheck.android.model.SessionManager.getInstance().getSession().getUser(),
						!PreferenceManager.getDefaultSharedPreferences(BaseActivity.getCurrentActivity()).getBoolean("news-overview-how-it-works-seen", false),
						new io.rmiri.skeleton.Master.b_2() {
					@Override
					public void a() {
						// Initializing the adapter after loading is completed
						recyclerView.setAdapter(newsAdapter);

					}
				},
				new NewsAdapter.LoadMoreListener() {
					@Override
					public void onLoadMore() {
						fetchNews(false);
					}
				},
				new NewsAdapter.HowItWorksListener() {
					@Override
					public void onHowItWorksClick() {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity());
						SharedPreferences.Editor prefsEdit = prefs.edit();
						prefsEdit.putBoolean("news-overview-how-it-works-seen", true);
						prefsEdit.apply();
						Intent intent = new Intent(getLifecycleActivity(), StaticActivity.class);
						intent.putExtra("row", 40);
						getLifecycleActivity().startActivity(intent);
						newsAdapter.setShowHowItWorks(false);
						newsAdapter.getItems().remove(newsAdapter.getHowItWorksPosition());
						newsAdapter.notifyDataSetChanged();
					}
				}
				);
	}

	/**
	 * Wraps one blocking ServiceClient.getNews call for selectedTagId into an observable that
	 * emits a single NewsList and then completes. The value passed as page comes from newsCount in
	 * fetchNews, so it counts items already fetched (5 after one full page of 5), not pages.
	 */
	private rx.Observable<NewsList> loadNewsObservable(final int page, final int pageSize) {
		return rx.Observable.a(new rx.Observable.OnSubscribe<NewsList>() {
			@Override
			public void call(rx.Subscriber<? super NewsList> subscriber) {
				info.codecheck.android.model.ServiceClient mi = new info.codecheck.android.model.ServiceClient(application.getApiConfig());
				NewsList newsList = mi.getNews(selectedTagId, 0, page, pageSize);

				subscriber.onNext(newsList);
				subscriber.onCompleted();
			}
		});
	}

	/**
	 * onNext builds or extends the list, onCompleted records the load time and may fetch tags, and
	 * onError picks between offline fallback and a failed state.
	 */
	private rx.Observer<NewsList> newsSubscriber() {
		return new rx.Observer<NewsList>() {
			@Override
			public void onNext(NewsList newsList) {
				application.setOfflineMode(false);
				final boolean showAds = !((BaseActivity)getLifecycleActivity()).isAddfree();
				// Ad mode 2 is used when ads are shown, and 1 when the user is ad-free.
				newsAdapter.setAdMode(showAds ? 2 : 1);

				// Up to three news items of the first page go into the head: each remove(0) moves the
				// next head item into the fixed top layout, so only the rest of the page goes
				// through the ad-spacing loop below.
				if (newsList.newsList.size() > 0) {
					// newsCount grows by the full page size before the head takes items out, so
					// the next offset counts head items too. For example, a first page of 5 gives
					// offset 5 even though only 2 of its items reach the spacing loop.
					newsCount += newsList.newsList.size();
					// On a forced page-0 load, loadAds runs first so the banners at keys 0 and 15
					// are created before the head reads them.
					if (hidePending){
						loadAds();
					}

					// Only a freshly created adapter gets the head. Its order is profile,
					// wideboard ad, optional how-it-works placeholder, up to three news items,
					// second ad, and finally the load-more row.
					if (newsAdapter.getLoadState().isInitial()) {
						ArrayList<NewsItem> items = new ArrayList<NewsItem>();

						NewsItem profileItem = new NewsItem();
						profileItem.type = NewsItem.Type.Profile;
						items.add(profileItem);

						if (showAds) {
							NewsItem adItem = new NewsItem();
							adItem.type = NewsItem.Type.Ad;
							adItem.ad = adBanners.get(0);
							items.add(adItem);
						}


						boolean popupSeen = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity()).getBoolean("news-overview-how-it-works-seen", false);
						if (!popupSeen) {
							// A plain NewsItem serves as the how-it-works row while its preference
							// flag is unset; HowItWorksListener removes it later.
							items.add(new NewsItem());
						}
						for (int i = 0; i < 3 && !newsList.newsList.isEmpty(); i++) {
							items.add(newsList.newsList.remove(0));
						}
						if (showAds) {
							NewsItem adItem = new NewsItem();
							adItem.type = NewsItem.Type.Ad;
							adItem.ad = adBanners.get(15);
							items.add(adItem);
						}

						NewsItem loadMoreItem = new NewsItem();
						loadMoreItem.loadMoreButton = true;
						items.add(loadMoreItem);

						newsAdapter.addItems(items);
						// adPage becomes 2 here, so the first mid-list ad below uses key 25.
						adPage++;
					}

					// count the items after the last ad to keep the ad spacing
					int toEnd = 0;
					ArrayList<NewsItem> items = newsAdapter.getItems();
					for (int i = items.size() - 1; i >= 0; --i) {
						if (items.get(i).type == NewsItem.Type.Ad) {
							break;
						}
						else {
							toEnd += 1;
						}
					}
					// The minus one discounts the load-more row that the head places last, so
					// toEnd counts the news rows after the last ad. Right after the head, only the
					// load-more row follows the ad, so toEnd becomes 0.
					toEnd -= 1;

					ArrayList<NewsItem> news = new ArrayList<>();
					for (NewsItem item : newsList.newsList) {
						// An ad is inserted once three news rows follow the previous ad, and only
						// while adPage is at most 4. Trace with pages of 5: page one leaves 2 rows
						// after the head (toEnd 2). On page two, the second item finds toEnd 3 and
						// gets ad 25 before it, and the fifth item gets ad 35.
						if (toEnd == 3 && adPage <= 4) {
							if (showAds) {
								NewsItem adItem = new NewsItem();
								adItem.type = NewsItem.Type.Ad;
								adItem.ad = adBanners.get(adPage == 2 ? 25 : adPage == 3 ? 35 : 45);

								news.add(adItem);
							}

							// adPage advances even when ads are hidden, so the spacing is the same
							// in both modes.
							adPage++;

							toEnd = 0;
						}
						news.add(item);

						toEnd += 1;
					}

					// The batch goes in just before the load-more row, and the notify range starts
					// where it began. For example, 8 items plus 2 new ones make 10, so the range
					// starts at 10 - 2 - 1 = 7.
					newsAdapter.getItems().addAll(newsAdapter.getItemCount() - 1, news);
					newsAdapter.notifyItemRangeInserted(newsAdapter.getItemCount() - news.size() - 1, news.size());

					// onFirstAdLoaded runs only for the page that answers a forced start. Clearing
					// hidePending afterwards makes later pages request offset newsCount.
					if (hidePending){
						onFirstAdLoaded();
					}
					hidePending = false;
					endReached = false;

				} else {
					// An empty page marks the end, and so does reaching 200 fetched items. After
					// that, fetchNews returns early until a page-0 load clears endReached.
					endReached = true;
				}
				if (newsCount >= 200) {
					endReached = true;
				}
			}

			@Override
			public void onCompleted() {
				application.setOfflineMode(false);
				swipeRefresh.setRefreshing(false);
				releaseSubscription();
				lastNewsRefresh = System.currentTimeMillis() / 1000L;

				if (tags == null || tags.size() == 1) {
					tagsSubscription = loadTagsObservable()
							.n(rx.schedulers.Schedulers.b())
							.d(rx.android.schedulers.AndroidSchedulers.mainThread())
							.subscribe(tagsSubscriber());
				}
			}

			@Override
			public void onError(Throwable e) {
				if (e instanceof info.codecheck.android.model.ServiceException) {
					info.codecheck.android.model.ServiceException cce = (info.codecheck.android.model.ServiceException) e;
					int err = cce.getErrorCode();
					if (err != 503) {
						application.setOfflineMode(false);
						swipeRefresh.setRefreshing(false);
						releaseSubscription();
						loadFailed = true;
						hidePending = false;
					} else if (err == 503) {
						// fall back to the bundled offline news
						releaseSubscription();
						swipeRefresh.setRefreshing(false);
						application.setOfflineMode(true);
						if (BaseActivity.isGerman()) {
							info.codecheck.android.offline.OfflineNewsLoader loader = new info.codecheck.android.offline.OfflineNewsLoader(
									getLifecycleActivity());
							NewsList newsList = loader.loadNews("news_de.db");
							appendOfflineNews(newsList);
						} else {
							info.codecheck.android.offline.OfflineNewsLoader loader = new info.codecheck.android.offline.OfflineNewsLoader(
									getLifecycleActivity());
							NewsList newsList = loader.loadNews("news.db");
							appendOfflineNews(newsList);
						}
					}
				} else {
					// Errors that are not ServiceExceptions leave the offline-mode flag as it was.
					swipeRefresh.setRefreshing(false);
					releaseSubscription();
					loadFailed = true;
					hidePending = false;
				}
			}
		};
	}

	private SwipeRefreshLayout.OnRefreshListener refreshListener() {
		return new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshNews();
			}
		};
	}

	/**
	 * Both pull-to-refresh and checkCacheExpiry come through here, which restarts the list from
	 * page 0 through reloadNews.
	 */
	protected void refreshNews() {
		reloadNews(true);
	}

	/**
	 * Errors are swallowed, so the tags and lastTagsRefresh keep their old values. The next
	 * completed news load tries the tag fetch again while only the "all news" entry exists.
	 */
	private rx.Observer<ArrayList<Tag>> tagsSubscriber() {
		return new rx.Observer<ArrayList<Tag>>() {
			@Override
			public void onNext(ArrayList<Tag> list) {
				setTags(list);
			}

			@Override
			public void onCompleted() {
				lastTagsRefresh = System.currentTimeMillis() / 1000L;
			}

			@Override
			public void onError(Throwable e) {
			}
		};
	}

	/**
	 * Wraps a blocking getTags call in the same way as loadNewsObservable: it emits one list and
	 * then completes.
	 */
	private rx.Observable<ArrayList<Tag>> loadTagsObservable() {
		return rx.Observable.a(new rx.Observable.OnSubscribe<ArrayList<Tag>>() {
			@Override
			public void call(rx.Subscriber<? super ArrayList<Tag>> subscriber) {
				info.codecheck.android.model.ServiceClient mi = new info.codecheck.android.model.ServiceClient(application.getApiConfig());
				ArrayList<Tag> tags = mi.getTags();

				subscriber.onNext(tags);
				subscriber.onCompleted();
			}
		});
	}

	private LinearLayoutManager layoutManager;
	/**
	 * True from a forced page-0 fetch until its first page arrives or fails. While true, it
	 * selects offset 0 and triggers loadAds and onFirstAdLoaded.
	 */
	private boolean hidePending;
	/**
	 * Unix seconds of the last completed news load. The value 0 means none yet, which disables the
	 * 4-hour expiry.
	 */
	private long lastNewsRefresh = 0;
	private long lastTagsRefresh = 0;
	/**
	 * Filter tags, with the "all news" entry (id 0) at index 0 once setTags has run.
	 */
	ArrayList<Tag> tags = null;

	NewsAdapter newsAdapter;
	private ObservableRecyclerView recyclerView;
	/**
	 * 60 dp converted to pixels in onCreateView, and used as the refresh indicator's end offset in
	 * onStop.
	 */
	private float pullOffset = 0;
	private boolean endReached;
	private boolean loadFailed;
	private boolean scrolling = false;
	/**
	 * 0 selects all news. The value is passed to getNews as the tag filter.
	 */
	private int selectedTagId = 0;
	public SectionsScreenState sectionsState = SectionsScreenState.NONE;
	private boolean loadingMore = false;
	/**
	 * Keys 0 and 15 hold the head banners, and 25, 35 and 45 the mid-list ones. loadAds fills the
	 * array.
	 */
	private SparseArray<BannerAd> adBanners = new SparseArray<BannerAd>();
	/**
	 * Items fetched since the last page-0 start, head items included. It is used as the next
	 * request offset and stops loading at 200.
	 */
	private int newsCount = 0;
	/**
	 * 1 before the head is built, 2 after it. Each mid-list slot advances it, and no ad is placed
	 * once it passes 4.
	 */
	private int adPage = 1;
	/**
	 * Set true by an offline check and false by an online one in toggleAddFreeState.
	 */
	private boolean addFreeState = false;

	private boolean subscriptionPopupShown = false;
	private int scrollCount = 0;
	public boolean firstAdShown = false;

	/**
	 * Returns true only when connectivity differs from the stored state, and updates that state.
	 * Starting from false, a check while offline returns true and sets it, and a later check while
	 * online returns true and clears it. Repeated checks in the same state return false.
	 */
	private boolean toggleAddFreeState() {
		if (application.isOnline() && addFreeState) {
			addFreeState = false;
			return true;
		} else if (!application.isOnline() && !addFreeState) {
			addFreeState = true;
			return true;
		}
		return false;
	}

	@Override
	protected void onLoadAds() {
		// Ads load 1000 ms after the request, and only if the fragment still has an activity at
		// the time of the request.
		if (getLifecycleActivity() == null) return;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadAds();
			}
		}, 1000);
	}

	/**
	 * Synchronized so that overlapping calls on this fragment run one at a time. If the banners at
	 * keys 0 and 15 exist, it only asks the controller to load into them. Otherwise it first
	 * rebuilds all five banners. Ad-free users get no banners; their showAds is false, so the head
	 * never reads them.
	 */
	private synchronized void loadAds() {
		if (getLifecycleActivity() == null ) {
			return;
		}
		if (getLifecycleActivity() != null) {
			if (((BaseActivity)getLifecycleActivity()).isAddfree()) {
				return;
			}
		}
		BaseActivity lifecycleActivity = (BaseActivity)getLifecycleActivity();

		GoogleAdController adController = BaseActivity.app.getAdController();

		if (adBanners.get(0) != null && adBanners.get(15) != null) {
			adController.loadBanners(getLifecycleActivity(), null, newsAdapter, AdSlot.NewsOverviewWideboard,
					AdSlot.NewsOverviewTop, AdSlot.NewsOverviewMiddle1, AdSlot.NewsOverviewMiddle2,
					AdSlot.NewsOverviewMiddle3, AdSlot.NewsOverviewMiddle4
					);

			return;
		}

		adBanners.clear();
		adBanners.put(0, activity.createBanner(AdSlot.NewsOverviewWideboard));
		adBanners.put(15, activity.createBanner(AdSlot.NewsOverviewMiddle1));
		adBanners.put(25, activity.createBanner(AdSlot.NewsOverviewMiddle2));
		adBanners.put(35, activity.createBanner(AdSlot.NewsOverviewMiddle3));
		adBanners.put(45, activity.createBanner(AdSlot.NewsOverviewMiddle4));

		adController.loadBanners(getLifecycleActivity(), null, newsAdapter, AdSlot.NewsOverviewWideboard,
				AdSlot.NewsOverviewTop, AdSlot.NewsOverviewMiddle1, AdSlot.NewsOverviewMiddle2,
				AdSlot.NewsOverviewMiddle3, AdSlot.NewsOverviewMiddle4
				);
	}

	/**
	 * Returns true when it restarted the feed from the top. A connectivity change, seen while an
	 * activity is attached, rebuilds the adapter and reloads. Otherwise a news load older than 4
	 * hours (14400 s) triggers a reload. A tag list older than 18 hours (64800 s) resets the
	 * filter to all news and reloads, but returns false. Neither age check runs until its first
	 * load has completed.
	 */
	public boolean checkCacheExpiry() {
		boolean addFreeChanged = toggleAddFreeState();
		updateOfflineVisibility();
		if (getLifecycleActivity() != null) {
			if (addFreeChanged) {
				createNewsAdapter();
				scrollToTop();
				refreshNews();
				return true;
			}
		}

		long ts = System.currentTimeMillis() / 1000L;
		// For example, with the last load at 1000 s, the reload happens once ts exceeds 15400.
		if (lastNewsRefresh > 0 && ts > lastNewsRefresh + 4 * 60 * 60) { //4 hours
			lastNewsRefresh = ts;
			scrollToTop();
			refreshNews();
			return true;
		}

		//tags
		if (lastTagsRefresh > 0 && ts > lastTagsRefresh + 18 * 60 * 60) { //18 hours
			lastTagsRefresh = ts;
			selectedTagId = 0;
			updateSelectedTagLabel();
			refreshNews();
		}
		return false;
	}

	/**
	 * Only a LinearLayoutManager is scrolled; with any other manager this does nothing.
	 */
	private void scrollToTop() {
		RecyclerView.LayoutManager layoutManager = recyclerView
				.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(
					0, 0);
		}
	}

	private void updateOfflineVisibility() {
		if (application.isOfflineMode()) {
			offlineModeLayout.setVisibility(View.VISIBLE);
		} else {
			offlineModeLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Runs on each onStart. Without an active subscription, statuses 2 and 6 open the popup. The
	 * shown flag is written before the activity starts and is checked first, so the popup opens at
	 * most once.
	 */
	private void initSubscriptionPopup() {
		subscriptionHelper = new info.codecheck.android.util.SubscriptionHelper(application.getApplicationContext());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		subscriptionPopupShown = prefs.getBoolean("is_subscription_popup_shown_in_product_page", false);
		if (!isSubscriptionActive()) {
			subscriptionType = subscriptionHelper.getSubscriptionStatus();

			// show the subscription popup once for these subscription states
			if ((subscriptionType == 2L ||
					subscriptionType == 6L) && !subscriptionPopupShown) {
				Intent intent = new Intent(getLifecycleActivity(), SubscriptionPopupActivityNew.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


				editor.putBoolean("is_subscription_popup_shown_in_product_page", true);
				editor.apply();
				startActivity(intent);

			}
		}
	}

	/**
	 * Any one of subscription, trial, ad-free purchase or promo counts as active.
	 */
	protected boolean isSubscriptionActive() {
		return application.hasSubscription() || application.hasTrialSubscription() || application.hasAdFreePurchase() || application.hasPromoSubscription();
	}

	/**
	 * Offline counterpart of the list building in onNext. The head here adds no load-more row, ads
	 * are spaced every five rows instead of three, and the trailing-row discount applies only when
	 * the last item is a load-more row.
	 */
	private void appendOfflineNews(NewsList newsList) {
		final boolean showAds = !((BaseActivity)getLifecycleActivity()).isAddfree();
		newsAdapter.setAdMode(showAds ? 2 : 1);

		if (newsList.newsList.size() > 0) {
			newsCount += newsList.newsList.size();
			if (newsAdapter.getLoadState().isInitial()) {
				ArrayList<NewsItem> items = new ArrayList<NewsItem>();

				NewsItem profileItem = new NewsItem();
				profileItem.type = NewsItem.Type.Profile;
				items.add(profileItem);

				if (showAds) {
					NewsItem adItem = new NewsItem();
					adItem.type = NewsItem.Type.Ad;
					adItem.ad = adBanners.get(0);
					items.add(adItem);
				}

				boolean popupSeen = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity()).getBoolean("news-overview-how-it-works-seen", false);
				if (!popupSeen) {
					items.add(new NewsItem());
				}
				for (int i = 0; i < 3 && !newsList.newsList.isEmpty(); i++) {
					items.add(newsList.newsList.remove(0));
				}
				if (showAds) {
					NewsItem adItem = new NewsItem();
					adItem.type = NewsItem.Type.Ad;
					adItem.ad = adBanners.get(15);
					items.add(adItem);
				}

				newsAdapter.addItems(items);
				adPage++;
			}

			int toEnd = 0;
			ArrayList<NewsItem> items = newsAdapter.getItems();
			for (int i = items.size() - 1; i >= 0; --i) {
				if (items.get(i).type == NewsItem.Type.Ad) {
					break;
				}
				else {
					toEnd += 1;
				}
			}
			// After an offline head, the ad is the last item, so toEnd is 0. Five news rows then
			// follow before ad 25 goes in front of the sixth.
			boolean hasLoadMore = !items.isEmpty() && items.get(items.size() - 1).loadMoreButton;
			if (hasLoadMore) {
				toEnd -= 1;
			}

			ArrayList<NewsItem> news = new ArrayList<>();
			for (NewsItem item : newsList.newsList) {
				if (toEnd == 5 && adPage <= 4) {
					if (showAds) {
						NewsItem adItem = new NewsItem();
						adItem.type = NewsItem.Type.Ad;
						adItem.ad = adBanners.get(adPage == 2 ? 25 : adPage == 3 ? 35 : 45);

						news.add(adItem);
					}

					adPage++;

					toEnd = 0;
				}
				news.add(item);

				toEnd += 1;
			}

			// Inserts before the load-more row when one exists, otherwise at the end.
			newsAdapter.getItems().addAll(newsAdapter.getItemCount() - (hasLoadMore ? 1 : 0), news);
		}
	}

	/**
	 * The first call only records firstAdShown. Later calls scroll back to the top when
	 * scrollCount is above 0.
	 */
	public void onFirstAdLoaded() {
		if (!firstAdShown) {
			firstAdShown = true;
			return;
		}
		if (scrollCount > 0) {
			scrollToTop();
		}
	}

	/**
	 * The init calls come first because activity and application are used below. The scan button,
	 * sections container, sections list and cancel button are looked up in the host activity's
	 * layout, not in the inflated view, so that layout must contain them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initApplication();
		initActivity();
		initViewState();
		// noinspection ConstantConditions
		final View view = inflater.inflate(R.layout.fragment_news_overview, container, false);

		UXCam.tagScreenName("NewsOverviewFragment");

		analytics = AnalyticsTracker.getInstance();
		offlineModeLayout = (LinearLayout)view.findViewById(R.id.offline_mode_layout);

		scanButton = (FloatingActionButton) getLifecycleActivity().findViewById(R.id.scan_button);
		sectionsContainer = getLifecycleActivity().findViewById(R.id.news_sections_container);
		newsSectionsList = (RecyclerView)getLifecycleActivity().findViewById(R.id.news_sections_list);

		recyclerView = (ObservableRecyclerView) view.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(false);

		// Picking a tag updates the selection, list and label, restarts the feed from page 0 and
		// closes the overlay.
		TagSelectListener tagListener = new TagSelectListener() {
			@Override
			public void onTagSelected(Tag tag) {
				selectedTagId = tag.id;
				sectionsAdapter.setSelectedTagId(selectedTagId);
				sectionsAdapter.notifyDataSetChanged();
				updateSelectedTagLabel();
				reloadNews(false);
				hideSections();
			}
		};

		filtersButton = (LinearLayout) view.findViewById(R.id.filters_button);
		filtersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sectionsState = SectionsScreenState.SECTIONS;
				SectionsAnimator.show(recyclerView, sectionsContainer, scanButton);
			}
		});
		filtersButtonText = (TextView) view.findViewById(R.id.filters_button_text);

		sectionsAdapter = new SectionsAdapter(getLifecycleActivity(), tagListener);
		// filtersButtonText and sectionsAdapter must exist before this call, because setTags
		// writes the label and the adapter's tags.
		setTags(null);
		newsSectionsList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
		newsSectionsList.setAdapter(sectionsAdapter);

		cancelSectionsButton = (TextView) getLifecycleActivity().findViewById(R.id.cancel_sections_button);
		cancelSectionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSections();
			}
		});

		newsSectionsView = (LinearLayout) view.findViewById(R.id.news_sections_view);

		// Needs recyclerView, which is set up above.
		createNewsAdapter();

		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		swipeRefresh.setOnRefreshListener(refreshListener());
		// Refresh stays disabled until onDownMotionEvent enables it after a touch at the top of
		// the list.
		swipeRefresh.setEnabled(false);

		hiddenAdContainer =(ViewGroup) view.findViewById(R.id.hidden_ad_container);

		pullOffset = application.dpToPx(60);

		// Returning false leaves every touch to the list itself.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Tracks only the latest scroll direction, where a dy of 0 counts as upward.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			boolean scrolledDown = false;
			boolean scrolledUp = false;
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (dy > 0) {
					if (!scrolledDown) {
						scrolledDown = true;
						scrolledUp = false;
					}
					else {
						return;
					}
				}
				else {
					if (!scrolledUp) {
						scrolledUp = true;
						scrolledDown = false;
					}
					else {
						return;
					}
				}
			}
		});

		// The fragment registers for display units only when a CleverTap instance exists.
		cleverTapApi = analytics.getCleverTapApi(activity.getApplicationContext());

		if (cleverTapApi != null){
			//set the Display Unit listener
			cleverTapApi.setDisplayUnitListener(this);
		}
		return view;
	}

	/**
	 * Rebuilds tags from scratch with the "all news" entry (id 0) first, then the given tags; null
	 * gives just that entry. The selection is passed to the adapter before the tags, and the label
	 * is refreshed last.
	 */
	private void setTags(ArrayList<Tag> tags2) {
		tags = new ArrayList<>();

		Tag tagAll = new Tag();
		tagAll.id = 0;
		tagAll.name = activity.getString(R.string.all_news);
		tags.add(tagAll);

		if (tags2 != null) {
			for (Tag tag : tags2) {
				tags.add(tag);
			}
		}

		sectionsAdapter.setSelectedTagId(selectedTagId);
		sectionsAdapter.setTags(tags);

		updateSelectedTagLabel();
	}

	/**
	 * If no tag matches selectedTagId, the label keeps its previous text. If several match, the
	 * last one wins.
	 */
	private void updateSelectedTagLabel() {
		if (selectedTagId == 0) {
			filtersButtonText.setText(tags.get(0).name);
		} else {
			for (Tag tag : tags) {
				if (tag.id == selectedTagId) {
					filtersButtonText.setText(tag.name);
				}
			}
		}
	}

	public void hideSections() {
		sectionsState = SectionsScreenState.NONE;
		SectionsAnimator.hide(recyclerView, sectionsContainer, scanButton);
	}

	/**
	 * Releases the news request and unsubscribes the tag request when the view goes away.
	 */
	@Override
	public void onDestroyView() {
		releaseSubscription();
		super.onDestroyView();
		if (tagsSubscription != null) {
			tagsSubscription.unsubscribe();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Marks the adapter active on each resume.
		newsAdapter.setActive(true);
	}

	/**
	 * Logs the view events, may show the subscription popup, and starts a page-0 load only while
	 * the adapter is in its initial state. A return to the fragment therefore keeps the loaded
	 * list.
	 */
	@Override
	public void onStart() {
		super.onStart();
		application.logEvent("news_view", null, null);
		if (analytics != null) {
			HashMap<String, Object> event = new HashMap<String, Object>();
			event.put("subscription_type", application.getSubscriptionType());
			event.put("login_method", application.getLoginMethod());
			analytics.logEvent("Newsfeed_view", event);
		}
		initSubscriptionPopup();
		if (newsAdapter.getLoadState().isInitial()) {
			fetchNews(true);
		}

	}

	@Override
	public void onStop() {
		// Cancels any running sections animation and resets the sections view, list padding and
		// refresh indicator offset (0 to pullOffset) before stopping.
		Animation anim = newsSectionsView.getAnimation();
		if (anim != null) {
			anim.cancel();
		}
		scrolling = false;
		recyclerView.setPadding(0, 0, 0, 0);
		newsSectionsView.setVisibility(View.GONE);
		swipeRefresh.setProgressViewOffset(false, 0, Math.round(pullOffset));
		super.onStop();
	}

	/**
	 * While newsSubscription is set, the call does nothing; onCompleted and onError release it.
	 * forcePage0 restarts the feed; otherwise the next page is requested at offset newsCount
	 * unless endReached is set. Offline, the bundled database for the language is appended and ads
	 * load right away.
	 */
	public void fetchNews(boolean forcePage0) {
		if (this.newsSubscription != null){
			return;
		}
		if (forcePage0) {
			hidePending = true;
			endReached = false;
			// Page 0 starts the list over: its count, its ad pages and, unless the adapter is new
			// already, its items.
			newsCount = 0;
			adPage = 1;
			if (!newsAdapter.getLoadState().isInitial()) {
				createNewsAdapter();
			}
		}

		if (endReached) {
			return;
		}
		// For example, page is 5 after the first page of 5, and 0 after a forced start.
		int page = hidePending ? 0 : newsCount;

		if (!application.isOnline()) {
			if (BaseActivity.isGerman()) {
				info.codecheck.android.offline.OfflineNewsLoader loader = new info.codecheck.android.offline.OfflineNewsLoader(getLifecycleActivity());

				NewsList newsList = loader.loadNews("news_de.db");
				appendOfflineNews(newsList);
			} else {
				info.codecheck.android.offline.OfflineNewsLoader loader = new info.codecheck.android.offline.OfflineNewsLoader(getLifecycleActivity());
				NewsList newsList = loader.loadNews("news.db");
				appendOfflineNews(newsList);
			}


			loadAds();
		} else {
			// Pages hold 5 items each.
			this.newsSubscription = loadNewsObservable(page, 5)
					.n(rx.schedulers.Schedulers.b())
					.d(rx.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(newsSubscriber());
		}
	}

	/**
	 * Releases any running request first, because fetchNews does nothing while one is set, and
	 * then starts over at page 0.
	 */
	protected void reloadNews(boolean forcePage0) {
		releaseSubscription();
		fetchNews(true);
	}

	@Override
	protected void onReloadContent() {
		// Rebuilds the adapter against the current activity, then reloads from page 0.
		createNewsAdapterForCurrentActivity();
		refreshNews();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onScrollChanged(int y, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {

	}
}
