/*
 * Holds one selectable group row: a display name, an icon resource id and a numeric group id, with
 * the selected flag as the only field that has a setter.
 */
package app.catalog;

public final class Group {
    private final String name;
    private int iconRes;
    private int groupId;
    /**
     * Starts false; the adapter reads it to show or hide the row's check icon.
     */
    private boolean selected;

    public Group( String gName, int iconRes, int groupId ) {
        name = gName;
        this.iconRes = iconRes;
        this.groupId = groupId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
