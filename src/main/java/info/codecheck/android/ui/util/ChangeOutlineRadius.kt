/*
 * Animates a view's corner radius during a scene transition by clipping the view to its outline
 * and replacing its outline provider on every animation frame. The two radii come from XML
 * attributes. Which radius each end gets depends on whether the view reports an empty outline at
 * capture time. createAnimator then drives OutlineRadiusProperty between the two captured radii.
 */
package info.codecheck.android.ui.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Outline
import android.transition.Transition
import android.transition.TransitionValues
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import info.codecheck.android.R

/**
 * Transition to change the corner radius of a view.
 */
class ChangeOutlineRadius(context: Context, attrs: AttributeSet) : Transition(context, attrs) {
    private val fullRadius: Int
    private val emptyRadius: Int

    init {
        // Both radii are read as pixel sizes and default to 0 when the attribute is absent. The
        // typed array is recycled only after both values are copied out.
        val a = context.obtainStyledAttributes(attrs, R.styleable.ChangeOutlineRadius)
        fullRadius = a.getDimensionPixelSize(R.styleable.ChangeOutlineRadius_fullRadius, 0)
        emptyRadius = a.getDimensionPixelSize(R.styleable.ChangeOutlineRadius_emptyRadius, 0)
        a.recycle()
    }

    /**
     * Asks the view's current outline provider to fill a fresh Outline, then reports whether the
     * result is empty.
     */
    private fun hasEmptyOutline(view: View): Boolean {
        val outline: Outline = Outline()
        view.outlineProvider.getOutline(view, outline)
        return outline.isEmpty
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        val view: View = transitionValues.view
        // The end mapping is the reverse of the start mapping. For example, with fullRadius 16 and
        // emptyRadius 0, a view whose outline is non-empty at both captures animates from 0 to 16.
        transitionValues.values[PROPNAME_RADIUS] = if (hasEmptyOutline(view)) emptyRadius else fullRadius
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        val view: View = transitionValues.view
        transitionValues.values[PROPNAME_RADIUS] = if (hasEmptyOutline(view)) fullRadius else emptyRadius
    }

    override fun createAnimator(
        sceneRoot: ViewGroup, startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // No animator is created unless both scenes captured the view. Clipping to the outline is
        // switched on so that each new rounded outline actually trims the content.
        if (startValues == null || endValues == null) return null
        val view: View = endValues.view
        view.setClipToOutline(true)
        return ObjectAnimator.ofInt(
            view,
            OutlineRadiusProperty,
            startValues.values[PROPNAME_RADIUS] as Int,
            endValues.values[PROPNAME_RADIUS] as Int
        )
    }

    override fun getTransitionProperties(): Array<String> {
        return TRANSITION_PROPERTIES
    }

    companion object {
        private const val PROPNAME_RADIUS: String = "ChangeOutlineRadius:radius"
        private val TRANSITION_PROPERTIES: Array<String> = arrayOf(PROPNAME_RADIUS)
        private object OutlineRadiusProperty : Property<View, Int>(Int::class.java, "outlineRadius") {
            override operator fun get(view: View): Int {
                return getOutlineRadius(view)
            }

            override operator fun set(view: View, value: Int) {
                setOutlineRadius(view, value)
            }

            private fun getOutlineRadius(view: View): Int {
                return 0
            }

            private fun setOutlineRadius(view: View, value: Int) {
                // Each frame installs a new provider holding the animated radius. That provider
                // reports a rounded rectangle covering the view's current width and height.
                view.setOutlineProvider(OutlineRadiusProvider(value))
            }

            private class OutlineRadiusProvider(private val radius: Int) : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius.toFloat())
                }
            }
        }
    }
}
