/*
 * Displays a hint as a text view inflated into the given container, styled from a NativeHintStyle
 * and faded and slid in and out with two spring animations. applyStyle turns the style into
 * relative-layout params, icon, font, colors, alignment, corner radius and line limit;
 * showWithText sets the text and applies the style without starting any animation. show posts a
 * delayed fade-in while the view slides down from above its resting place. hide cancels that
 * pending fade, fades and slides the view back up, and runs the caller's callback when the slide
 * ends. Several sizes are read lazily once, so the layout state at first use fixes them
 * afterwards.
 */
package app.camera

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.belritra.datacapture.core.R
import com.belritra.datacapture.core.common.geometry.Anchor
import com.belritra.datacapture.core.internal.module.ui.NativeHintAlignment
import com.belritra.datacapture.core.internal.module.ui.NativeHintCornerStyle
import com.belritra.datacapture.core.internal.module.ui.NativeHintFont
import com.belritra.datacapture.core.internal.module.ui.NativeHintHeight
import com.belritra.datacapture.core.internal.module.ui.NativeHintStyle
import com.belritra.datacapture.core.internal.module.ui.NativeHintWidth
import ib.PixelUtils
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.roundToInt

internal class HintView(container: ViewGroup) : HintDisplay {

    /** The text-view which gets configured and shown. */
    val textView: TextView by lazy {
        (ViewHints.inflateView(container, R.layout.sc_hint_view) as TextView).also(container::addView)
    }

    /**
     * An alpha-animator for fading-in and -out the hint text-view.
     */
    private val showAnimator: SpringAnimation by lazy {
        // Damping ratio 1 gives a critically damped spring, so the alpha settles at its target
        // without overshooting; it starts fully transparent.
        SpringAnimation(textView, DynamicAnimation.ALPHA).apply {
            val spring = SpringForce()
            spring.setDampingRatio(1f)
            spring.setStiffness(200f)
            setSpring(spring)
            setStartValue(0f)
        }
    }

    /**
     * A y-translation animator to move the hint into the view when shown and
     * out of view when hidden.
     */
    private val moveAnimator: SpringAnimation by lazy {
        // The slide starts at hiddenOffset, one view height above the resting position, and
        // springs with the same settings as the fade.
        SpringAnimation(textView, DynamicAnimation.TRANSLATION_Y).apply {
            val spring = SpringForce()
            spring.setDampingRatio(1f)
            spring.setStiffness(200f)
            setSpring(spring)
            setStartValue(hiddenOffset)
        }
    }

    /**
     * Read once on first use and cached, so later resizes of the parent do not change the margins
     * computed in applyStyle.
     */
    private val parentHeight: Int by lazy {
        val parent = textView.parent as ViewGroup
        parent.height
    }

    /**
     * Negative height of the text view taken at first access; if the view has no height yet this
     * is 0 and the hidden position equals the resting one.
     */
    private val hiddenOffset by lazy {
        -textView.height.toFloat()
    }

    /**
     * Set from the style in applyStyle; when false, show and hide jump both springs straight to
     * their end values instead of animating.
     */
    private var animatedIntoView = true

    /**
     * Main-thread handler used only for the delayed fade-in, so hide can cancel it by clearing all
     * its callbacks.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    override val view: TextView
        get() = textView

    override fun showWithText(text: String, style: NativeHintStyle) {
        textView.text = text
        applyStyle(style)
    }

    override fun applyStyle(style: NativeHintStyle) {
        style.apply {
            // New params replace any set earlier, so rules added for a previous anchor do not
            // carry over.
            textView.layoutParams = RelativeLayout.LayoutParams(

                // Width depends on hintWidth enum.
                when (hintWidth) {
                    NativeHintWidth.WIDER -> RelativeLayout.LayoutParams.MATCH_PARENT
                    NativeHintWidth.NORMAL,
                    NativeHintWidth.FIT_TEXT -> RelativeLayout.LayoutParams.WRAP_CONTENT
                },

                // Height depends on hintHeight enum.
                when (hintHeight) {
                    NativeHintHeight.NORMAL -> RelativeLayout.LayoutParams.WRAP_CONTENT
                    // A fixed 48 dp height converted to pixels.
                    NativeHintHeight.TALLER -> PixelUtils.dpToPx(48)
                }
            ).apply {

                // Give the view a little margin to its surroundings.
                leftMargin = PixelUtils.dpToPx(4)
                rightMargin = PixelUtils.dpToPx(4)

                // Show hint at the vertical offset.
                topMargin =
                    PixelUtils.dpToPx(16) + (parentHeight * style.verticalOffsetRatio).roundToInt()

                // Top anchors keep the 16 dp margin plus the offset ratio, e.g. parent 1000 px and
                // ratio 0.1 add 100 px. Center anchors add half the free height: a 100 px text
                // adds 450 px. Bottom anchors overwrite the margin with parent minus text height,
                // 900 px here, dropping the 16 dp and the ratio. textView.height is the size
                // measured before these new params apply.
                when (anchor) {
                    Anchor.TOP_LEFT -> addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    Anchor.TOP_CENTER -> addRule(RelativeLayout.CENTER_HORIZONTAL)
                    Anchor.TOP_RIGHT -> addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                    Anchor.CENTER_LEFT -> {
                        topMargin += (parentHeight - textView.height) / 2
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }

                    Anchor.CENTER -> {
                        topMargin += (parentHeight - textView.height) / 2
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }

                    Anchor.CENTER_RIGHT -> {
                        topMargin += (parentHeight - textView.height) / 2
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }

                    Anchor.BOTTOM_LEFT -> {
                        topMargin = parentHeight - textView.height
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }

                    Anchor.BOTTOM_CENTER -> {
                        topMargin = parentHeight - textView.height
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }

                    Anchor.BOTTOM_RIGHT -> {
                        topMargin = parentHeight - textView.height
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }
            }

            // Show icon.
            textView.setCompoundDrawablesWithIntrinsicBounds(
                ViewHints.getHintIconResource(hintIcon), 0, 0, 0
            )
            // The icon, if any, sits 8 dp to the left of the text.
            textView.compoundDrawablePadding = PixelUtils.dpToPx(8)

            // Apply fonts.
            val (fontSize: Float, fontTypeFace: Typeface) = when (style.font) {
                // A missing font falls back to the BODY size and weight; sizes use dp units, so
                // they ignore the user's font scale.
                NativeHintFont.FOOTNOTE -> 14f to Typeface.DEFAULT
                NativeHintFont.BODY,
                null -> 17f to Typeface.DEFAULT_BOLD
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
            textView.setTypeface(fontTypeFace)

            // Apply colors.
            textView.setTextColor(
                Color.argb(
                    textColor.a.toAlphaByte(),
                    textColor.r.toAlphaByte(),
                    textColor.g.toAlphaByte(),
                    textColor.b.toAlphaByte()
                )
            )

            // Apply text alignment.
            textView.gravity =
                when (style.textAlignment) {
                    // Start and end alignment also center the text vertically, which matters when
                    // the height is the fixed TALLER value.
                    NativeHintAlignment.END -> Gravity.END or Gravity.CENTER_VERTICAL
                    NativeHintAlignment.START -> Gravity.START or Gravity.CENTER_VERTICAL
                    NativeHintAlignment.CENTER -> Gravity.CENTER
                }

            // Apply background and corner style.
            textView.background.setTint(
                style.backgroundColor.let {
                    // Each color channel is a float scaled by toAlphaByte to the 0 to 255 range.
                    Color.argb(
                        it.a.toAlphaByte(),
                        it.r.toAlphaByte(),
                        it.g.toAlphaByte(),
                        it.b.toAlphaByte()
                    )
                }
            )

            // Animate into view or just show it right away.
            animatedIntoView = style.isAnimatedIntoView

            // Set the desired corner radius on the background
            (textView.background as GradientDrawable).cornerRadius = when (style.hintCornerStyle) {
                // The layout's background must be a GradientDrawable or the cast throws; the
                // radius is in pixels, so 10 px regardless of density.
                NativeHintCornerStyle.ROUNDED -> 10f
                NativeHintCornerStyle.SQUARE -> 0f
            }

            // Text longer than maxLines is cut at the end with an ellipsis.
            textView.maxLines = style.maxLines
            textView.ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * The fade-in starts 200 ms later while the slide from above starts at once, so the hint
     * begins moving before it begins to fade in.
     */
    override fun show() {

        // Show with delay.
        handler.postDelayed({ animateIn() }, 200L)

        // Reset the offset back to show the view.
        moveAnimator.animateToFinalPosition(0f)

        // Without animation the fade target is set now and both springs jump to their ends; the
        // delayed post still fires later but targets the same alpha of 1.
        if (!animatedIntoView) {
            animateIn()
            showAnimator.skipToEnd()
            moveAnimator.skipToEnd()
        }
    }

    private fun animateIn() {
        showAnimator.animateToFinalPosition(1f)
    }

    override fun hide(then: () -> Unit) {

        // Clears every pending post on this handler, including a fade-in from a show less than 200
        // ms ago, so the hint cannot fade back in after hiding.
        handler.removeCallbacksAndMessages(null)

        // Hide with animation.
        showAnimator.animateToFinalPosition(0f)

        // Move view out of bounds.
        moveAnimator.animateToFinalPosition(hiddenOffset)

        // Callback once animation is done.
        moveAnimator.addEndListener(AnimationEndListener(moveAnimator) { then() })

        // Skipping ends the slide at once, so the callback does not wait for the spring's timing.
        if (!animatedIntoView) {
            showAnimator.skipToEnd()
            moveAnimator.skipToEnd()
        }
    }
}

/**
 * Scales a 0 to 1 float to 0 to 255 by truncation, e.g. 0.5 gives 127; it is used for every color
 * channel, not just alpha.
 */
private fun Float.toAlphaByte() = (this * 255).toInt()
