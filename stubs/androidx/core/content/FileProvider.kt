// Stand-in for androidx.core.content.FileProvider: serves files under the app's cache dir as content:// URIs.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Maps a file under the cache dir to content://<authority>/cache/<relative path> and opens it
 * again, read-only, for whoever holds the URI.
 */
open class FileProvider : ContentProvider() {

    companion object {
        private const val ROOT = "cache"

        /** Throws IllegalArgumentException when [file] is not under the cache dir. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = context.cacheDir.canonicalPath
            val path = file.canonicalPath
            require(path.startsWith("$root/")) { "Failed to find configured root that contains $path" }
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/$ROOT/" + Uri.encode(path.substring(root.length + 1), "/"))
                .build()
        }
    }

    override fun onCreate() = true

    /** The file a URI names; SecurityException when its path leads out of the cache dir. */
    private fun fileFor(uri: Uri): File {
        val segments = uri.pathSegments
        require(segments.firstOrNull() == ROOT) { "Unable to find configured root for $uri" }
        val root = context!!.cacheDir.canonicalFile
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + "/")) {
            throw SecurityException("Resolved path jumped beyond configured root")
        }
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension.lowercase())
            ?: "application/octet-stream"

    /** Display name and size of the file, for the columns asked for (both by default). */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(columns.toTypedArray(), 1).apply {
            addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external deletes")
}
