/*
 * Builds and shows an alert as soon as it is constructed, with the given title and message and the
 * go_pro layout. OK runs option1 and Cancel runs option2. Either button closes the dialog, and the
 * dismiss listener then clears _timeoutDialogShowing.
 */
package com.bridetec.splashcam

import android.content.Context

import androidx.appcompat.app.AlertDialog

class SafeTimeoutAlertDialog(context: Context, title: String, message: String, option1: () -> Unit, option2: () -> Unit) {
    private var _timeoutDialogShowing: Boolean = false

    init {

        // Not cancelable, so the back key and outside taps don't close it; only its buttons do.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setCancelable(false)
            .setView(R.layout.go_pro)
            .setOnDismissListener {
                _timeoutDialogShowing = false
            }
            .setPositiveButton(context.getString(android.R.string.ok)) { _, _ -> option1() }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                option2()
            }
            .setMessage(message)
            .show()
    }
}
