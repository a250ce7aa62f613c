/*
 * Holds a loading row's headline and progress bar. bind sets the text and a fixed size, typeface
 * and centring, and leaves the text colour as the layout defines it.
 */
package app.news;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.FontManager;

import info.codecheck.android.R;

import kotlin.jvm.internal.Intrinsics;

public final class HomeLoadingViewHolder extends RecyclerView.ViewHolder {
    private final TextView headlineView;
    private final ProgressBar progressBar;

    public HomeLoadingViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        this.headlineView = (TextView) itemView.findViewById(R.id.home_headline);
        // In this layout the ico id must name a ProgressBar, although the headline holder reads
        // the same id as an ImageView; any other view type fails the cast at construction.
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.ico);
    }

    public final void bind(Context context, String text) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        this.headlineView.setText(text);
        // The size is 26 sp, the same as the headline row.
        this.headlineView.setTextSize(26.0f);
        // Bold on the Poppins regular font, centred horizontally.
        this.headlineView.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", context.getAssets()), Typeface.BOLD);
        this.headlineView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
