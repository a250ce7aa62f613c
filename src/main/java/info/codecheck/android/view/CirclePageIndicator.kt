/*
 * Draws a row of stroked circles, one per page, where a fractional current page grows and
 * recolours the dot closest to it. Each setter redraws only when its value changes. A new page
 * count also requests a layout because the measured width depends on it. onMeasure derives a
 * preferred size from density and page count. onDraw recomputes radii and spacing from the size
 * actually given and hands each dot a progress from 0 to 1, which drawIndicator turns into a
 * radius and a blended colour.
 */
package info.codecheck.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import info.codecheck.android.R

class CirclePageIndicator : View {
    private var inactiveColor: Int = 0

    fun getInactiveColor(): Int {
        return this.inactiveColor
    }

    fun setInactiveColor(inactiveColor: Int) {
        if (this.inactiveColor != inactiveColor) {
            this.inactiveColor = inactiveColor
            invalidate()
        }
    }

    private var selectedColor: Int = 0

    fun getSelectedColor(): Int {
        return this.selectedColor
    }

    fun setSelectedColor(selectedColor: Int) {
        if (this.selectedColor != selectedColor) {
            this.selectedColor = selectedColor
            invalidate()
        }
    }

    private var currentPage: Float = 0f

    fun getCurrentPage(): Float {
        return this.currentPage
    }

    fun setCurrentPage(currentPage: Float) {
        if (this.currentPage != currentPage) {
            this.currentPage = currentPage
            invalidate()
        }
    }

    private var pageCount: Int = 0

    fun getPageCount(): Int {
        return this.pageCount
    }

    fun setPageCount(pageCount: Int) {
        if (this.pageCount != pageCount) {
            this.pageCount = pageCount
            invalidate()
            requestLayout()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.readAttributes(context, attrs)
    }

    private fun drawIndicator(
        canvas: Canvas,
        x: Float,
        y: Float,
        maxRadius: Float,
        minRadius: Float,
        strokeWidth: Float,
        progress: Float
    ) {
        // Progress up to 0.5 keeps the small inactive dot. Above that, ratio climbs from 0 to 1.
        // For example, progress 0.75 gives ratio 0.5, a radius halfway between minRadius and
        // maxRadius, and an even mix of the selected and inactive colours.
        var radius: Float
        var color: Int
        if (progress <= 0.5f) {
            radius = minRadius
            color = this.inactiveColor
        } else {
            val ratio = (progress - 0.5f) * 2f
            radius = minRadius + ((maxRadius - minRadius) * ratio)
            color = blendColors(this.selectedColor, this.inactiveColor, ratio)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = color
        canvas.drawCircle(x, y, radius, paint)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.page_indicator)
        this.inactiveColor =
            attributes.getColor(R.styleable.page_indicator_inactiveColor, -0x241f1e)
        this.selectedColor =
            attributes.getColor(
                R.styleable.page_indicator_selectedColor,
                ContextCompat.getColor(context, R.color.master_blue_color)
            )
        this.currentPage = attributes.getFloat(R.styleable.page_indicator_currentItem, 0f)
        this.pageCount = attributes.getInteger(R.styleable.page_indicator_pageCount, 5)
        attributes.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val viewWidth = width
        val viewHeight = height

        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom

        // Sizes are in pixels. At density 2 the stroke is 4 and the largest radius is 9, unless
        // half the usable height minus the stroke is smaller.
        val scale = resources.displayMetrics.density
        val strokeWidth = 2f * scale
        val height = (viewHeight - paddingTop - paddingBottom).toFloat()
        val maxRadius = Math.min(4.5f * scale, (height - strokeWidth) / 2f)
        val width = (viewWidth - paddingLeft - paddingRight).toFloat()
        // The width-based bound divides the width into 6 × pageCount − 4 units. The 0.5 added
        // inside the min and subtracted after it leaves the result 0.5 below whichever bound wins,
        // so with ample room at density 2 minRadius is 8.5.
        val minRadius =
            Math.min(
                maxRadius,
                (width - strokeWidth) / (6 * this.pageCount - 4) + strokeWidth + 0.5f
            ) - 0.5f
        // Centre spacing is capped at 20 dp and shrinks so that pageCount − 1 gaps plus one full
        // dot fit the usable width. The small radius is 2.5/4.5 of minRadius, about 4.72 in the
        // example above.
        val itemOffset = Math.min(20f * scale, (width - (minRadius * 2f) - strokeWidth) / (this.pageCount - 1))
        val dotSize = 2.5f * minRadius / 4.5f
        // minRadius is passed as the largest radius and dotSize as the smallest. Dots are centred
        // on the usable width, so with five pages dot 0 sits two offsets left of centre. At page
        // 1.25, dot 1 gets progress 0.75, dot 2 gets 0.25 and all others get 0.
        for (i in 0 until this.pageCount) {
            this.drawIndicator(
                canvas,
                paddingLeft + (0.5f * width) + (i - (0.5f * this.pageCount) + 0.5f) * itemOffset,
                paddingTop + (0.5f * height),
                minRadius,
                dotSize,
                strokeWidth,
                1f - Math.min(
                    Math.max(
                        Math.abs(this.currentPage - i.toFloat()),
                        0f
                    ),
                    1f
                )
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // width and height hold measure modes here, not sizes.
        val width = View.MeasureSpec.getMode(widthMeasureSpec)
        val height = View.MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val paddingHorizontalPadding = paddingLeft + paddingRight
        val paddingVerticalPadding = paddingTop + paddingBottom
        val scale = resources.displayMetrics.density
        // Preferred sizes are rounded to whole pixels. At density 2, dotSize starts at 11 and
        // itemOffset at 40, and each bounded spec can only shrink them.
        var dotSize = (5.5f * scale + 0.5f).toInt()
        var itemOffset = (20f * scale + 0.5f).toInt()

        if (height != View.MeasureSpec.UNSPECIFIED) {
            dotSize = Math.min(dotSize, (heightSize - paddingVerticalPadding) / 2)
        }

        if (width != View.MeasureSpec.UNSPECIFIED) {
            dotSize = Math.min(
                dotSize,
                ((((widthSize - paddingHorizontalPadding).toFloat() / (this.pageCount * 6 - 4))) + 0.5f).toInt()
            )
            itemOffset = Math.min(
                itemOffset,
                (((((widthSize - paddingHorizontalPadding) - (dotSize * 2)).toFloat() / (this.pageCount - 1))) + 0.5f).toInt()
            )
        }

        // An exact spec is used as given. Otherwise the size wraps the dots, so five pages at
        // density 2 with unspecified specs measure 182 by 22, plus padding.
        setMeasuredDimension(
            if (width == View.MeasureSpec.EXACTLY) widthSize else (this.pageCount - 1) * itemOffset + (2 * dotSize) + paddingHorizontalPadding,
            if (height == View.MeasureSpec.EXACTLY) heightSize else (2 * dotSize) + paddingVerticalPadding
        )
    }

    companion object {
        private fun blendColors(color: Int, color2: Int, ratio: Float): Int = interpolateColor(color, color2, ratio)

        /**
         * Mixes each of the four 8-bit channels separately, weighting color by r and color2 by 1 −
         * r and rounding to the nearest value. So r = 1 returns color and r = 0 returns color2.
         */
        private fun interpolateColor(color: Int, color2: Int, r: Float): Int =
            (((((color shr 24) and 0xFF) * r) + (((color2 shr 24) and 0xFF) * (1f - r)) + 0.5f).toInt() shl 24) or
                    (((((color shr 16) and 0xFF) * r) + (((color2 shr 16) and 0xFF) * (1f - r)) + 0.5f).toInt() shl 16) or
                    (((((color shr 8) and 0xFF) * r) + (((color2 shr 8) and 0xFF) * (1f - r)) + 0.5f).toInt() shl 8) or
                    (((((color and 0xFF) * r) + ((color2 and 0xFF) * (1f - r)) + 0.5f).toInt() and 0xFF))
    }
}
