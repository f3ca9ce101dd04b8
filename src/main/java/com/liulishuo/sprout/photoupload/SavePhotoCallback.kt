/*
 * Receives the success or failure of PhotoHelper.savePhotoAndNotify copying a photo.
 */
package com.liulishuo.sprout.photoupload

import org.json.JSONException

interface SavePhotoCallback {
    @Throws(JSONException::class)
    fun onSuccess()
    fun onFailure()
}
