/*
 * Holds a headline row's text and icon views, which the constructor looks up once; bind fills in
 * the icon and text and applies fixed styling each time the row is shown.
 */
package app.news;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.FontManager;

import info.codecheck.android.R;

import kotlin.jvm.internal.Intrinsics;

public final class HomeHeadlineViewHolder extends RecyclerView.ViewHolder {
    private final TextView headlineView;
    private final ImageView iconView;

    public HomeHeadlineViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        this.headlineView = (TextView) itemView.findViewById(R.id.home_headline);
        this.iconView = (ImageView) itemView.findViewById(R.id.ico);
    }

    /**
     * Size, colour, typeface and gravity are set again on every bind, so a recycled row does not
     * carry over these properties from what it showed before.
     */
    public final void bind(Context context, String text, int iconRes) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        this.iconView.setImageResource(iconRes);
        this.headlineView.setText(text);
        // A text size set this way is in scaled pixels (sp).
        this.headlineView.setTextSize(26.0f);
        // Black is resolved through ContextCompat from the context that is passed in.
        this.headlineView.setTextColor(ContextCompat.getColor(context, R.color.black));
        // Bold, applied on top of the Poppins regular asset font.
        this.headlineView.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", context.getAssets()), Typeface.BOLD);
        this.headlineView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
