/*
 * Extension functions that copy a Spec onto a View, or return an updater that interpolates from
 * the view's current state to a target Spec.
 */
package ui.scan

import android.view.View

object ViewSpecs {
    fun View.applySpec(spec: Spec) {
        alpha = spec.alpha
        elevation = spec.elevation
        scaleX = spec.scale
        scaleY = spec.scale
        translationY = spec.translationY
    }

    fun View.bindSpec(spec: Spec): (Float) -> Unit {
        // Captured once at bind time, so fraction 0 restores this snapshot.
        val start = Spec.fromView(this)
        val interpolator = SpecInterpolator(start, spec)
        val transform = SpecTransformLambda(interpolator)
        return { fraction -> applySpec(transform(fraction)) }
    }
}
