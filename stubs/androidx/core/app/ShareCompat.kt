// Stand-in for androidx.core.app.ShareCompat: IntentBuilder makes an ACTION_SEND intent and starts its chooser.
package androidx.core.app

import android.app.Activity
import android.content.Intent
import android.net.Uri

class ShareCompat private constructor() {

    class IntentBuilder private constructor(private val activity: Activity) {
        private val intent = Intent(Intent.ACTION_SEND)
        private var chooserTitle: CharSequence? = null

        companion object {
            fun from(activity: Activity) = IntentBuilder(activity)
        }

        /** Shares [uri]; the share target is granted read access to it. */
        fun setStream(uri: Uri?) = apply {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        fun setType(mimeType: String) = apply { intent.type = mimeType }

        fun setChooserTitle(title: CharSequence) = apply { chooserTitle = title }

        fun setText(text: CharSequence) = apply { intent.putExtra(Intent.EXTRA_TEXT, text) }

        /** Starts the chooser for the send intent from the activity. */
        fun startChooser() {
            activity.startActivity(Intent.createChooser(intent, chooserTitle))
        }
    }
}
