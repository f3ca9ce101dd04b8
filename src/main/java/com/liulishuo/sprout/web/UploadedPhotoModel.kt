/*
 * Data class pairing mutable success and error strings, marked SPKeepable.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class UploadedPhotoModel(
        var success:String,
        var error:String
)
    :SPKeepable
