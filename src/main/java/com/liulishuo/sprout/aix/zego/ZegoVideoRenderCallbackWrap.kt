package com.liulishuo.sprout.aix.zego

import com.liulishuo.lingococos2dx.aix.media.ColorFormat
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.lingococos2dx.aix.media.VideoSourceInfo
import com.liulishuo.lingococos2dx.aix.utils.RecycleDataPool
import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference
import com.zego.zegoavkit2.videorender.ZegoExternalVideoRender
import java.nio.ByteBuffer

/**
 * Hands the frames the engine renders externally to the player of their stream: a player adds a
 * consumer for its stream id, and each frame of that stream is copied into a pooled
 * VideoSourceInfo and given to it. Frames of streams without a consumer are dropped.
 */
class ZegoVideoRenderCallbackWrap {
    private val consumers = HashMap<String, IVideoDataConsumer>()

    fun addConsumer(streamId: String, consumer: IVideoDataConsumer) {
        synchronized(consumers) { consumers[streamId] = consumer }
    }

    fun removeConsumer(streamId: String) {
        synchronized(consumers) { consumers.remove(streamId) }
        ZegoExternalVideoRender.enableVideoRender(false, streamId)
    }

    /**
     * One RGBA frame of [streamId], [size] bytes of [data].
     */
    fun onVideoFrame(streamId: String, data: ByteArray, size: Int, width: Int, height: Int, strides: IntArray) {
        val consumer = synchronized(consumers) { consumers[streamId] } ?: return
        val key = "VideoSourceInfo|$width|$height|size:1--$size"
        val info = RecycleDataPool.getPool(VideoSourceInfo::class.java).obtain(key, {
            VideoSourceInfo(arrayOf(ByteBuffer.allocateDirect(size).apply { put(data, 0, size) }),
                strides.clone(), width, height, 0, 0, ColorFormat.PIXEL_FORMAT_RGBA32)
        }, {
            it.width = width
            it.height = height
            it.strides = strides.clone()
            it.datas[0].clear()
            it.datas[0].put(data, 0, size)
        })
        val reference = CloseableReference.of(info)
        consumer.consume(reference)
        reference.close()
    }

    fun release() {
        val streams = synchronized(consumers) { consumers.keys.toList().also { consumers.clear() } }
        streams.forEach { ZegoExternalVideoRender.enableVideoRender(false, it) }
    }
}
