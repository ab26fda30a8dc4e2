package com.bridetec.cameralib.tutorial

/**
 * Runs the steps in list order. Steps shown on an earlier launch are skipped; past the last step
 * there is no current step.
 */
class TutorialManager(private val steps: List<TutorialViewOneTime>) {

    private var current = -1

    /**
     * Hides the current step and shows the one at index, or the first later one not yet shown.
     */
    fun goToStep(index: Int) {
        getCurrentStep()?.hide()
        current = index
        while (current < steps.size && !steps[current].show()) {
            current++
        }
    }

    fun next() {
        goToStep(current + 1)
    }

    fun getCurrentStep(): TutorialViewOneTime? = steps.getOrNull(current)
}
