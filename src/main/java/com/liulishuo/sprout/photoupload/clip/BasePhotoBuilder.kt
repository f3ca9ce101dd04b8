package com.liulishuo.sprout.photoupload.clip

import java.io.Serializable

/**
 * The crop settings UploadPhotoActivity asks for (crop to a fixed cell size, circular overlay),
 * carried to [CropActivity] by [MyTool.startCrop]. The setters return the builder so that they
 * chain.
 */
class BasePhotoBuilder : Serializable {
    /** Crop in this app rather than in another app's crop screen. */
    var isUseOwnCrop: Boolean = true
    /** Let the user pick the crop frame freely (not offered: the crop is centred). */
    var isCustomCrop: Boolean = false
    var autoScaleEnabled: Boolean = true
        private set
    var cropMode: Int = 0
        private set
    var cellWidth: Int = 0
        private set
    var cellHeight: Int = 0
        private set
    var circleDimmedLayer: Boolean = false
        private set

    fun setAutoScaleEnabled(enabled: Boolean): BasePhotoBuilder = apply { autoScaleEnabled = enabled }

    fun setCropMode(mode: Int): BasePhotoBuilder = apply { cropMode = mode }

    /** Crops to a width:height frame and scales the result to exactly width x height pixels. */
    fun useCellCrop(width: Int, height: Int): BasePhotoBuilder = apply {
        cellWidth = width
        cellHeight = height
    }

    fun setCircleDimmedLayer(circle: Boolean): BasePhotoBuilder = apply { circleDimmedLayer = circle }
}
