package com.liulishuo.sprout.photoupload.clip

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Starts the crop of a picture for UploadPhotoActivity. The result comes back to the caller's
 * onActivityResult with request code [REQUEST_CROP] and the cropped file's Uri under
 * [EXTRA_OUTPUT_URI], the key the caller reads.
 */
object MyTool {
    const val REQUEST_CROP = 69
    const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
    const val EXTRA_INPUT_URI = "input_uri"
    const val EXTRA_BUILDER = "photo_builder"

    @JvmStatic
    fun startCrop(activity: Activity, sourceUri: Uri, builder: BasePhotoBuilder) {
        val intent = Intent(activity, CropActivity::class.java)
            .putExtra(EXTRA_INPUT_URI, sourceUri)
            .putExtra(EXTRA_BUILDER, builder)
        activity.startActivityForResult(intent, REQUEST_CROP)
    }
}
