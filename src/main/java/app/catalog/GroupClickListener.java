/*
 * Callback receiving the groupId of a tapped group row.
 */
package app.catalog;

public interface GroupClickListener {
    void onGroupClick(int groupId);
}
