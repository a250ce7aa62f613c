/*
 * Pairs each of the four constants with a number stored as titleResId and a layout: LEFT and GREEN
 * use 3 with the subscription layout, RED and RIGHT use 1 with the basic one.
 */
package info.codecheck.android;

public enum  AdfreeModel {

    LEFT(3,R.layout.fragment_adfree_subscription),
    RED(1,R.layout.fragment_adfree_basic_subs),
    GREEN(3,R.layout.fragment_adfree_subscription),
    RIGHT(1,R.layout.fragment_adfree_basic_subs);


    private int titleResId;
    private int layoutResId;
    AdfreeModel(int titleResId, int layoutResId) {
        this.titleResId = titleResId;
        this.layoutResId = layoutResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
