package com.bridetec.splashcam.filter

import com.bridetec.cameralib.filter.ConfigurationFilter
import com.bridetec.cameralib.filter.Filter

/**
 * Draws the frame's colours as they are. It has no configurations.
 */
class FullColorFilter : Filter(NAME, ConfigurationFilter()) {
    companion object {
        const val NAME = "FullColor"
    }
}
