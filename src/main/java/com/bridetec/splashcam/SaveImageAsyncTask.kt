package com.bridetec.splashcam

import android.content.ContentValues
import android.net.Uri
import android.os.AsyncTask
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import java.io.IOException
import java.io.InputStream

/**
 * Copies the picture at [uri] into the gallery in the background, then tells the user.
 */
class SaveImageAsyncTask(private val uri: Uri) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean =
        saveToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "jpg", "image/jpeg") {
            UniqColorApplication.application.contentResolver.openInputStream(uri)
        }

    override fun onPostExecute(saved: Boolean) {
        Toast.makeText(UniqColorApplication.application,
            if (saved) "Image saved to gallery" else "Unable to save image", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Inserts a new item named after APP_PREFIX into the MediaStore [collection] and writes the
 * stream that [openInput] opens into it. Returns false when the source can't be read, the store
 * refuses the item or writing fails.
 */
internal fun saveToGallery(collection: Uri, extension: String, mimeType: String,
                           openInput: () -> InputStream?): Boolean {
    val resolver = UniqColorApplication.application.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "${APP_PREFIX}_${System.currentTimeMillis()}.$extension")
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
    }
    return try {
        openInput()?.use { input ->
            val target = resolver.insert(collection, values) ?: return false
            resolver.openOutputStream(target)?.use { input.copyTo(it) } != null
        } ?: false
    } catch (e: IOException) {
        Log.e("SaveToGallery", "Unable to write into the gallery", e)
        false
    }
}
