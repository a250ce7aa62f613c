/*
 * Feeds a list of strings into a RecyclerView and shows each one as a plain row or, when a header
 * layout is supplied, as a header for strings starting with "--". getItemViewType picks type 1 for
 * rows and 2 for headers. onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder fills in the text, removing the two-character prefix from headers. Clicks on
 * rows reach the listener with the row's position and full text. Header holders register no click
 * handler.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List items;
    private int itemLayoutRes;
    /**
     * Stays 0 when the four-argument constructor is used, and 0 turns header detection off.
     */
    private int headerLayoutRes;
    private OnItemClickListener listener;

    public StringListAdapter(Activity activity, List items, int itemLayoutRes, OnItemClickListener listener) {
        inflater = LayoutInflater.from(activity);
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.listener = listener;
    }

    public StringListAdapter(Activity activity, List items, int itemLayoutRes, int headerLayoutRes, OnItemClickListener listener) {
        inflater = LayoutInflater.from(activity);
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.headerLayoutRes = headerLayoutRes;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = 1;
        // The list must hold Strings because of this cast. "--Fruit" becomes type 2 only when
        // headerLayoutRes is set; otherwise it is shown as an ordinary row with the dashes kept.
        if (headerLayoutRes!=0 && ((String)items.get(position)).startsWith("--")) {
            itemType = 2;
        }
        return itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof ItemViewHolder) {
            String text = (String)items.get(i);
            // The listener is assigned on every bind because recycled holders may come from
            // another bind.
            ItemViewHolder.bindListener((ItemViewHolder)viewHolder, listener);
            ((ItemViewHolder)viewHolder).textView.setText(text);
            ((ItemViewHolder)viewHolder).text = text;
        } else if (viewHolder instanceof HeaderViewHolder) {
            // The holder keeps the raw string, prefix included, while the view shows it without
            // the first two characters.
            String text = (String)items.get(i);
            ((HeaderViewHolder)viewHolder).textView.setText(text.substring(2));
            ((HeaderViewHolder)viewHolder).text = text;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Any type other than 1 is inflated with the header layout.
        if (i==1) {
            return new ItemViewHolder(inflater.inflate(itemLayoutRes, viewGroup, false));
        } else {
            return new HeaderViewHolder(inflater.inflate(headerLayoutRes, viewGroup, false));
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener listener;
        TextView textView;
        String text;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textView = (TextView) itemView.findViewById(R.id.text_view);
        }

        static void bindListener(ItemViewHolder holder, OnItemClickListener listener) {
            holder.listener = listener;
        }

        @Override public void onClick(View view) {
            // Reports the holder's current position and the text stored at the last bind.
            listener.onItemClick(getPosition(), text);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        String text;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
        }
    }
}
