/*
 * Implements the FilterView interface through its getView override.
 */
package com.bridetec.cameralib.filter

import android.view.View

class FilterViewBuilder : FilterView {
    override fun getView(): View {
        TODO("not implemented")
    }
}
