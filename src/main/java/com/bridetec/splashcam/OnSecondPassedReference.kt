/*
 * Binds the activity's onSecondPassed as a zero-argument function, so each invoke calls that
 * method on the stored activity.
 */
package com.bridetec.splashcam

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference

class OnSecondPassedReference(activity: MainActivity) :
    FunctionReference(0, activity, MainActivity::class.java, "onSecondPassed", "onSecondPassed()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as MainActivity).onSecondPassed()
    }
}
