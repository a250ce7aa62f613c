// Stand-in for the Purchasely SDK (io.purchasely.ext.UIListener); no real service.
package io.purchasely.ext

import android.app.Activity
import android.view.View

interface UIListener {
    fun getActivity(): Activity?
    fun onAlert(alert: PLYAlertMessage)
    fun onView(view: View, type: PLYUIViewType)
}
