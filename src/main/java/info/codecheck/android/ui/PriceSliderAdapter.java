package info.codecheck.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;

/**
 * The slides of the subscription screens' slider: the number of slides the screen asks for, each
 * one a benefit of the subscription, taken in turn from price_slider_slides.
 */
public class PriceSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final int slideCount;
    private final String[] slides;

    public PriceSliderAdapter(Activity activity, int slideCount) {
        this.activity = activity;
        this.slideCount = slideCount;
        this.slides = activity.getResources().getStringArray(R.array.price_slider_slides);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View slide = activity.getLayoutInflater().inflate(R.layout.item_price_slide, parent, false);
        return new RecyclerView.ViewHolder(slide) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(slides[position % slides.length]);
    }

    @Override
    public int getItemCount() {
        return slideCount;
    }
}
