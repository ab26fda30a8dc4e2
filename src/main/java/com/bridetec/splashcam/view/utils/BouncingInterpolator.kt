package com.bridetec.splashcam.view.utils

import android.view.animation.Interpolator

/**
 * Overshoots and swings back to 1 as a damped oscillation: -e^(-t/amplitude) * cos(frequency * t) + 1.
 */
class BouncingInterpolator(private val amplitude: Double, private val frequency: Double) : Interpolator {
    override fun getInterpolation(time: Float): Float =
        (-Math.exp(-time / amplitude) * Math.cos(frequency * time) + 1).toFloat()
}
