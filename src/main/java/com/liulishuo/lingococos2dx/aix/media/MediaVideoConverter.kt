/*
 * Wraps an OpenGlVideoConverter, built lazily on first access, and forwards conversion, onCreate
 * and onRelease to it unchanged.
 */
package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

/**
 * 转换视频数据为纹理 通过gpu加速
 */
@NativeCall class MediaVideoConverter : IVideoConverter {

  private val openGlVideoConverter:OpenGlVideoConverter by lazy { OpenGlVideoConverter()  }

  override fun convert(data: VideoSourceInfo): VideoTextureInfo = openGlVideoConverter.convert(data)

  override fun onRelease() {
    openGlVideoConverter.onRelease()
  }

  override fun onCreate() = openGlVideoConverter.onCreate()

}
