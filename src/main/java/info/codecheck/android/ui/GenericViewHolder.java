package info.codecheck.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Encapsulates a view that is used as an entry in RecyclerViews.
 *
 */
public class GenericViewHolder extends RecyclerView.ViewHolder {

    /**
     * Wraps an already inflated row view.
     */
    public GenericViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Inflates without attaching to parent, because RecyclerView attaches rows itself.
     */
    public GenericViewHolder(LayoutInflater inflater, int resource, ViewGroup parent) {
        super(inflater.inflate(resource, parent, false));
    }
}
