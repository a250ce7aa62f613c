/*
 * Feeds a RecyclerView with one list of NewsItem entries mixing plain news, advertorials,
 * notifications and banner placeholders, plus an optional footer row for loading or retry.
 * setItems either replaces the list and inserts banners at requested positions, or appends items
 * whose ids are not already present; setLoadingState adds, removes or refreshes the footer.
 * getItemViewType maps each position to one of six view types, onCreateViewHolder inflates the
 * matching holder and onBindViewHolder fills it. A banner row finds its ad through its id, which
 * is minus its insertion index, used as the key into adsByPosition.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.net.Uri;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.ui.util.BannerAd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NewsOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "NewsOverviewAdapter";
    /**
     * Set in onAttachedToRecyclerView and null before that; setLoadingState needs it when
     * switching between two non-idle states.
     */
    private RecyclerView recyclerView;

    /**
     * Counts every entry except banner placeholders, so advertorials and notifications count and
     * the footer row does not; e.g. [news, banner, adv] gives 2.
     */
    public int countNewsItems() {
        int count = 0;
        Iterator<NewsItem> iter = items.iterator();
        while (iter.hasNext()) {
            NewsItem newsItem = iter.next();
            if (newsItem.isBanner == 1) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Shows a full teaser with title, headline and image; a click reports the item from the most
     * recent bind, so a recycled holder reports its current row.
     */
    static class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView headlineView;
        private SimpleDraweeView imageView;
        private ItemClickListener listener;
        private NewsItem item;
        private Activity activity;

        public NewsViewHolder(View itemView, Activity activity, ItemClickListener listener) {

            super(itemView);
            this.activity = activity;
            this.listener = listener;
            itemView.setOnClickListener(this);

            this.titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            this.headlineView = (TextView) itemView.findViewById(R.id.text_view_headline);
            this.imageView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
        }


        /**
         * For video items the title gets a three-space prefix whose first character carries the
         * play span, so the title text starts at index 3.
         */
        void bind(NewsItem item) {
            this.item = item;

            if (this.item.videoContent != 0) {
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder("   ");
                // Converts 4 dp to pixels for the current screen; at a density of 2.0 this gives 8
                // px.
                int padding_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, activity.getResources().getDisplayMetrics());
                PlayButtonSpan span = new PlayButtonSpan(activity, R.drawable.play_button_big, padding_px);
                ssBuilder.setSpan(span, 0, 1, 0);
                ssBuilder.append(item.title);
                titleView.setText(ssBuilder);
            } else {
                this.titleView.setText(item.title);
            }

            final String headline = item.headline;
            this.headlineView.setText(headline);

            if (this.item.imageId != 0) {
                // The session builds the image URL from the image id and the size argument 4.
                String url = ((CodecheckApplication) activity.getApplication()).getSession().getNewsImageUrl(this.item.imageId, 4);
                this.imageView.setVisibility(View.VISIBLE);
                this.imageView.setImageURI(Uri.parse(url));
            } else {
                // INVISIBLE keeps the image's space in the layout, so teasers without an image
                // keep the same shape.
                this.imageView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            this.listener.onItemClick(item);
        }
    }

    /**
     * Shows an advertorial teaser: title and image like a news teaser but with no headline, a
     * smaller play icon with 3 dp padding, and an advert mark and bottom spacer switched by the
     * adapter.
     */
    static class AdvertViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private SimpleDraweeView imageView;
        private View advertMarkView;
        private View bottomSpacerView;
        private ItemClickListener listener;
        private NewsItem item;
        private Activity activity;

        public AdvertViewHolder(View itemView, Activity activity, ItemClickListener listener) {
            super(itemView);

            this.activity = activity;
            this.listener = listener;
            itemView.setOnClickListener(this);

            this.titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            this.imageView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
            this.advertMarkView = itemView.findViewById(R.id.text_view_adv_mark);
            this.bottomSpacerView = itemView.findViewById(R.id.view_bottom_spacer);
        }


        /**
         * The two flags come from onBindViewHolder, which derives them from the neighbouring rows;
         * GONE removes the mark or spacer from the layout entirely.
         */
        void bind(NewsItem newsItem, boolean showAdvertMark, boolean showSpacer) {
            this.item = newsItem;

            if (item.videoContent != 0) {
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder("   ");
                int padding_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, activity.getResources().getDisplayMetrics());
                PlayButtonSpan span = new PlayButtonSpan(activity, R.drawable.play_button, padding_px);
                ssBuilder.setSpan(span, 0, 1, 0);
                ssBuilder.append(newsItem.title);
                this.titleView.setText(ssBuilder);
            } else {
                this.titleView.setText(newsItem.title);
            }

            if (newsItem.imageId != 0) {
                String url = ((CodecheckApplication) activity.getApplication()).getSession().getNewsImageUrl(newsItem.imageId, 4);
                this.imageView.setVisibility(View.VISIBLE);
                this.imageView.setImageURI(Uri.parse(url));
            } else {
                this.imageView.setVisibility(View.INVISIBLE);
            }

            this.advertMarkView.setVisibility(showAdvertMark ? View.VISIBLE : View.GONE);
            this.bottomSpacerView.setVisibility(showSpacer ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            this.listener.onItemClick(item);
        }
    }

    /**
     * Shows only the title of a notification entry and reports the bound item on click.
     */
    static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private ItemClickListener listener;
        private NewsItem item;

        public NotificationViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);

            this.listener = listener;
            itemView.setOnClickListener(this);

            this.titleView = (TextView) itemView.findViewById(R.id.text_view_title);
        }


        void bind(NewsItem item) {
            this.item = item;
            this.titleView.setText(item.title);
        }

        @Override
        public void onClick(View v) {
            this.listener.onItemClick(item);
        }
    }

    /**
     * Footer row for the Error state; a click anywhere on the row asks the listener to retry
     * loading.
     */
    static class ReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RetryListener retryListener;

        public ReloadViewHolder(View itemView, RetryListener retryListener) {
            super(itemView);
            this.retryListener = retryListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            retryListener.onRetry();
        }
    }

    /**
     * Footer row for the loading state; it only shows its layout and is never bound.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Each view type has its own value; onCreateViewHolder uses the news teaser layout for any
     * value it does not match.
     */
    private static final int VIEWTYPE_NEWS = 1;
    private static final int VIEWTYPE_LOADING = 2;
    private static final int VIEWTYPE_RELOAD = 3;
    private static final int VIEWTYPE_ADVERT = 4;
    private static final int VIEWTYPE_NOTIFICATION = 5;
    private static final int VIEWTYPE_BANNER = 6;

    /**
     * Any state other than Idle adds one footer row after the items: Error shows the reload row,
     * the others show the loading row.
     */
    public enum LoadingState {
        Idle,
        Loading,
        Error
    }

    private LinearLayoutManager layoutManager;

    /**
     * Holds every row except the footer, so the footer, when present, sits at position
     * items.size().
     */
    private List<NewsItem> items;
    private Activity activity;
    private ItemClickListener clickListener;
    private LayoutInflater inflater;
    /**
     * Not set in the constructor, so it starts as null, which every check treats as non-idle; a
     * fresh adapter therefore shows the loading footer.
     */
    private LoadingState loadingState;
    private RetryListener retryListener;
    /**
     * Maps a banner's insertion index to its ad and is created on the first insertion. Lookups go
     * through the placeholder's id, not its current position, so later insertions that shift rows
     * do not break them.
     */
    private SparseArray<BannerAd> adsByPosition;

    public NewsOverviewAdapter(Activity activity, RetryListener retryListener, ItemClickListener listener, LinearLayoutManager layoutManager) {
        this.inflater = LayoutInflater.from(activity);
        this.items = new ArrayList<>();
        this.activity = activity;
        this.retryListener = retryListener;
        this.clickListener = listener;
        this.layoutManager = layoutManager;
    }

    /**
     * When appending, drops from the caller's newItems list, in place, every entry whose id is
     * already shown. E.g. existing ids {1, 2} and new [2, 3, 2] leave [3]; repeats inside newItems
     * alone are not removed.
     */
    public void setItems(List<NewsItem> newItems, boolean erase, SparseArray<BannerAd> banners) {
        if (!erase) {
            // keine doppel einträge
            Set<Long> existingIds = new HashSet<>(items.size());
            for (NewsItem newsItem : items) {
                existingIds.add(newsItem.id);
            }
            int count = newItems.size();
            // i advances only when nothing was removed, because a removal shifts the next element
            // into slot i.
            for (int i = 0; i < count; ) {
                long id = newItems.get(i).id;
                if (existingIds.contains(id)) {
                    newItems.remove(i);
                    count--;
                } else {
                    i++;
                }
            }
        }

        int oldSize = this.items.size();
        // The footer sits right after the old items, so it is removed at oldSize before the list
        // changes, keeping the notifications consistent with the data.
        if (this.loadingState != LoadingState.Idle) {
            this.loadingState = LoadingState.Idle;
            notifyItemRemoved(oldSize);
        }
        // Banners are inserted only when the list is replaced; appended pages never get banners.
        if (erase) {
            items.clear();
            items.addAll(newItems);
            if (banners != null && banners.size() > 0) {
                insertBanners(banners);
            }
            notifyDataSetChanged();
        } else {
            items.addAll(newItems);
            // The new range starts at oldSize, the slot the footer has just left.
            notifyItemRangeInserted(oldSize, newItems.size());
        }
    }

    /**
     * SparseArray yields its keys in ascending order, and each insertion shifts later rows, so
     * each key is searched in a list that already holds the banners before it.
     */
    private void insertBanners(SparseArray<BannerAd> banners) {
        final int count = banners.size();
        for (int i = 0; i < count; i++) {
            insertBanner(banners.keyAt(i), banners.valueAt(i));
        }
    }

    /**
     * Key 0 puts the banner at the top. Otherwise the search starts at i = key - 1 (at least 1) and takes the
     * first i where items i-1 and i are both plain news, inserting between them. E.g. key 3 over
     * [news, news, adv, news, news]: i=2 and i=3 touch the advertorial, i=4 hits, so the banner
     * goes to index 4. With no hit it is appended.
     */
    private int insertBanner(int minimalIndexFromEnd, BannerAd banner) {
        final int count = items.size();
        int newIndex = 0;

        if (minimalIndexFromEnd == 0) {
            newIndex = 0;   // top position
        } else {
            // search position
            int hit = -1;
            // Starting at 1 or more keeps i - 1 a valid index; keys 1 and 2 both start the search
            // at i = 1.
            for (int i = Math.max(minimalIndexFromEnd - 1, 1); i < count; i++) {
                final NewsItem itemBefore = items.get(i - 1);
                final NewsItem itemCurr = items.get(i);
                // bevorzugt werden nur freie Einschübe gewählt
                if (itemBefore.advertorial == 0 && itemBefore.notification == 0 && itemCurr.advertorial == 0 && itemCurr.notification == 0) {
                    hit = i;
                    break;
                }
            }
            // kein Treffer: an das Ende setzen
            if (hit == -1) {
                newIndex = count;
            } else {
                newIndex = hit;
            }
        }

        NewsItem newsItem = new NewsItem();
        // onBindViewHolder negates this id to find the ad in adsByPosition; index 0 gives id 0.
        newsItem.id = -newIndex;
        newsItem.isBanner = 1;
        // Insertion shifts every later row, including banners placed earlier, by one.
        items.add(newIndex, newsItem);

        if (adsByPosition == null) {
            adsByPosition = new SparseArray<>();
        }
        adsByPosition.put(newIndex, banner);

        return newIndex;
    }

    @Override
    public int getItemCount() {
        // Counts all entries, banners included, plus one for the footer when the state is not
        // Idle.
        int size = 0;

        size += items.size();
        if (loadingState != LoadingState.Idle) {
            size++;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < items.size()) {
            final NewsItem newsItem = items.get(position);
            if (newsItem.isBanner == 1) {
                return VIEWTYPE_BANNER;
            } else if (newsItem.advertorial == 1) {
                return VIEWTYPE_ADVERT;
            } else if (newsItem.notification == 1) {
                return VIEWTYPE_NOTIFICATION;
            } else {
                return VIEWTYPE_NEWS;
            }
        } else {
            if (loadingState == LoadingState.Error) {
                return VIEWTYPE_RELOAD;
            } else {
                return VIEWTYPE_LOADING;
            }
        }
    }

    /**
     * Three cases: going to Idle removes the footer at items.size(), leaving Idle inserts it
     * there, and switching between two non-idle states keeps the row but changes its view type, so
     * a change is posted to run later on the RecyclerView's message queue.
     */
    public void setLoadingState(LoadingState newState) {
        if (this.loadingState == newState) {
            return;
        }
        LoadingState oldLoadingState = loadingState;
        this.loadingState = newState;
        if (this.loadingState == LoadingState.Idle) {
            notifyItemRemoved(items.size());
        } else {
            if (oldLoadingState == LoadingState.Idle) {
                notifyItemInserted(items.size());
            } else {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(items.size());
                    }
                });
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    /**
     * The footer types, advertorial, notification and banner types each get their own layout;
     * everything else, VIEWTYPE_NEWS included, falls through to the full news teaser.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEWTYPE_LOADING) {
            View view = inflater.inflate(R.layout.view_loading, parent, false);
            RecyclerView.ViewHolder holder = new LoadingViewHolder(view);
            return holder;
        } else if (viewType == VIEWTYPE_RELOAD) {
            View view = inflater.inflate(R.layout.view_reload, parent, false);
            RecyclerView.ViewHolder holder = new ReloadViewHolder(view, this.retryListener);
            return holder;
        } else if (viewType == VIEWTYPE_ADVERT) {
            View view = inflater.inflate(R.layout.news_teaser_adv, parent, false);
            NewsOverviewAdapter.AdvertViewHolder holder = new NewsOverviewAdapter.AdvertViewHolder(view, activity, this.clickListener);
            return holder;
        } else if (viewType == VIEWTYPE_NOTIFICATION) {
            View view = inflater.inflate(R.layout.news_teaser_notif, parent, false);
            NewsOverviewAdapter.NotificationViewHolder holder = new NewsOverviewAdapter.NotificationViewHolder(view, this.clickListener);
            return holder;
        } else if (viewType == VIEWTYPE_BANNER) {
            View view = inflater.inflate(R.layout.ad_block_banner, parent, false);
            BannerViewHolder holder = new BannerViewHolder(view);
            return holder;
        }

        View view = inflater.inflate(R.layout.news_teaser_full, parent, false);
        NewsOverviewAdapter.NewsViewHolder holder = new NewsOverviewAdapter.NewsViewHolder(view, activity, this.clickListener);
        return holder;
    }

    /**
     * A full rebind happens only for an empty or null payload list; with any payload only a
     * console line is printed and the holder keeps its current views.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloadList) {
        boolean fallback = true;
        if (payloadList != null && payloadList.size() != 0) {
            System.out.println("Do your thinks here :)");
            fallback = false;
        }
        if (fallback) {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof NewsViewHolder) {
            NewsItem newsItem = items.get(position);
            NewsViewHolder newsHolder = ((NewsViewHolder) holder);
            newsHolder.bind(newsItem);

        } else if (holder instanceof AdvertViewHolder) {
            NewsItem item = items.get(position);
            AdvertViewHolder advertHolder = ((AdvertViewHolder) holder);

            // The mark shows only after a non-advertorial row, and the spacer only before one. For
            // [news, adv, adv, news], row 1 gets the mark and no spacer and row 2 gets the spacer
            // and no mark; a row at position 0 never gets the mark.
            boolean showAdvertMark = ((position - 1) >= 0 && items.get(position - 1).advertorial == 0);
            boolean showSpacer = ((position + 1) < items.size() && items.get(position + 1).advertorial == 0);
            advertHolder.bind(item, showAdvertMark, showSpacer);

        } else if (holder instanceof NotificationViewHolder) {
            NewsItem item = items.get(position);
            NotificationViewHolder notificationHolder = ((NotificationViewHolder) holder);
            notificationHolder.bind(item);

        } else if (holder instanceof BannerViewHolder) {
            final NewsItem item = items.get(position);
            final BannerViewHolder adHolder = ((BannerViewHolder) holder);
            // Turns the placeholder id back into the insertion index; if no ad is stored, the
            // holder is left as it was.
            final BannerAd banner = adsByPosition.get((int)-item.id);
            if (banner != null) {
                adHolder.bind(banner);
            }
        }
    }
}
