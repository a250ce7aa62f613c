/*
 * Wraps a SpecInterpolator as a function; non-Number arguments throw ClassCastException.
 */
package ui.scan

internal class SpecTransformLambda(
    private val mapper: SpecInterpolator
) : (Any?) -> Spec {
    override fun invoke(fraction: Any?): Spec {
        return mapper.interpolate((fraction as Number).toFloat())
    }
}
