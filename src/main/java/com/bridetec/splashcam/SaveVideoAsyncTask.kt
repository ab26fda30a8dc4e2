package com.bridetec.splashcam

import android.os.AsyncTask
import android.provider.MediaStore
import android.widget.Toast

import java.io.File

/**
 * Copies the recorded video [file] into the gallery in the background, then tells the user.
 */
class SaveVideoAsyncTask(private val file: File) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean =
        saveToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mp4", "video/mp4") { file.inputStream() }

    override fun onPostExecute(saved: Boolean) {
        Toast.makeText(UniqColorApplication.application,
            if (saved) "Video saved to gallery" else "Unable to save video", Toast.LENGTH_SHORT).show()
    }
}
