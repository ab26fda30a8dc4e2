// Stand-in for androidx.appcompat.app.AlertDialog: its Builder hands on to the platform's AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

class AlertDialog private constructor() {

    /** Builds and shows a platform [android.app.AlertDialog]. */
    class Builder(context: Context) {
        /**
         * Unlike the library, whose Builder makes an AppCompat AlertDialog, this one makes and
         * shows the platform dialog, so it returns a platform dialog with platform styling.
         */
        private val builder = android.app.AlertDialog.Builder(context)

        fun setView(view: View) = apply { builder.setView(view) }

        fun setView(layoutResId: Int) = apply { builder.setView(layoutResId) }

        fun setTitle(title: CharSequence) = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence) = apply { builder.setMessage(message) }

        fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setPositiveButton(text, listener) }

        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNegativeButton(text, listener) }

        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNegativeButton(textId, listener) }

        fun setNeutralButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNeutralButton(text, listener) }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) =
            apply { builder.setOnDismissListener(listener) }

        /** Creates the dialog, shows it and returns it. */
        fun show(): android.app.AlertDialog = builder.show()
    }
}
