/*
 * Turns touches on a view into events sent to one listener: TOUCH_DOWN on press,
 * LONG_PRESS_STARTED once the system long-press timeout passes, LONG_PRESS_FINISHED on release
 * after that, and, for touches shorter than 200 ms, a gesture from GestureClassifier. The
 * long-press timer is posted on a main-looper handler at down and cleared on up or cancel.
 */
package ui.scan

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.belritra.datacapture.barcode.H3

internal class TouchDragListener(context: Context) : View.OnTouchListener {
    /**
     * Wall-clock milliseconds of the last down, compared at release.
     */
    private var downTime: Long = 0
    /**
     * Set at down so that raw coordinates map onto the view's position at down.
     */
    private var offsetY = 0f
    private var offsetX = 0f
    private var longPressFired = false

    private val longPressTimeout = ViewConfiguration.getLongPressTimeout()

    private val handler = Handler(Looper.getMainLooper())
    private val longPressRunnable = Runnable { onLongPress() }

    private inline fun onLongPress() {
        eventListener(H3.LONG_PRESS_STARTED)
        longPressFired = true
    }

    /**
     * Reused and overwritten in place on every touch.
     */
    private val downPoint = TouchPoint(0f, 0f)
    private val currentPoint = TouchPoint(0f, 0f)
    private val gestureClassifier = GestureClassifier(context)

    /**
     * Defaults to a no-op, so touches before setEventListener() emit nothing.
     */
    private var eventListener: (H3) -> Unit = {}

    fun setEventListener(eventListener: (H3) -> Unit) {
        this.eventListener = eventListener
    }

    /**
     * Only down, up and cancel are consumed; other actions, including moves, return false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                run touchDown@{
                    eventListener(H3.TOUCH_DOWN)

                    longPressFired = false
                    // Drops a long-press still pending from an earlier touch before scheduling a
                    // new one.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(longPressRunnable, longPressTimeout.toLong())

                    downTime = System.currentTimeMillis()
                    offsetX = v.x - event.rawX
                    offsetY = v.y - event.rawY

                    // With v.x at 100 and rawX at 300, offsetX is -200, so downPoint.x becomes
                    // 100.
                    downPoint.x = event.rawX + offsetX
                    downPoint.y = event.rawY + offsetY

                    true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                run touchUp@{
                    // Continuing the example, a raw up at 350 gives currentPoint.x 150, a 50 px
                    // move from downPoint.
                    currentPoint.y = event.rawY + offsetY
                    currentPoint.x = event.rawX + offsetX

                    // Cancel is handled like up, so a cancelled long press still reports its
                    // finish.
                    if (longPressFired) {
                        eventListener(H3.LONG_PRESS_FINISHED)
                    }

                    handler.removeCallbacksAndMessages(null)

                    // Only short touches are classified into a gesture
                    if (System.currentTimeMillis() - downTime < 200) {
                        // A 300 ms press that fires no long press sends only TOUCH_DOWN.
                        val gesture = gestureClassifier.classify(
                            downPoint = downPoint,
                            upPoint = currentPoint
                        )
                        eventListener(gesture)
                    }

                    true
                }
            }

            else -> false
        }
    }
}
