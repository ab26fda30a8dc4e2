package com.bridetec.splashcam

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bridetec.cameralib.tutorial.TutorialManager

/**
 * The touch hint laid over the whole preview. It starts hidden; the first touch on it steps the
 * tutorial on, which hides it, and the touch itself goes through to the preview below.
 */
class TouchTutorialView(context: Context) : FrameLayout(context) {

    private var tutorialManager: TutorialManager? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        visibility = GONE
        setBackgroundColor(0x55000000)
        val hint = TextView(context)
        hint.text = "Touch the screen to pick a colour"
        hint.setTextColor(Color.WHITE)
        hint.textSize = 20f
        hint.gravity = Gravity.CENTER
        addView(hint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setTutorialManager(manager: TutorialManager) {
        tutorialManager = manager
    }

    /**
     * Returns false so the preview below receives the same touch for picking.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            tutorialManager?.next()
        }
        return false
    }
}
