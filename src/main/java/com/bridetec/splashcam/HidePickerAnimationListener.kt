/*
 * Hides the picker view when its animation ends by setting it GONE, then clears the animation so
 * the finished animation no longer stays attached to the view.
 */
package com.bridetec.splashcam

import android.view.View
import android.view.animation.Animation

class HidePickerAnimationListener(private val picker: View): Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        this.picker.visibility = View.GONE
        this.picker.clearAnimation()
    }
}
