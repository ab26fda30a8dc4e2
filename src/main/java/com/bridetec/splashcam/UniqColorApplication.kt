package com.bridetec.splashcam

import android.app.Application

/**
 * The app's Application: keeps itself reachable for code without a Context, and holds the video
 * length limits.
 */
class UniqColorApplication : Application() {

    companion object {
        lateinit var application: UniqColorApplication

        /** Longest recording in seconds for free users. */
        const val maxTimeVideoSeconds: Int = 15

        /** Longest recording in seconds for pro users. */
        const val maxTimeVideoSecondsPro: Int = 60
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }
}
