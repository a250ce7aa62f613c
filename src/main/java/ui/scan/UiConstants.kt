/*
 * Holds view ids generated once per process and dp dimensions converted to pixels on first use;
 * only the content id is exposed, as primaryViewId.
 */
package ui.scan

import android.view.View
import units.DisplayUnits

object UiConstants {
    /**
     * generateViewId() gives ids that do not clash with generated ones elsewhere, fixed for the
     * object's lifetime.
     */
    private val headerViewId: Int = View.generateViewId()
    private val contentViewId: Int = View.generateViewId()
    private val footerViewId: Int = View.generateViewId()

    val primaryViewId: Int
        get() = contentViewId

    /**
     * Each lazy converts on first access and caches the result, so it reflects the display density
     * at that moment.
     */
    private val dimen192Lazy = lazy { DisplayUnits.dpToPx(192) }
    private val dimen250Lazy = lazy { DisplayUnits.dpToPx(250) }
    private val dimen375Lazy = lazy { DisplayUnits.dpToPx(375) }
    private val dimen400Lazy = lazy { DisplayUnits.dpToPx(400) }
    /**
     * Converting as a float and then calling toInt() truncates any fraction, so 16 dp at a density
     * giving 40.5 px stores 40.
     */
    private val dimen16Lazy = lazy { DisplayUnits.dpToPxFloat(16f).toInt() }
    private val dimen16BLazy = lazy { DisplayUnits.dpToPxFloat(16f).toInt() }
    private val dimen16CLazy = lazy { DisplayUnits.dpToPxFloat(16f).toInt() }
    private val dimen8Lazy = lazy { DisplayUnits.dpToPx(8) }
    /**
     * Unlike most entries, this and the 15.6 dp entry stay Float.
     */
    private val dimen24Lazy = lazy { DisplayUnits.dpToPxFloat(24f) }
    private val dimen15Point6Lazy = lazy { DisplayUnits.dpToPxFloat(15.6f) }
    private val dimen220Lazy = lazy { DisplayUnits.dpToPxFloat(220f).toInt() }
    private val dimen320Lazy = lazy { DisplayUnits.dpToPx(320) }
    private val dimen64Lazy = lazy { DisplayUnits.dpToPx(64) }
    private val dimen84Lazy = lazy { DisplayUnits.dpToPx(84) }
    private val dimen84BLazy = lazy { DisplayUnits.dpToPx(84) }
    private val dimen32Lazy = lazy { DisplayUnits.dpToPx(32) }
    private val dimen74Lazy = lazy { DisplayUnits.dpToPxFloat(74f).toInt() }
    private val dimen8BLazy = lazy { DisplayUnits.dpToPx(8) }
    private val dimen21Lazy = lazy { DisplayUnits.dpToPx(21) }
    private val dimen4Lazy = lazy { DisplayUnits.dpToPx(4) }
    private val dimen8CLazy = lazy { DisplayUnits.dpToPxFloat(8f).toInt() }
    private val dimen48Lazy = lazy { DisplayUnits.dpToPx(48) }
    private val dimen24BLazy = lazy { DisplayUnits.dpToPx(24) }
    private val dimen32BLazy = lazy { DisplayUnits.dpToPx(32) }
}
