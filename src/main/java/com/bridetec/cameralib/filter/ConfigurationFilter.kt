/*
 * Holds a list of named integer settings, each with a default, bounds and a current value, and
 * compares two holders by setting name instead of list order. equals builds a name-keyed map for
 * each side, then checks that each of this side's names maps to an equal entry on the other side.
 */
package com.bridetec.cameralib.filter

class ConfigurationFilter(var configurations: MutableList<Configuration> = arrayListOf()) {

    data class Configuration(val name: String,
                             val defaultValue: Int,
                             val minimiumValue: Int,
                             val maximumValue: Int,
                             var currentValue: Int = defaultValue,
                             var visible: Boolean = false,
                             var dirty: Boolean = false) {
        /**
         * Restores only currentValue; visible and dirty keep their values.
         */
        fun reset() {
            currentValue = defaultValue
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ConfigurationFilter) {
            return false
        }

        if (other.configurations.size != configurations.size) {
            return false
        }

        // A repeated name keeps only its last entry, so the size check above runs on the lists,
        // not these maps.
        val myConfHashMap = HashMap<String, Configuration>().also {
            for (conf in configurations) {
                it[conf.name] = conf
            }
        }

        val otherConfHashMap = HashMap<String, Configuration>().also {
            for (conf in other.configurations) {
                it[conf.name] = conf
            }
        }

        var doNotHaveSameConf = false
        myConfHashMap.keys.forEach {
            val otherConf = otherConfHashMap[it]
            val myConf = myConfHashMap[it]
            // A name missing from the other side gives null, which never equals an entry;
            // data-class equality also compares currentValue, visible and dirty.
            if (doNotHaveSameConf || otherConf != myConf) {
                doNotHaveSameConf = true
            }
        }

        return !doNotHaveSameConf
    }
}
