/*
 * Base type for a named filter whose reset returns every setting in its ConfigurationFilter to its
 * default.
 */
package com.bridetec.cameralib.filter

abstract class Filter(val name: String,
                      val configurationFilter: ConfigurationFilter,
                      val isPro: Boolean = false,
                      val thumbnail: Int = -1) {
    fun reset() {
        configurationFilter.configurations.forEach { it.reset() }
    }
}
