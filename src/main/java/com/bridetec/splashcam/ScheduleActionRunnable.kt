/*
 * Adapts a Kotlin lambda to Runnable, invoking it on each run.
 */
package com.bridetec.splashcam

class ScheduleActionRunnable(private var listener: () -> Unit): Runnable {
    override fun run() {
        listener.invoke()
    }
}
