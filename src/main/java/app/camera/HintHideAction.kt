/*
 * Makes the overlay view invisible, then runs the given callback afterwards.
 */
package app.camera

import android.view.View

internal class HintHideAction(private val view: OverlayView, private val callback: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        view.setVisibility(View.INVISIBLE)
        callback()
    }
}
