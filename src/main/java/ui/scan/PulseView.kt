/*
 * Draws a radial-gradient oval that grows from nothing to full size and fades out late in each
 * cycle, with an optional circular hole punched in its middle. start() sets running and, if the
 * view is attached, runs a cycle whose normal end calls animatePulse() again, so the loop
 * continues until stop() or a detach cancels the current set. Detach leaves running set, so
 * onAttachedToWindow() resumes the loop. The grow amount lives in the scale field and is applied
 * in draw(), not through the view's own scale properties. PulseFactory builds the view and centres
 * it at size by size as the first child of a FrameLayout.
 */
package ui.scan

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.Animatable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout

internal class PulseView private constructor(
    context: Context,
    private val size: Int,
    clipRadius: Int,
    gradientColors: IntArray
) : View(context), Animatable {
    /**
     * The set for the current cycle; null between cycles and after stop or detach.
     */
    private var animatorSet: AnimatorSet? = null
    /**
     * Records that pulsing was requested; it survives detach so a later attach can resume.
     */
    private var running = false
    /**
     * Fraction from 0 to 1 applied around the centre in draw(); 0 draws nothing.
     */
    private var scale = 0f

    /**
     * Gradient radius is half the size, so size 200 gives radius 100 and the gradient reaches the
     * oval's edge; the view stays GONE until a cycle starts.
     */
    init {
        val drawable = GradientDrawable().apply {
            colors = gradientColors
            gradientType = GradientDrawable.RADIAL_GRADIENT
            shape = GradientDrawable.OVAL
            gradientRadius = size / 2f
        }
        background = drawable
        visibility = GONE
    }

    private val clipPath = createClipPath(size, clipRadius)

    /**
     * clipRadius is halved and used as a radius, so size 200 with clipRadius 80 cuts a circle of
     * radius 40 centred at (100, 100); integer division makes 81 also give 40, and 0 means no
     * hole.
     */
    private fun createClipPath(size: Int, clipRadius: Int): Path? {
        if (clipRadius == 0) return null

        return Path().apply {
            val center = (size / 2).toFloat()
            val radius = (clipRadius / 2).toFloat()
            addCircle(center, center, radius, Path.Direction.CW)
        }
    }

    /**
     * The running check ends the self-rescheduling loop once stop() has cleared the flag.
     */
    private fun animatePulse() {
        if (!running) return
        visibility = VISIBLE
        alpha = 1f
        scale = 0f
        invalidate()
        runAnimation { animatePulse() }
    }

    /**
     * invalidate() is needed because scale is only read in draw().
     */
    private fun updateScale(animator: ValueAnimator) {
        scale = animator.animatedValue as Float
        invalidate()
    }

    /**
     * One cycle lasts 1000 ms: scale eases from 0 to 1 over the whole second, while alpha stays at
     * 1 for 600 ms and then falls linearly to 0 over the last 400 ms. The pulse is therefore fully
     * transparent just as it reaches full size. Any earlier set is cancelled first so two cycles
     * never drive the view at once.
     */
    private fun runAnimation(onFinished: () -> Unit) {
        animatorSet?.cancel()

        val scaleAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
            duration = 1000
            addUpdateListener(::updateScale)
        }

        val alphaAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            interpolator = LinearInterpolator()
            startDelay = 600
            duration = 400
            addUpdateListener(::updateAlpha)
        }

        animatorSet = AnimatorSet().apply {
            playTogether(scaleAnimator, alphaAnimator)
            addListener(object : android.animation.AnimatorListenerAdapter() {
                // On cancel the set is dropped and its listeners detached, and onFinished is not
                // called, so no new cycle is started from here.
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    (animation as AnimatorSet).let { animSet ->
                        this@PulseView.clearAnimatorSet()
                        animSet.childAnimations.forEach { child ->
                            (child as ValueAnimator).removeAllUpdateListeners()
                        }
                        animSet.removeAllListeners()
                    }
                }

                // On a normal end the same cleanup runs and then onFinished, which for both
                // callers is animatePulse(), starting the next cycle.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    (animation as AnimatorSet).let { animSet ->
                        this@PulseView.clearAnimatorSet()
                        animSet.childAnimations.forEach { child ->
                            (child as ValueAnimator).removeAllUpdateListeners()
                        }
                        animSet.removeAllListeners()
                        onFinished()
                    }
                }
            })
            start()
        }
    }

    private fun clearAnimatorSet() {
        animatorSet = null
    }

    private fun updateAlpha(animator: ValueAnimator) {
        alpha = animator.animatedValue as Float
    }

    /**
     * The hole is clipped before scaling, so it keeps its size while the gradient grows under it;
     * save and restore keep the clip and scale from reaching later drawing.
     */
    override fun draw(canvas: Canvas) {
        canvas.save()

        clipPath?.run(canvas::clipOutPath)

        val center = size / 2f
        // Scaling about size / 2 matches the view's centre because the factory lays the view out
        // at size by size.
        canvas.scale(scale, scale, center, center)
        super.draw(canvas)
        canvas.restore()
    }

    override fun isRunning(): Boolean = running

    /**
     * Resumes the loop when start() was called while detached or before a detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) {
            visibility = VISIBLE
            alpha = 1f
            scale = 0f
            invalidate()
            runAnimation { animatePulse() }
        }
    }

    /**
     * Cancels and hides but keeps running, so reattaching restarts the pulse.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animatorSet?.cancel()
        animatorSet = null
        visibility = GONE
    }

    /**
     * A repeated call does nothing; when not attached only the flag is set and
     * onAttachedToWindow() begins the cycle.
     */
    override fun start() {
        if (running) return
        running = true
        if (isAttachedToWindow) {
            visibility = VISIBLE
            animatePulse()
        }
    }

    /**
     * Hides the view at once, even mid-cycle.
     */
    override fun stop() {
        animatorSet?.cancel()
        animatorSet = null
        visibility = GONE
        running = false
    }

    object PulseFactory {
        fun create(container: FrameLayout, size: Int, clipRadius: Int): PulseView {
            // Three stops spread evenly from centre to rim: transparent at the centre and at half
            // the radius, then rising to opaque white at the edge.
            val defaultColors = intArrayOf(
                Colors.withAlpha(Color.WHITE, 0),
                Colors.withAlpha(Color.WHITE, 0),
                Color.WHITE
            )
            return createWithColors(container, size, clipRadius, defaultColors)
        }

        fun createWithColors(
            container: FrameLayout,
            size: Int,
            clipRadius: Int,
            gradientColors: IntArray
        ): PulseView {
            val pulseView = PulseView(
                container.context,
                size,
                clipRadius,
                gradientColors
            )

            // Index 0 puts the pulse behind the container's other children.
            container.addView(pulseView, 0)
            val layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
            pulseView.layoutParams = layoutParams

            return pulseView
        }
    }
}
