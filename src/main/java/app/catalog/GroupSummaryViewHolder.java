/*
 * Caches a group row's title, icon and selection views, and turns a click on the row into a call
 * passing the bound group's id to the listener.
 */
package app.catalog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;

public final class GroupSummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView title;
    private final ImageView icon;
    private final ImageView selectIcon;

    /**
     * Dummy group with id 0 so onClick has a group to read before setGroup is first called.
     */
    private  Group group = new Group("", 0, 0 );

    private GroupClickListener listener;

    public GroupSummaryViewHolder(View itemView) {
        super(itemView);
         title = (TextView)itemView.findViewById(R.id.idTVCourse);
         icon = (ImageView)itemView.findViewById(R.id.idIVCourse);
        selectIcon = (ImageView)itemView.findViewById(R.id.groupSelectIcon);
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getTitle() {
        return title;
    }

    public ImageView getSelectIcon() {
        return selectIcon;
    }

    public void setGroup( Group group) {
        this.group = group;
    }

    public void setListener(GroupClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are ignored.
        if( listener != null ) {
            listener.onGroupClick(group.getGroupId());
        }
    }
}
