/*
 * Mutable record of a texture id, its width and height, and a long option value.
 */
package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

@NativeCall
data class VideoTextureInfo(
    var textureId: Int,
    var width: Int,
    var height: Int,
    var textureOption: Long
)
