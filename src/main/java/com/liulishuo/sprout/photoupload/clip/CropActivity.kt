package com.liulishuo.sprout.photoupload.clip

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import com.liulishuo.sprout.utils.SproutLog
import java.io.File
import java.io.FileOutputStream

/**
 * Crops the picture [MyTool.startCrop] names to the builder's cell: the largest centred frame of
 * the cell's aspect, scaled to the cell size, saved as a JPEG in the cache. No crop library is
 * served, so the frame is not adjustable by hand. Answers RESULT_OK with the file's Uri, or
 * RESULT_CANCELED when the picture cannot be read.
 */
class CropActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = intent.getParcelableExtra<Uri>(MyTool.EXTRA_INPUT_URI)
        val builder = intent.getSerializableExtra(MyTool.EXTRA_BUILDER) as? BasePhotoBuilder ?: BasePhotoBuilder()
        val output = input?.let { runCatching { crop(it, builder) }.onFailure { e -> SproutLog.e(TAG, "crop failed", e) }.getOrNull() }
        if (output != null) {
            setResult(RESULT_OK, Intent().putExtra(MyTool.EXTRA_OUTPUT_URI, Uri.fromFile(output)))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun crop(input: Uri, builder: BasePhotoBuilder): File? {
        val source = contentResolver.openInputStream(input)?.use { BitmapFactory.decodeStream(it) } ?: return null
        val targetW = if (builder.cellWidth > 0) builder.cellWidth else source.width
        val targetH = if (builder.cellHeight > 0) builder.cellHeight else source.height
        // The largest frame of the target aspect that fits in the source, centred.
        var frameW = source.width
        var frameH = (frameW.toLong() * targetH / targetW).toInt()
        if (frameH > source.height) {
            frameH = source.height
            frameW = (frameH.toLong() * targetW / targetH).toInt()
        }
        val framed = Bitmap.createBitmap(source, (source.width - frameW) / 2, (source.height - frameH) / 2, frameW, frameH)
        val scaled = Bitmap.createScaledBitmap(framed, targetW, targetH, true)
        val file = File(cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    companion object {
        private const val TAG = "CropActivity"
    }
}
