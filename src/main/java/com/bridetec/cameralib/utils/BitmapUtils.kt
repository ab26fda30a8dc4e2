package com.bridetec.cameralib.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import java.io.IOException

object BitmapUtils {

    private const val TAG = "BitmapUtils"

    /**
     * Returns a mutable copy of bitmap with text drawn in its bottom-right corner; bitmap itself is
     * left unchanged. The font is read from the app's assets when fontAssetName is given.
     */
    fun drawTextOnBitmap(context: Context, bitmap: Bitmap, text: String, fontAssetName: String? = null): Bitmap {
        val result = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.RIGHT
        paint.setShadowLayer(2f, 1f, 1f, Color.DKGRAY)
        if (fontAssetName != null) {
            paint.typeface = Typeface.createFromAsset(context.assets, fontAssetName)
        }
        paint.textSize = result.width / 14f
        val margin = paint.textSize / 2f
        // Shrinks the text when it would not fit between the margins.
        val textWidth = paint.measureText(text)
        if (textWidth > result.width - 2 * margin) {
            paint.textSize = paint.textSize * (result.width - 2 * margin) / textWidth
        }
        Canvas(result).drawText(text, result.width - margin, result.height - margin, paint)
        return result
    }

    /**
     * The EXIF orientation of the picture behind uri, ORIENTATION_NORMAL when it cannot be read.
     */
    fun getOrientationExif(context: Context, uri: Uri?): Int {
        if (uri == null) {
            return ExifInterface.ORIENTATION_NORMAL
        }
        return try {
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: IOException) {
            Log.e(TAG, "Cannot read the EXIF orientation of $uri", e)
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    /**
     * Turns bitmap upright for an EXIF orientation; returns bitmap itself for normal or unknown
     * orientations, otherwise a new bitmap.
     */
    fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
