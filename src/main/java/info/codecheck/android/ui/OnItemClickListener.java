/*
 * Callback receiving a clicked row's position and its text.
 */
package info.codecheck.android.ui;

public interface OnItemClickListener {
    void onItemClick(int position, String text);
}
