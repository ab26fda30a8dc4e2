package com.bridetec.cameralib.filter

import android.view.View

/**
 * Supplies the view that shows a filter's controls.
 */
interface FilterView {
    fun getView(): View
}
