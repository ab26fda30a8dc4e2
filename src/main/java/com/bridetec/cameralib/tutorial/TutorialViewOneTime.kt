package com.bridetec.cameralib.tutorial

import android.content.Context
import android.util.Log
import android.view.View

/**
 * One tutorial step: its view is shown at most once per tag, remembered across launches. The view
 * starts hidden; only TutorialManager shows it.
 */
class TutorialViewOneTime private constructor(
    private val view: View,
    private val tag: String,
    private val direction: Int?
) {

    companion object {
        private const val TAG = "TutorialViewOneTime"
        private const val PREFS_NAME = "tutorial_one_time"

        /**
         * A new Builder on each read.
         */
        val builder: Builder
            get() = Builder()
    }

    init {
        view.visibility = View.GONE
    }

    /**
     * Shows the view and remembers it; returns false, leaving it hidden, if it was shown before.
     */
    internal fun show(): Boolean {
        val prefs = view.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(tag, false)) {
            Log.d(TAG, "$tag was shown before")
            return false
        }
        prefs.edit().putBoolean(tag, true).apply()
        view.visibility = View.VISIBLE
        direction?.let { slideIn(it) }
        return true
    }

    fun hide() {
        view.visibility = View.GONE
    }

    /**
     * Slides the view in from a screen edge: 0 top, 1 right, 2 bottom, 3 left.
     */
    private fun slideIn(direction: Int) {
        val metrics = view.resources.displayMetrics
        when (direction) {
            0 -> view.translationY = -metrics.heightPixels.toFloat()
            1 -> view.translationX = metrics.widthPixels.toFloat()
            2 -> view.translationY = metrics.heightPixels.toFloat()
            3 -> view.translationX = -metrics.widthPixels.toFloat()
        }
        view.animate().translationX(0f).translationY(0f).setDuration(400).start()
    }

    class Builder {
        private var view: View? = null
        private var tag: String? = null
        private var direction: Int? = null

        fun setView(view: View) = apply { this.view = view }

        /**
         * The key under which having been shown is remembered.
         */
        fun setTag(tag: String) = apply { this.tag = tag }

        /**
         * The edge the view slides in from (see slideIn); without it the view just appears.
         */
        fun setDirection(direction: Int) = apply { this.direction = direction }

        fun build() = TutorialViewOneTime(
            requireNotNull(view) { "view not set" },
            requireNotNull(tag) { "tag not set" },
            direction
        )
    }
}
