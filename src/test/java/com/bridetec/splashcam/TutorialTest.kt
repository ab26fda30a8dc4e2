/*
 * Walks MainActivity's one-time tutorial through its three steps: a touch hint, tutorial1 and
 * tutorial3. launch() returns the activity with a lambda that re-reads those views' visibility at
 * each call. After the last step, a fresh launch shows none of them.
 */
package com.bridetec.splashcam

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The one-time tutorial steps of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TutorialTest {

    /** Launches MainActivity; gives it and which of touch hint, tutorial1, tutorial3 are shown. */
    private fun launch(): Pair<MainActivity, () -> List<Boolean>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val container = activity.findViewById<ViewGroup>(R.id.surfaceContainer)
        // The touch hint has no id, so it is found as the single TouchTutorialView child; single()
        // fails if there is none or more than one.
        val touch = (0 until container.childCount).map(container::getChildAt).filterIsInstance<TouchTutorialView>().single()
        val steps = listOf(touch, activity.findViewById(R.id.tutorial1), activity.findViewById<View>(R.id.tutorial3))
        return activity to { steps.map { it.visibility == View.VISIBLE } }
    }

    @Test
    fun stepsShowOnceAndStepOn() {
        val (activity, shown) = launch()
        assertEquals(listOf(true, false, false), shown())
        // A touch on the preview steps on and still reaches the preview: the inspector shows.
        activity.findViewById<View>(R.id.surfaceContainer)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        // The touch hides the hint and shows tutorial1.
        assertEquals(listOf(false, true, false), shown())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.colorInspector).visibility)
        activity.findViewById<View>(R.id.tutorialGotit1).performClick()
        assertEquals(listOf(false, false, true), shown())
        activity.findViewById<View>(R.id.tutorialGotit3).performClick()
        assertEquals(listOf(false, false, false), shown())
        // A second launch shows no step, so finishing is remembered beyond the first activity.
        assertEquals(listOf(false, false, false), launch().second())
    }
}
