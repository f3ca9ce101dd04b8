/*
 * Converts raw video frames to textures in native code held through the handle nativeData.
 * onCreate must run before convert, since it stores the handle that createNativeConvert returns;
 * onRelease passes the same handle to releaseNativeConvert. convert throws NullPointerException if
 * the native call returns null.
 */
package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

import java.nio.ByteBuffer

/**
 * 通过native OpenGL把视频源数据转换为纹理
 */
@NativeCall class OpenGlVideoConverter {

    private var cacheVideoTexture: VideoTextureInfo? = null


    private var nativeData: Long = 0

    @Suppress("unused")
    @NativeCall fun createNativeTextureObj(textureNative: Long, width: Int, height: Int, textureId: Int): VideoTextureInfo {
        if (cacheVideoTexture == null) {
            cacheVideoTexture = VideoTextureInfo(textureId, width, height, textureNative)
        } else {
            cacheVideoTexture!!.width = width
            cacheVideoTexture!!.height = height
            cacheVideoTexture!!.textureId = textureId
            cacheVideoTexture!!.textureOption = textureNative
        }
        return cacheVideoTexture!!
    }

    fun onRelease() {
        releaseNativeConvert(nativeData)
    }

    fun onCreate() {
        nativeData = createNativeConvert()
    }

    fun convert(data: VideoSourceInfo): VideoTextureInfo =
      convertNative(nativeData,
        data.width, data.height,
        data.colorFormat.ordinal,
        data.datas, data.strides,
        data.cameraRotation)!!

  external private fun convertNative(nativeRef: Long, width: Int, height: Int, colorFormat: Int, datas: Array<ByteBuffer>, strides: IntArray, cameraRotation: Int): VideoTextureInfo?
    external private fun createNativeConvert(): Long

    external private fun releaseNativeConvert(nativeRef: Long)

    companion object {
        @JvmStatic external fun recycleTexture(textureNative: Long)
    }
}
