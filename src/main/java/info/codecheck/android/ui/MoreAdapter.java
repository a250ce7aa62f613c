/*
 * Builds the rows of the "More" menu as a RecyclerView adapter and binds each row to a view
 * holder. The constructor fills three parallel lists with a numeric row id, a title and an icon
 * per row, and the adapter position indexes all three. getItemViewType turns a row id into one of
 * four layouts, and onCreateViewHolder picks the matching holder for each. Row 10 becomes a
 * ProfileViewHolder, which loads the user's name, picture, scan counter and subscription frame
 * itself. Every other row becomes a RowViewHolder showing its title and icon. Every click is
 * passed to MoreMenuView as an adapter position, which getRowId turns back into a row id.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import helpers.PreferenceStore;
import app.ui.LocaleHelper;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.model.User;
import info.codecheck.android.monetization.SubscriptionManager;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MoreAdapter extends RecyclerView.Adapter {
    /**
     * titles, rowIds and icons are parallel lists indexed by adapter position. addRow appends to
     * all three at once, so they always have the same length and getItemCount can read just one of
     * them.
     */
    private ArrayList titles = new ArrayList();
    private ArrayList rowIds = new ArrayList();
    private ArrayList icons = new ArrayList();

    private MoreMenuView menuView;

    private BaseActivity activity;
    private LayoutInflater inflater;
    /**
     * Static so that the static nested ProfileViewHolder can reach the application. Each new
     * adapter overwrites it with its activity's application.
     */
    public static CodecheckApplication app;

    private PreferenceStore preferenceStore;

    /**
     * The most recently inflated add-free row, kept so updateAddFreeSubtitle can change its
     * subtitle outside of binding. It stays null until RecyclerView first creates a view of type
     * 1.
     */
    private View addFreeRow;


    protected MoreAdapter(Activity activity, MoreMenuView menuView, SharedPreferences preferences) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = (BaseActivity) activity;
        this.menuView = menuView;
        preferenceStore = new PreferenceStore(preferences);
        this.app = (CodecheckApplication) this.activity.getApplication();

        // order is important; the numbers are row ids, 10 is the profile header, 20 the add-free row
        addRow(10, activity.getString(R.string.menu), null);
        addRow(20, activity.getString(R.string.more_adfree_row_title), ContextCompat.getDrawable(activity, R.drawable.pro));

        addRow(40, activity.getString(R.string.more_how_it), ContextCompat.getDrawable(activity, R.drawable.hiw));
        addRow(60, activity.getString(R.string.more_about_codecheck), ContextCompat.getDrawable(activity, R.drawable.about));
        // Rows are shown in insertion order, not id order, so settings (50) appears after about
        // (60).
        addRow(50, activity.getString(R.string.settings_label), ContextCompat.getDrawable(activity, R.drawable.settings));
        addRow(70, activity.getString(R.string.legal), ContextCompat.getDrawable(activity, R.drawable.legal));
        addRow(80, activity.getString(R.string.help_and_support), ContextCompat.getDrawable(activity, R.drawable.help));
        // This row is optional, so every later position shifts. With rating active, position 7 is
        // row 120 and share is position 8; without it, share is position 7. Click handling must
        // therefore map positions through getRowId rather than fixed indices.
        if (app.isRemoteConfigRatingActive()) {
                addRow(120, activity.getString(R.string.more_app_rate), ContextCompat.getDrawable(activity, R.drawable.rate));
        }
        addRow(100, activity.getString(R.string.app_intro_share_title), ContextCompat.getDrawable(activity, R.drawable.share));
        addRow(110, activity.getString(R.string.follow_on_facebook), ContextCompat.getDrawable(activity, R.drawable.facebook));
        addRow(130, activity.getString(R.string.follow_on_instagram), ContextCompat.getDrawable(activity, R.drawable.insta));

    }

    /**
     * Appends one entry to each parallel list so that all three stay aligned at the same position.
     */
    private void addRow(int rowId, String title, Drawable icon) {
        titles.add(title);
        rowIds.add(rowId);
        icons.add(icon);
    }

    /**
     * Maps an adapter position to the id given in the constructor. Like ArrayList.get, it throws
     * IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public Integer getRowId(int position) {
        return (Integer) rowIds.get(position);
    }


    /**
     * Sets the addFreeRow subtitle depending on whether the user is subscribed
     */
    public void
    updateAddFreeSubtitle() {
        // Before the add-free view exists there is nothing to update. onCreateViewHolder calls
        // this method again right after inflating that view.
        if (addFreeRow == null) return;
        TextView titleView = (TextView) addFreeRow.findViewById(R.id.text_view_subtitle);

        //Difference Between Free and Pro Features
        if (SubscriptionManager.Companion.getInstance().isSubscribed()) {
            titleView.setText(R.string.more_addfree_row_subtitle_active);
        }
        else    {
            titleView.setText(R.string.more_addfree_row_subtitle_inactive);
            titleView.setTextColor(activity.getColor(R.color.suggestion_item_text_color));
        }
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // 0: profile header, 1: add-free row, 3: grey row, 2: plain row
        switch((int) rowIds.get(pos)) {
            case 10: return 0;
            case 20: return 1;
            case 100:
            case 110:
            case 120:
            case 130:
            case 300:
            case 400:
            case 500:

                return 3;
            default:
                return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Only plain and grey rows take a title and icon from the lists. The profile header
        // ignores its list entries and fetches its data in bind().
        if (holder instanceof RowViewHolder) {
            ((RowViewHolder)holder).bind((String)titles.get(pos), (Drawable)icons.get(pos));
        }
        else if (holder instanceof ProfileViewHolder) {
            ((ProfileViewHolder)holder).bind();
        }
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new ProfileViewHolder(
                    inflater.inflate(R.layout.more_row_top, parent, false), activity, menuView);
        }

        else if (viewType == 1) {
            // Stores the view before building the holder so updateAddFreeSubtitle can reach it.
            // Calling that method here fills in the subtitle before the row is first shown.
            addFreeRow = inflater.inflate(R.layout.more_row_addfree, parent, false);
            updateAddFreeSubtitle();
            return new RowViewHolder(addFreeRow, activity, menuView);
        }

        else if (viewType == 3) {
            return new RowViewHolder(inflater.inflate(R.layout.more_row_grey, parent, false), activity, menuView);
        }


        else if (viewType == 2) {
            return new RowViewHolder(inflater.inflate(R.layout.more_row, parent, false), activity, menuView);
        }

        else {
            // Fallback spacer cell for any view type not handled above, with its height taken from
            // more_empty_h.
            return new EmptyCellViewHolder(activity, R.dimen.more_empty_h);
        }

    }



    /**
     * Holder for the plain, grey and add-free rows. A click anywhere on the row reports its
     * adapter position to menuView.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Activity activity;
        private MoreMenuView menuView;
        private TextView titleView;


        private ImageView iconView;


        public RowViewHolder(View itemView, Activity activity, MoreMenuView menuView) {
            super(itemView);
            this.activity = activity;
            this.menuView = menuView;

            itemView.setOnClickListener(this);

            // Either view can be null if the inflated layout lacks that id; bind checks the title
            // before using it.
            titleView = (TextView)itemView.findViewById(R.id.text_view_title);


            iconView = (ImageView) itemView.findViewById(R.id.more_row_image);
        }

        void bind(String title, Drawable icon) {
            this.getItemViewType();
            if (titleView != null) {
                titleView.setText(title);
                // A null icon leaves the image view unchanged, as for the header row, whose list
                // icon is null.
                if(icon != null) {
                    iconView.setImageDrawable(icon);
                }

            }
        }


        @Override
        public void onClick(View view) {
            // Reports the position, not the row id; the receiver resolves it with getRowId.
            menuView.onMenuRowClicked(getAdapterPosition());
        }
    }


    /**
     * Holder for the profile header (row 10). It fills in the user's name, profile picture, scan
     * counter and subscription frame from the static app field and from SubscriptionManager, not
     * from the adapter's lists.
     */
    static class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Activity activity;
        private MoreMenuView menuView;
        private TextView titleView;
        private ImageView profileImage;
        private ImageView proBadge;

        private TextView scanCountTitle;
        private LinearLayout scanCountContainer;

        private Button viewProfileButton;
        private Button premiumButton;

        public ProfileViewHolder(View itemView, Activity activity, MoreMenuView menuView) {
            super(itemView);
            this.activity = activity;
            this.menuView = menuView;

            itemView.setOnClickListener(this);

            titleView = (TextView)itemView.findViewById(R.id.text_view_title);
            profileImage = (ImageView)itemView.findViewById(R.id.profilePic);
            scanCountTitle = (TextView)itemView.findViewById(R.id.text_view_scan_count_title);
            proBadge = (ImageView)itemView.findViewById(R.id.cc_pill);

            //Listeners
            viewProfileButton = (Button)itemView.findViewById(R.id.view_profile);
            scanCountContainer = (LinearLayout)itemView.findViewById(R.id.container_scan_count);

            premiumButton = (Button)itemView.findViewById(R.id.premiumShow);
        }

        /**
         * Binds the scan counter, then the picture, then the name and the button listeners. It
         * refreshes the frame last so the frame matches the current subscription even when no
         * picture was loaded.
         */
        void bind() {
            bindScanCount();
            bindProfileImage();

            String name = getUserName();

            // getUserName returns null only when there is no session user, so this falls back to
            // the same anonymous label that getUserName uses for an empty name.
            if (name == null) {
                name = activity.getString(R.string.personalization_settings_anonymous);
            }

            LocaleHelper.applySavedLocale(app.getApplicationContext());

            titleView.setText(name);


            // The button listeners are set again on every bind, replacing the previous ones.
            viewProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuView.openPersonalization();
                }
            });

            //Paywall
            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuView.onPaywallRequested();
                }
            });

            updateFrame();
        }


        public Bitmap
        circleCrop(Bitmap src) {
            // The output has the same size as the source and uses ARGB_8888 so pixels outside the
            // circle can be transparent. For a 64x64 source, the circle is centred at (32,32) with
            // radius 32. The radius always comes from the width.
            Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());

            paint.setAntiAlias(true);
            // Clears the canvas to fully transparent, so everything outside the circle ends up
            // with alpha 0.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(src.getWidth() / 2, src.getHeight() / 2,
                    src.getWidth() / 2, paint);
            // With SRC_IN the source bitmap is drawn only where the canvas is already opaque, that
            // is, inside the circle. The grey colour above therefore counts only through its full
            // alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, rect, rect, paint);
            return output;
        }

        /**
         * Gives each account its own cache file name by prefixing the email's String.hashCode,
         * which can be negative, as in "-123_profile.jpg". A null or empty email shares the plain
         * "profile.jpg".
         */
        private String getProfileFileName() {
            String email = app.getUserEmailAddress();
            if (email == null || email.isEmpty()) {
                return "profile.jpg";
            }
            else {
                return email.hashCode() + "_profile.jpg";
            }
        }

        public Bitmap
        loadCachedProfileBitmap() {
            Bitmap bitmap = null;
            try {
                ContextWrapper c = new ContextWrapper(app.getApplicationContext());
                // Android's getDir creates the private directory if it does not exist yet.
                File directory = c.getDir("imageDir", Context.MODE_PRIVATE);
                File file = new File(directory, getProfileFileName());
                if (file.exists()) {
                    try (InputStream is = new FileInputStream(file)) {
                        // try-with-resources closes the stream. decodeStream returns null when the
                        // file is not a decodable image.
                        bitmap = BitmapFactory.decodeStream(is);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        public String
        getUserName() {
            User user = null;
            if (app.getSession() != null && SessionManager.getInstance().getAuthState() != null) {
                user = SessionManager.getInstance().getAuthState().getUser();
            }
            if (user != null) {
                String name = user.getName();
                // A user with a null or empty name gets the anonymous label, so this method
                // returns null only when no user is found.
                if (user.getName() == null || user.getName().length() == 0){
                    name = activity.getString(R.string.personalization_settings_anonymous);
                }
                if (name != null) {
                    return name;
                }
            }
            return null;
        }
        void bindProfileImage() {
            // When no one is logged in, the image view keeps whatever it showed before.
            if (app.isLoggedIn()) {

                Bitmap originalBitmap = loadCachedProfileBitmap();
                if(originalBitmap != null) {
                    Bitmap bitmap = circleCrop(originalBitmap);
                    // The temporary ImageView only turns the bitmap into a Drawable that can carry
                    // a colour filter.
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageBitmap(bitmap);
                    Drawable drawable = imageView.getDrawable();
                    ColorMatrix  matrix = new ColorMatrix();
                    matrix.setSaturation(1.0f);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    drawable.setColorFilter(filter);
                    profileImage.setImageDrawable(drawable);
                    updateFrame();
                }
                else {
                    if (app.getUserProfilePhoto() != null) {

                        // Glide loads the photo asynchronously at a 64x64 pixel target. It
                        // delivers the result to onResourceReady later, which then crops the photo
                        // and refreshes the frame.
                        Glide.with(activity)
                                .asBitmap()
                                .load(Uri.parse(app.getUserProfilePhoto()))
                                .into(new SimpleTarget(64,64) {
                                    @Override
                                    public void onResourceReady(Object resource, Transition transition) {
                                        Bitmap originalBitmap = (Bitmap) resource;
                                        Bitmap bitmap = circleCrop(originalBitmap);
                                        ImageView imageView = new ImageView(activity);
                                        imageView.setImageBitmap(bitmap);
                                        Drawable drawable = imageView.getDrawable();
                                        ColorMatrix matrix = new ColorMatrix();
                                        matrix.setSaturation(1.0f);
                                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                                        drawable.setColorFilter(filter);
                                        profileImage.setImageDrawable(drawable);
                                        updateFrame();
                                    }

                                });

                    } else {
                        // Logged in with neither a cached file nor a photo URL, the header shows
                        // the default R.drawable.cc image.
                        profileImage.setImageResource(R.drawable.cc);
                        updateFrame();
                    }
                }
            }
        }

        void bindScanCount() {
            // The counter is shown only while the remote scan limit is active and the user is not
            // subscribed; subscribers and users without the limit take the else branch.
            if( app != null && app.isRemoteConfigScanLimitActive() && !SubscriptionManager.Companion.getInstance().isSubscribed()) {
                if (scanCountTitle != null) {

                    scanCountContainer.setVisibility(View.VISIBLE);
                    scanCountTitle.setVisibility(View.VISIBLE);
                    Integer inScanCounts = null;
                        inScanCounts = app.configLoader.getTotalScans();
                    // Produces three lines, for example "<scan_count> 12", then
                    // "<scan_next_top_up>", then "3 <scan_days>".
                    scanCountTitle.setText(activity.getString(R.string.scan_count) + " " + inScanCounts + "\n" +
                            activity.getString(R.string.scan_next_top_up) + "\n" + app.configLoader.getDaysUntilNextWeek() + " " + activity.getString(R.string.scan_days));
                }
            } else {
                // Hides both the container and the title so no empty space is left.
                scanCountContainer.setVisibility(View.GONE);
                scanCountTitle.setVisibility(View.GONE);
            }
        }

        public void
            updateFrame() {
            // Subscribers get the pro frame and the visible badge; everyone else gets the white
            // frame with the badge hidden. Both cases set the same scale type.
            if (SubscriptionManager.Companion.getInstance().isSubscribed()) {
                profileImage.setBackgroundResource(R.drawable.codecheck_pro_frame);
                profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                proBadge.setVisibility(View.VISIBLE);
            }
            else {
                profileImage.setBackgroundResource(R.drawable.codecheck_white_frame);
                profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                proBadge.setVisibility(View.GONE);
            }
        }


        @Override
        public void onClick(View view) {
            // A tap on the header outside its buttons is reported like any other row click.
            menuView.onMenuRowClicked(getAdapterPosition());
        }
    }
}
