package com.bridetec.splashcam.filter

import com.bridetec.cameralib.filter.ConfigurationFilter
import com.bridetec.cameralib.filter.ConfigurationFilter.Configuration
import com.bridetec.cameralib.filter.Filter

/**
 * Keeps the pixels near one of two picked colours and greys the rest. Channels run 0..1000;
 * Int.MIN_VALUE means no colour in that slot. The threshold and every channel are configurations,
 * so a changed colour or threshold makes the filter's configuration differ.
 */
class SplashFilter(
    threshold: Int = DEFAULT_THRESHOLD,
    r: Int = Int.MIN_VALUE, g: Int = Int.MIN_VALUE, b: Int = Int.MIN_VALUE,
    r1: Int = Int.MIN_VALUE, g1: Int = Int.MIN_VALUE, b1: Int = Int.MIN_VALUE
) : Filter(NAME, ConfigurationFilter(arrayListOf(
    Configuration(THRESHOLD, DEFAULT_THRESHOLD, 0, 100, threshold, visible = true),
    channel(RED, r), channel(GREEN, g), channel(BLUE, b),
    channel(RED1, r1), channel(GREEN1, g1), channel(BLUE1, b1)))) {

    companion object {
        const val NAME = "Splash"
        const val THRESHOLD = "Threshold"
        const val DEFAULT_THRESHOLD = 25
        const val RED = "Red"
        const val GREEN = "Green"
        const val BLUE = "Blue"
        const val RED1 = "Red1"
        const val GREEN1 = "Green1"
        const val BLUE1 = "Blue1"

        /** A colour channel; reset() returns it to "no colour". */
        private fun channel(name: String, value: Int) =
            Configuration(name, Int.MIN_VALUE, 0, 1000, value)
    }
}
