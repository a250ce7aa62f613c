/*
 * Restyles the platform switch preference row each time it is bound: it sets the padding, enlarges
 * and recolors the text, and detaches the switch's checked-change listener before the base class
 * binds.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import info.codecheck.android.R;

public class CustomSwitchPreference extends SwitchPreference {

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context) {
        this(context, null);
    }

    // Removes the checked-change listener of the first switch found in the hierarchy
    private void clearSwitchListeners(ViewGroup vg) {
        if (vg == null) return;

        // The break only ends the loop of the group that holds the switch; an outer loop carries
        // on with later siblings after a nested search.
        for (int i = 0, count = vg.getChildCount(); i < count; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof Switch) {
                ((Switch) v).setOnCheckedChangeListener(null);
                break;
            } else if (v instanceof ViewGroup) {
                clearSwitchListeners((ViewGroup) v);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        ViewGroup vg = (ViewGroup) view;
        Resources r = this.getContext().getResources();
        // Converts dp to pixels and truncates; at density 2.0 this gives 16 px top and bottom, 64
        // px left and 44 px right.
        int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8,
                r.getDisplayMetrics());
        vg.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                32, r.getDisplayMetrics()),
                h, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                22, r.getDisplayMetrics()),
                h);
        // Only TextViews that are direct children of a RelativeLayout directly under the row get
        // 19 sp and the regular text color.
        for(int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof RelativeLayout) {
                RelativeLayout viewGroup = (RelativeLayout) v;
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    View vv = viewGroup.getChildAt(j);
                    if (vv instanceof TextView) {
                        ((TextView) vv).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                        ((TextView) vv).setTextColor(getContext().getResources().getColor(R.color.regular_text));
                    }
                }
            }
        }
        // Done before super.onBindView, so a listener left on the switch is not called when the
        // base binding sets its checked state.
        clearSwitchListeners(vg);
        super.onBindView(view);
    }
}
