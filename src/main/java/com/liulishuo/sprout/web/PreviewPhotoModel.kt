package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable
import java.util.ArrayList

/**
 * 图片预览model
 **/
data class PreviewPhotoModel(
        var current:Int,
        var images:ArrayList<String>
):SPKeepable
