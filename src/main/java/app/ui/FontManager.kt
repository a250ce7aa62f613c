package app.ui

import android.content.res.AssetManager
import android.graphics.Typeface

/**
 * Process-wide cache of typefaces loaded from assets, keyed by asset path
 * (e.g. "fonts/poppins_regular.otf"), so each font file is read only once.
 */
class FontManager private constructor() {

    private val cache = HashMap<String, Typeface>()

    @Synchronized
    fun getTypeface(assetPath: String, assets: AssetManager): Typeface {
        return cache.getOrPut(assetPath) { Typeface.createFromAsset(assets, assetPath) }
    }

    companion object {
        private val INSTANCE = FontManager()

        @JvmStatic
        fun getInstance(): FontManager = INSTANCE
    }
}
