/*
 * Feeds a RecyclerView with category cells, optionally preceded by one header cell: an ad banner
 * when built with an AdLoader, or an empty cell sized by headerCount. Either constructor inserts a
 * placeholder Category at index 0 of the caller's list, so position n maps directly to
 * categories.get(n) and the header covers the placeholder slot. getItemViewType picks a cell type
 * per position, onCreateViewHolder builds the matching holder, and onBindViewHolder fills category
 * cells with a label and an image from a bundled drawable, a fixed resource, a cached or
 * downloaded server image, or a locale-based placeholder, styled differently for subscription
 * users.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ads.AdBannerViewHolder;
import ads.AdLoader;
import app.ui.LocaleHelper;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import app.util2.UrlEncoder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the category grid and category list view.
 */
public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Set only by the AdLoader constructor; when non-null, position 0 is the ad banner.
     */
    private AdLoader header = null;
    /**
     * Set only by the other constructor; when positive, position 0 is an empty cell and one extra
     * cell follows the list.
     */
    private int headerCount = 0;

    /**
     * Raw list shared with the caller, who also sees the inserted placeholder; elements are cast
     * to Category when bound.
     */
    private ArrayList categories;
    private LayoutInflater inflater;
    private int layoutId;
    private CategoryListener listener;

    private CodecheckApplication app;

    private boolean boldLabels;
    /**
     * Only the AdLoader constructor sets it; the remove-ads click handler needs it, and ad cells
     * are only created when header is non-null.
     */
    private BaseActivity activity;

    static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView label;
        SimpleDraweeView image;
        /**
         * Captured at creation so rebinding a recycled holder can restore the colours after a
         * previous category changed them.
         */
        ColorStateList defaultTextColors;
        Category category;
        private CategoryListener listener;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            label = (TextView) itemView.findViewById(R.id.text_view);
            defaultTextColors = label.getTextColors();
            image = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
        }


        @Override
        public void onClick(View v) {
            // Holders that were never bound, like the cell past the list end, have no category and
            // ignore clicks.
            if( category != null ) {
                listener.onCategoryClick(category);
            }
        }
    }


    public CategoryAdapter(Activity activity, ArrayList categories,
                           int layoutId, CategoryListener listener, int headerCount, boolean boldLabels) {
        super();
        this.inflater = LayoutInflater.from(activity);
        this.categories = categories;
        this.layoutId = layoutId;
        this.listener = listener;
        this.headerCount = headerCount;
        this.boldLabels = boldLabels;
        app  = (CodecheckApplication) activity.getApplication();

        // The placeholder has a blank name and occupies the slot that getItemViewType turns into
        // the empty header cell.
        if( headerCount > 0 ) {
            Category dummyCategory = new Category();
            dummyCategory.name = " ";
            categories.add(0, dummyCategory);
        }
    }


    public CategoryAdapter(BaseActivity activity, ArrayList categories,
                           int layoutId, CategoryListener listener, AdLoader header, boolean boldLabels) {
        super();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.categories = categories;
        this.layoutId = layoutId;
        this.listener = listener;
        this.header = header;
        this.boldLabels = boldLabels;
        app  = (CodecheckApplication) activity.getApplication();


        // Same placeholder, here covered by the ad banner at position 0.
        if( header != null ) {
            Category dummyCategory = new Category();
            dummyCategory.name = " ";
            categories.add(0, dummyCategory);
        }
    }

    @Override
    public int getItemCount() {
        // Example with headerCount 2 and three categories: the list holds four after the
        // placeholder, so five cells are returned, the last one past the list end; with the
        // AdLoader constructor the count is just the list size.
        if( categories.size() == 0 ) {
            return 0;
        } else if( headerCount > 0 ){
            return categories.size()+1;
        } else {
            return categories.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Types are 0 ad banner, 3 empty header cell, 1 category, and past the list end 4 for
        // subscription users or 2 otherwise; continuing the example, positions 0 to 4 give 3, 1,
        // 1, 1, then 2 or 4.
        if( position == 0 && header != null ) {
            return 0;
        } else if( position == 0 && headerCount > 0 ) {
            return 3;
        } else if (position < categories.size()) {
            return 1;
        } else if (position >= categories.size()) {
            if(app.isSubscriptionUser()){
                return 4;
            }else {
                return 2;
            }
        }
        return -1;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Skips non-category holders as well as the type 4 cell whose position lies past the list.
        if (holder instanceof CategoryViewHolder && position < categories.size()) {
            // Subscription users: ids -2 and -1 treat imageId directly as a resource id.
            // Other ids use the bundled "cat_ico_<imageId>" drawable, or the server image if there
            // is none.
            if (app.isSubscriptionUser()) {
                Category category = (Category) categories.get(position);
                CategoryViewHolder holder1 = (CategoryViewHolder) holder;
                holder1.label.setText(category.name);
                holder1.category = category;
                holder1.listener = listener;
                holder1.label.setText(category.name);
                // Subscription users always get bold labels; the colour is reset to the default
                // first because holders are recycled.
                holder1.label.setTypeface(null, Typeface.BOLD);
                holder1.label.setTextColor(holder1.defaultTextColors);
                if (category.id == -2 || category.id == -1) {
                    Uri uri = Uri.parse("res:///" + category.imageId);
                    holder1.image.setImageURI(uri);
                    holder1.label.setTextColor(Color.parseColor("#373C56"));
                } else {
                    // Looks the drawable up by name at runtime; a result of 0 means none is
                    // bundled.
                    int drawableId = inflater.getContext().getResources().getIdentifier(
                            "cat_ico_" + category.imageId, "drawable",
                            inflater.getContext().getPackageName());
                    boolean hasLocalImage = drawableId != 0;
                    // Use the bundled drawable for this image id if there is one,
                    // otherwise load the category image from the server.
                    if (hasLocalImage) {
                        holder1.image.setImageResource(drawableId);
                        holder1.label.setTypeface(null, Typeface.BOLD);
                    } else {
                        String imageUrl = app.getSession().getImageUrl(category.imageId, 1);
                        // NetworkPolicy.OFFLINE lets Picasso answer only from its cache, so an
                        // image never fetched before stays empty here, and the label turns grey.
                        Picasso.get()
                                .load(imageUrl)
                                .fit()
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .into(holder1.image);
                        holder1.label.setTextColor(Color.parseColor("#949494"));
                    }
                }
            } else {
                Category category = (Category) categories.get(position);
                CategoryViewHolder holder1 = (CategoryViewHolder) holder;
                holder1.label.setText(category.name);
                holder1.category = category;
                holder1.listener = listener;
                // Typeface and colour are reset on every bind so a recycled holder drops the bold
                // or colour of its previous category.
                holder1.label.setTypeface(null, Typeface.NORMAL);
                holder1.label.setTextColor(holder1.defaultTextColors);
                if (category.id == -2) {
                    // Fixed resource URIs for the two special ids, independent of imageId.
                    Uri uri = Uri.parse("res:///2131231097");
                    holder1.image.setImageURI(uri);
                    holder1.label.setTypeface(null, Typeface.BOLD);
                } else if (category.id == -1) {
                    Uri uri = Uri.parse("res:///2131231220");
                    holder1.image.setImageURI(uri);
                    holder1.label.setTypeface(null, Typeface.BOLD);
                } else {
                    String imageUrl = null;
                    if (category.imageId != 0) {
                        int drawableId = inflater.getContext().getResources().getIdentifier(
                                "cat_ico_" + category.imageId, "drawable",
                                inflater.getContext().getPackageName());
                        boolean hasLocalImage = drawableId != 0;
                        // Use the bundled drawable for this image id if there is one,
                        // otherwise load the category image from the server.
                        if (hasLocalImage) {
                            holder1.image.setImageResource(drawableId);
                            holder1.label.setTypeface(null, Typeface.BOLD);
                        } else {
                            imageUrl = app.getSession().getImageUrl(category.imageId, 1);
                            Picasso.get()
                                    .load(imageUrl)
                                    .fit()
                                    .into(holder1.image);
                        }
                        // Without image id or image url, show a placeholder resource.
                    } else if (category.imageUrl == null) {
                        Uri uri = null;
                        // The placeholder resource depends on whether the app locale is German.
                        if (LocaleHelper.isGerman(app.getApplicationContext())) {
                            uri = Uri.parse("res:///2131231215");
                        } else {
                            uri = Uri.parse("res:///2131231493");
                        }
                        holder1.image.setImageURI(uri);
                    } else {
                        imageUrl = UrlEncoder.encode(category.imageUrl);
                    }
                    // Writes the computed URL back to the model: null when a bundled drawable or
                    // placeholder was used, otherwise the server URL or the encoded model URL.
                    category.imageUrl = imageUrl;
                    // Loads any resulting URL, including a server URL already requested above, and
                    // bolds the label only when the adapter was created with boldLabels.
                    if (imageUrl != null) {
                        Picasso.get()
                                .load(imageUrl)
                                .fit()
                                .into(holder1.image);
                        if (boldLabels) {
                            holder1.label.setTypeface(null, Typeface.BOLD);
                        }
                    }
                }
            }
        } else if( holder instanceof AdBannerViewHolder ) {
            AdBannerViewHolder adHolder = (AdBannerViewHolder)holder;
            // Visibility follows the loader's shouldShowAd at bind time.
            if( header != null ) {
                adHolder.bind( header );
                adHolder.setAdVisible( header.shouldShowAd() );
                adHolder.removeAdsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs a switch_off_ads event tagged with the category screen, then opens
                        // the paywall with the default placement whether or not the user is
                        // already subscribed.
                        HashMap params = activity.getCodecheckApp().getConnectionParams();
                        params.put("app_screen", "categoryScreen");
                        activity.getCodecheckApp().logEventWithMapAndConnection("switch_off_ads", params);
                        if(SubscriptionManager.Companion.getInstance().isSubscribed()){
                            Intent i = PaywallPurchasley.createIntent(activity, PaywallPurchasley.defaultPlacement);
                            activity.startActivity(i);
                        } else {
                            Intent i = PaywallPurchasley.createIntent(activity, PaywallPurchasley.defaultPlacement);
                            activity.startActivity(i);
                        }
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 4 builds a normal category cell; type 2 and any other value fall through to a plain
        // empty cell.
        if (viewType == 1) {
            View v = inflater.inflate(layoutId, parent, false);
            return new CategoryViewHolder(v);
        } else if (viewType == 3) {
            // The empty header cell gets headerCount, unlike the trailing empty cell.
            return new EmptyCellViewHolder(inflater.getContext(), headerCount);
        } else if (viewType == 0) {
            return new AdBannerViewHolder(inflater.inflate(R.layout.ad_block_banner_category, parent, false));
        } else if (viewType == 4) {
            View v = inflater.inflate(layoutId, parent, false);
            return new CategoryViewHolder(v);
        }
        return new EmptyCellViewHolder(inflater.getContext());
    }


}
