/*
 * Both methods write a JPEG into a per-package folder under the public Pictures directory:
 * saveBitmap compresses an in-memory bitmap, while savePhotoAndNotify copies the bytes of an
 * existing file. Each builds the same folder path, names the file from the current millisecond
 * clock, shows a short toast with the outcome, and broadcasts a media-scanner scan request for the
 * new file's URI. savePhotoAndNotify also reports to a SavePhotoCallback, calling onSuccess before
 * the toast and the broadcast.
 */
package com.liulishuo.sprout.photoupload

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.ToastUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

/**
 * Saves images into a folder named after the app package in the shared Pictures folder, which
 * scoped storage lets an app write without a storage permission, then asks the media scanner to
 * index each new file.
 */
object PhotoHelper {

    fun saveBitmap(context: Context, bitmap: Bitmap) {
        val storePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath +
                File.separator + context.packageName
        val dir = File(storePath)
        // mkdir creates only the last folder level and its result is ignored; if the folder is
        // still missing, opening the output stream throws and the catch below shows the failure
        // toast.
        if (!dir.exists()) {
            dir.mkdir()
        }
        // Two saves in the same millisecond get the same name, and FileOutputStream truncates the
        // existing file, so the second save overwrites the first.
        val fileName: String = System.currentTimeMillis().toString() + ".jpg"
        val file = File(dir, fileName)
        try {
            // use closes the stream even if compress throws, and the block returns compress's
            // result so the toast reflects the encode, not the close.
            val isSuccess = FileOutputStream(file).use { fos ->
                val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos)
                fos.flush()
                compressed
            }
            val uri: Uri = Uri.fromFile(file)
            if (isSuccess) {
                ToastUtil.showShort(context, context.getString(R.string.save_success))
            } else {
                ToastUtil.showShort(context, context.getString(R.string.save_fail))
            }
            // Sent whether compress returned true or false.
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    uri
                )
            )

        } catch (e: IOException) {
            // Only IOException is caught here; any other exception propagates to the caller
            // without a toast.
            ToastUtil.showShort(context, context.getString(R.string.save_fail))
            e.printStackTrace()
        }
    }

    fun savePhotoAndNotify(context: Context, filePath: String, callback: SavePhotoCallback) {
        val storePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath +
                File.separator + context.packageName
        val dir = File(storePath)
        if (!dir.exists()) {
            dir.mkdir()
        }
        val fileName: String = System.currentTimeMillis().toString() + ".jpg"
        val file = File(dir, fileName)
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        // Any Exception, including one thrown from callback.onSuccess (it declares JSONException),
        // lands in the catch, so onSuccess can be followed by onFailure and the failure toast.
        try {
            // If the source path cannot be opened, this throws before outChannel is assigned,
            // leaving it null for the finally block.
            inChannel = FileInputStream(File(filePath)).channel
            outChannel = FileOutputStream(file).channel
            outChannel.transferFrom(inChannel, 0, inChannel.size())
            callback.onSuccess()
            val uri: Uri = Uri.fromFile(file)
            ToastUtil.showShort(context, context.getString(R.string.save_success))
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    uri
                )
            )
        } catch (e: Exception) {
            callback.onFailure()
            ToastUtil.showShort(context, context.getString(R.string.save_fail))
        } finally {
            // Safe calls are needed because either channel may still be null when opening fails
            // partway.
            inChannel?.close()
            outChannel?.close()
        }
    }
}
