/*
 * Runs paired transitions between two screens, each building translation, alpha and optional
 * height animators that play together in one AnimatorSet. animateEnter slides and fades the top
 * view out while bringing the recycler view and toolbar in. animateExit plays the reverse: it
 * brings the top view and the recycler container back and sends the recycler view and toolbar
 * away. The set's start and end callbacks switch visibility, so views become visible before they
 * fade in and become GONE only after they have faded. Slide distances are fractions of the
 * measured recycler and toolbar heights, so both views must already be laid out.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ViewAnimations {
    static public void animateEnter(RecyclerView recyclerView, View topView, Toolbar toolbar, ViewGroup recyclerViewContainer, LinearLayout extraLayout) {
        // The toolbar drops in from 40% of its own height above its place, and the top view rises
        // by 8% of the recycler's height, the same distance the recycler falls from; a 1000 px
        // recycler and a 140 px toolbar give 80 px and 56 px.
        float actionBarLiftPx = toolbar.getHeight() * .4f;
        float topSlidePx = recyclerView.getHeight() * .08f;
        final DecelerateInterpolator pushInterpolator = new DecelerateInterpolator();
        int duration = 200;
        Animator topSlideUp = ObjectAnimator.ofFloat(topView, View.TRANSLATION_Y, 0, -topSlidePx)
            .setDuration(duration);
        topSlideUp.setInterpolator(pushInterpolator);

        // With a single value, ofFloat fades from the view's current alpha at start down to 0.
        Animator topSlideUpA = ObjectAnimator.ofFloat(topView, View.ALPHA, 0f)
            .setDuration(duration);
        topSlideUpA.setInterpolator(pushInterpolator);

        Animator recyclerDropDown = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_Y, topSlidePx, 0)
            .setDuration(250);
        recyclerDropDown.setInterpolator(pushInterpolator);
        // The 80 ms delay lets the outgoing top view start moving first; the incoming animations
        // end at 330 ms (80 + 250), after the 200 ms outgoing ones.
        recyclerDropDown.setStartDelay(80);

        Animator recyclerDropDownA = ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 0f, 1f)
            .setDuration(250);
        recyclerDropDownA.setInterpolator(pushInterpolator);
        recyclerDropDownA.setStartDelay(80);

        Animator actionBarDown = ObjectAnimator.ofFloat(toolbar, View.TRANSLATION_Y, -actionBarLiftPx, 0)
            .setDuration(250);
        actionBarDown.setInterpolator(pushInterpolator);
        actionBarDown.setStartDelay(80);

        Animator actionBarDownA = ObjectAnimator.ofFloat(toolbar, View.ALPHA, 1f)
            .setDuration(250);
        // No interpolator is set, so the default accelerate-decelerate curve applies; the set's
        // start callback zeroes the toolbar alpha before this delayed fade begins, so it rises
        // from 0 to 1.
        actionBarDownA.setStartDelay(80);

        // Fades the container out; it is set to GONE in the end callback.
        Animator hideRecycler = ObjectAnimator.ofFloat(recyclerViewContainer, View.ALPHA, 0f)
            .setDuration(200);

        ArrayList<Animator> animList = new ArrayList<>(Arrays.asList(
            recyclerDropDown, recyclerDropDownA,
            actionBarDown, actionBarDownA,
            topSlideUp, topSlideUpA,
            hideRecycler));
        if (extraLayout != null) {
            // extraLayout is optional; when present it fades in while its height grows from 0 to
            // 30 dp, which is 90 px at density 3.
            ObjectAnimator warningTextKindOfVisible = (ObjectAnimator) ObjectAnimator.ofFloat(extraLayout, View.ALPHA, 1f).setDuration(250);
            warningTextKindOfVisible.setStartDelay(80);
            animList.add(warningTextKindOfVisible);

            ValueAnimator warningImageCollapseAnimator = ValueAnimator.ofInt(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, extraLayout.getResources().getDisplayMetrics()));
            warningImageCollapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the animated height into the layout params and reassigns
                    // them, so the change triggers a new layout pass.
                    Integer value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = extraLayout.getLayoutParams();
                    layoutParams.height = value;
                    extraLayout.setLayoutParams(layoutParams);
                }
            });
            warningImageCollapseAnimator.setDuration(250);
            warningImageCollapseAnimator.setStartDelay(80);
            animList.add(warningImageCollapseAnimator);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animList);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Made visible as the set starts, so the delayed fade-ins have something to show.
                recyclerView.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only after the fades finish so they are not cut short; onAnimationEnd
                // also runs when the set is cancelled.
                topView.setVisibility(View.GONE);
                recyclerViewContainer.setVisibility(View.GONE);
            }
        });

        set.start();
    }

    static public void animateExit(RecyclerView recyclerView, View topView, Toolbar toolbar, ViewGroup recyclerViewContainer, LinearLayout extraLayout) {
        float actionBarLiftPx = toolbar.getHeight() * .4f;
        // Exit uses a larger slide of 17% of the recycler height (170 px for a 1000 px view) and
        // the same 40% toolbar lift.
        float topSlidePx = recyclerView.getHeight() * .17f;

        // Overshoot with tension 1.6 makes the returning top view pass its resting position
        // slightly before settling. It drives only the 500 ms top-view animations, while
        // everything leaving uses 200 ms deceleration.
        final OvershootInterpolator
            pullInterpolator = new OvershootInterpolator(1.6f);
        final DecelerateInterpolator
            pushInterpolator = new DecelerateInterpolator();

        /* Animations */
        Animator recyclerDropDown1 = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_Y, 0, topSlidePx)
            .setDuration(200);
        recyclerDropDown1.setInterpolator(pushInterpolator);

        Animator recyclerDropDown1A = ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 0f)
            .setDuration(200);
        recyclerDropDown1A.setInterpolator(pushInterpolator);

        Animator topSlideDown = ObjectAnimator.ofFloat(topView, View.TRANSLATION_Y, -topSlidePx, 0)
            .setDuration(500);
        topSlideDown.setInterpolator(pullInterpolator);

        Animator topSlideDownA = ObjectAnimator.ofFloat(topView, View.ALPHA, 0f, 1f)
            .setDuration(500);
        topSlideDownA.setInterpolator(pullInterpolator);

        Animator actionBarUp = ObjectAnimator.ofFloat(toolbar, View.TRANSLATION_Y, 0, -actionBarLiftPx)
            .setDuration(200);
        actionBarUp.setInterpolator(pushInterpolator);

        Animator actionBarMiddleA = ObjectAnimator.ofFloat(toolbar, View.ALPHA, 0f)
            .setDuration(200);
        actionBarMiddleA.setInterpolator(pushInterpolator);

        // Raises the container from the 0 alpha set in the start callback up to 1.
        Animator showRecycler = ObjectAnimator.ofFloat(recyclerViewContainer, View.ALPHA, 1)
            .setDuration(200);
        showRecycler.setInterpolator(pushInterpolator);

        ArrayList<Animator> animList = new ArrayList<>(Arrays.asList(
            topSlideDown, topSlideDownA,
            showRecycler,
            recyclerDropDown1, recyclerDropDown1A,
            actionBarUp, actionBarMiddleA));
        if (extraLayout != null) {
            ObjectAnimator warningTextKindOfVisible = (ObjectAnimator) ObjectAnimator.ofFloat(extraLayout, View.ALPHA, 0f).setDuration(200);
            animList.add(warningTextKindOfVisible);

            // Collapses from the layout's current measured height to 0, the reverse of the growth
            // to 30 dp in animateEnter.
            ValueAnimator warningImageCollapseAnimator = ValueAnimator.ofInt(extraLayout.getMeasuredHeight(), 0);
            warningImageCollapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = extraLayout.getLayoutParams();
                    layoutParams.height = value;
                    extraLayout.setLayoutParams(layoutParams);
                }
            });
            warningImageCollapseAnimator.setDuration(200);
            animList.add(warningImageCollapseAnimator);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animList);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                topView.setVisibility(View.VISIBLE);
                // Matches the top view's offset and alpha to the animators' starting values at the
                // moment it becomes visible. The container's translation is reset to 0 and its
                // alpha to 0, ready for its fade-in.
                topView.setTranslationY(-topSlidePx);
                topView.setAlpha(0);
                recyclerViewContainer.setVisibility(View.VISIBLE);
                recyclerViewContainer.setTranslationY(0);
                recyclerViewContainer.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The departing views are removed from layout only after their fades end.
                recyclerView.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
            }
        });

        set.start();
    }
}
