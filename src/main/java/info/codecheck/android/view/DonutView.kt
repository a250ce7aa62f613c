/*
 * Draws a thick ring that a value between 0 and 1 fills clockwise from the top, with the rest
 * shown in a track colour. onSizeChanged fits the outer bounds to the view and insets the inner
 * bounds. onDraw then chooses between a whole ring and two segments built by drawArc. In
 * bad-product mode the ring is split at the value into good and bad colours. A null or negative
 * value draws nothing.
 */
package info.codecheck.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import info.codecheck.android.R

class DonutView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private var fillPaint: Paint? = null
    private var trackPaint: Paint? = null
    private var completePaint: Paint? = null
    private var badPaint: Paint? = null
    private var goodPaint: Paint? = null
    private val outerRect = RectF()
    private val innerRect = RectF()
    var value: Double? = null
        set(value) {
            field = value
            invalidate()
        }
    private var badProduct: Boolean = false

    fun setBadProduct(badProduct: Boolean) {
        this.badProduct = badProduct
    }

    init {
        readAttributes(attrs)
    }

    private fun drawArc(canvas: Canvas, start: Float, end: Float, paint: Paint?) {
        // Fractions become degrees, and spans of 6 degrees or less are dropped. So a value of
        // 0.015 (5.4 degrees) draws no filled segment at all.
        val sAngle = start * 360
        val eAngle = end * 360
        val angle = eAngle - sAngle
        if (angle <= 2 * DonutView.ringWidthDegrees) {
            return
        }

        // short segments are drawn as a single pointed wedge instead of a ring section
        val treatAsPointy = angle <= 10.909091f
        // The outer edge is trimmed 3 degrees at each end and the inner edge 5.4545455 degrees,
        // which leaves gaps between neighbouring segments. The −90 offsets below move Canvas's
        // zero angle from 3 o'clock to the top.
        val cSStart = DonutView.ringWidthDegrees
        val ccSStart = cSStart + sAngle
        val cSEndP = DonutView.ringWidthDegrees
        val ccSEndP = eAngle - cSEndP
        val innerArcSSDegrees = 5.4545455f
        val insideSStart = sAngle + innerArcSSDegrees
        val innerArcSEDegrees = 5.4545455f
        val insideSEnd = eAngle - innerArcSEDegrees
        val path = Path()
        if (treatAsPointy) {
            val fullWidth: Double = (outerRect.width() / 2).toDouble()
            val midAngle = (sAngle + eAngle) / 2
            val xCenterOffset = (fullWidth * Math.sin(
                (midAngle / 180 * Math.PI).toFloat().toDouble()
            ))
            // The denominator reduces to 10.909091 − 6, so widthFraction falls from 1 at a
            // 6-degree span to 0.55 at the pointy threshold. The apex lies on the mid-angle ray at
            // that fraction of the radius, which reaches the inner ring's 55% radius at the
            // threshold.
            val widthFraction = 1 - DonutView.pointiness * (angle - 2 * DonutView.ringWidthDegrees) / (10.909091f - angle + (angle - 2 * DonutView.ringWidthDegrees))
            val fullHeight: Double = (outerRect.height() / 2).toDouble()
            val yCenter = (fullHeight - (fullHeight * Math.cos(
                (midAngle / 180 * Math.PI).toFloat().toDouble()
            ) * widthFraction)).toFloat()
            path.arcTo(outerRect, -90f + ccSStart, ccSEndP - ccSStart)
            path.lineTo((fullWidth + (xCenterOffset * widthFraction)).toFloat(), yCenter)
            path.close()
        } else {
            path.arcTo(outerRect, -90f + ccSStart, ccSEndP - ccSStart)
            // The inner arc runs backwards from end to start, so the closed path traces a single
            // band.
            path.arcTo(innerRect, -90f + insideSEnd, insideSStart - insideSEnd)
            path.close()
        }

        if (paint != null) {
            canvas.drawPath(path, paint)
        }
    }

    private fun drawFullRing(canvas: Canvas, paint: Paint?) {
        // make a thick ring
        val p = Path()
        // Giving the two ovals opposite directions leaves the inner one unfilled under the default
        // winding fill rule.
        p.addOval(outerRect, Path.Direction.CW)
        p.addOval(innerRect, Path.Direction.CCW)
        if (paint != null) {
            canvas.drawPath(p, paint)
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.donut)
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = attributes.getColor(R.styleable.donut_fill_color, -0xdc4592);
        }
        fillPaint?.style = Paint.Style.FILL

        trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = attributes.getColor(R.styleable.donut_track_color, -0x16f9de);
        }
        trackPaint?.style = Paint.Style.FILL

        completePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = attributes.getColor(R.styleable.donut_complete_color, -0x1a1716);
        }
        completePaint?.style = Paint.Style.FILL

        goodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = resources.getColor(R.color.donut_bad_product_green)
        }

        badPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = resources.getColor(R.color.donut_bad_product_red)
        }
        attributes.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val value = value ?: return
        val v = value.toFloat()
        if (v < 0) {
            return
        }

        // A value of 0.5 splits the ring into 0–180 and 180–360 degrees. Exactly 1000 shows the
        // complete ring. Values within 0.01 of either end draw one whole ring in the fill or track
        // colour, so no sliver segment is attempted.
        if (this.badProduct) {
            drawArc(canvas, 0f, v, goodPaint)
            drawArc(canvas, v, 1f, badPaint)
        } else {
            if (v == 1000F) {
                drawFullRing(canvas, completePaint)
            } else if (v < 0.99f && v > 0.01f) {
                drawArc(canvas, 0f, v, fillPaint)
                drawArc(canvas, v, 1f, trackPaint)
            } else if (v >= 0.99f) {
                drawFullRing(canvas, fillPaint)
            } else {
                drawFullRing(canvas, trackPaint)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        outerRect.set(0f, 0f, w.toFloat(), h.toFloat())
        // Each side of the inner rectangle is inset by 0.225 of the size, leaving an inner radius
        // 55% of the outer one. A 200-pixel view gets an inner rectangle from 45 to 155.
        innerRect.set(
            ringWidthFraction * w / 2,
            ringWidthFraction * h / 2,
            w - ringWidthFraction * w / 2,
            h - ringWidthFraction * h / 2
        )
    }

    companion object {
        private val ringWidthDegrees = 3f
        private val ringWidthFraction = 0.45f
        private val pointiness = 0.45f
    }
}
