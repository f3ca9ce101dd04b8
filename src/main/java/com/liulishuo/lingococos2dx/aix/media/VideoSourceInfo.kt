/*
 * Holds one raw video frame: plane buffers with their strides, size, bitrate, fps, color format
 * and camera rotation, as recyclable data. equals and hashCode compare the arrays by content and
 * use the same fields, so equal frames hash alike; cameraRotation takes part in neither.
 */
package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.RecyclerAbleData

import java.nio.ByteBuffer

/**
 * 视频源数据
 * 1：数据
 * 2：颜色格式
 */
data class VideoSourceInfo(var datas: Array<ByteBuffer>, var strides: IntArray, var width: Int, var height: Int, var bitrate: Int = 0, var fps: Int = 0, var colorFormat: ColorFormat = ColorFormat.PIXEL_FORMAT_ABGR32, var cameraRotation: Int = 0) : RecyclerAbleData() {

  override fun toString(): String {
    // Each line reports the buffer's current position(), not its capacity or its limit.
    var data = ""
    for (i in datas.indices) {
      data += "data $i size:${datas[i].position()}\n"
    }
    return "dataSize ${datas.size} strides $strides width $width height $height colorFormat $colorFormat " + "fps $fps  bitrate $bitrate \n" + data
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as VideoSourceInfo

    // Array contentEquals uses ByteBuffer.equals, which compares only the bytes remaining between
    // position and limit.
    if (!datas.contentEquals(other.datas)) return false
    if (!strides.contentEquals(other.strides)) return false
    if (width != other.width) return false
    if (height != other.height) return false
    if (bitrate != other.bitrate) return false
    if (fps != other.fps) return false
    if (colorFormat != other.colorFormat) return false

    return true
  }

  override fun hashCode(): Int {
    var result = datas.contentHashCode()
    result = 31 * result + strides.contentHashCode()
    result = 31 * result + width
    result = 31 * result + height
    result = 31 * result + bitrate
    result = 31 * result + fps
    result = 31 * result + colorFormat.hashCode()
    return result
  }

  override fun toDebugString(): String {
    // Lists each plane's capacity; three planes of 100, 25 and 25 bytes at 10x10 give
    // "VideoSourceInfo|10|10|size:3--100-25-25".
    var log = "VideoSourceInfo|$width|$height|size:${datas
            .size}-"
    datas.forEach {
      log += "-${it.capacity()}"
    }
    return log
  }
}
