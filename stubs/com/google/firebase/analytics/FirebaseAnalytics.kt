// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: events go to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    companion object {
        private const val TAG = "FirebaseAnalytics"

        fun getInstance(context: Context) = FirebaseAnalytics()
    }

    /** Writes the event [name] and its [params] to the log. */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "logEvent $name ${params?.keySet()?.associateWith { params.get(it) }}")
    }
}
