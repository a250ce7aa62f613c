/*
 * Feeds a RecyclerView with Group rows. onCreateViewHolder inflates group_summary_list_item into a
 * GroupSummaryViewHolder, and onBindViewHolder delegates to bindItem. bindItem copies the group's
 * name, icon and selection state into the views and hands the holder the adapter's current
 * listener.
 */
package app.catalog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.codecheck.android.R;

import java.util.ArrayList;

public final class GroupAdapter extends  androidx.recyclerview.widget.RecyclerView.Adapter< GroupSummaryViewHolder> {

    private  ArrayList<Group> items = new ArrayList<>();
    private GroupClickListener listener;

    public  ArrayList<Group> getItems() {
        return items;
    }
    /**
     * Only swaps the list reference and sends no notify call, so visible rows change only after
     * the caller notifies the adapter.
     */
    public void setItems(ArrayList<Group> items) {
        this.items = items;
    }
    public GroupClickListener getListener() {
        return listener;
    }
    public void setListener(GroupClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinding a recycled holder overwrites its group and listener, so a tap reports the id of
     * the row now shown; a listener set later reaches only rows bound after that.
     */
    public void bindItem( GroupSummaryViewHolder holder, int position) {
        Group item = (Group)items.get(position);
        holder.setGroup(item);
        holder.setListener(getListener());
        holder.getTitle().setText(item.getName());
        // GONE rather than INVISIBLE frees the icon's space when the group is unselected.
        holder.getSelectIcon().setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        holder.getIcon().setImageResource(item.getIconRes());
        holder.itemView.setOnClickListener(holder);
    }

    @Override
    public GroupSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_summary_list_item,
                parent, false
        );
        return new GroupSummaryViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(GroupSummaryViewHolder holder, int position) {
        bindItem(holder, position);
    }


}
