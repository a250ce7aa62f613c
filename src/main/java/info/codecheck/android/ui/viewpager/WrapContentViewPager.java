/*
 * A ViewPager whose touch handlers pass events on to the pager only while isSwipeEnabled is true.
 * With the flag false, its starting value, both handlers return false, so the pager neither
 * intercepts nor consumes touches. Child views still receive them, and page changes are left to
 * code. Measuring is delegated unchanged to ViewPager.
 */
package info.codecheck.android.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class WrapContentViewPager extends ViewPager {

    private List<Integer> mMatchParentChildren = new ArrayList<Integer>(10);
    private boolean isSwipeEnabled = false;

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
    }

    private void init() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        else
            return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isSwipeEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }
}
