/*
 * Runs the tasks of one pipeline part on a single daemon thread, started when the dispatcher is
 * built. Wrapped flows post their create and release as non-droppable tasks. Wrapped consumers
 * post each frame as a droppable task holding a cloned reference, so the queue's policy decides
 * which frames survive a backlog. release posts a stop marker; the loop ends when it reaches it,
 * then clears the queue, which closes the clones of any frames still waiting.
 */
package com.liulishuo.lingococos2dx.aix.utils

import com.liulishuo.lingococos2dx.CocosLog
import com.liulishuo.lingococos2dx.aix.media.AudioSourceInfo
import com.liulishuo.lingococos2dx.aix.media.FlowDispatch
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.lingococos2dx.aix.media.VideoSourceInfo
import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference

/**
 * The [IMediaDispatcher]: one thread working through a [DropDataQueue]. Build it with
 * [build], naming the thread and choosing how frames are dropped when it falls behind.
 */
class MediaDispatcher private constructor(
    private val name: String,
    private val queue: DropDataQueue
) : IMediaDispatcher {

    @Volatile
    private var released = false

    private val lock = Any()

    /**
     * The thread starts during construction; as a daemon it does not keep the process alive.
     */
    private val thread = Thread({ work() }, name).apply {
        isDaemon = true
        start()
    }

    private fun work() {
        while (true) {
            // An interrupt ends the loop the same way the stop marker does.
            val task = try {
                queue.take()
            } catch (e: InterruptedException) {
                break
            }
            // The stop marker is compared by identity, so only the companion's own task stops the
            // thread.
            if (task === STOP) break
            // A failing task is logged and the loop goes on, so one bad frame does not end the
            // thread.
            try {
                task.run()
            } catch (e: Exception) {
                CocosLog.e(TAG, "$name task failed", e)
            }
        }
        queue.clear()
    }

    private fun post(droppable: Boolean, run: () -> Unit, drop: () -> Unit = {}) {
        queue.offer(DropDataQueue.Task(droppable, run, drop))
    }

    override fun wrapFlow(flow: FlowDispatch): FlowDispatch = object : FlowDispatch() {
        init {
            // Adding the inner flow routes the errors it reports itself up through this wrapper.
            addFlow(flow)
        }

        // Non-droppable, so create and release keep their place among the frames and are never
        // discarded. An exception thrown on the thread goes to this wrapper's error listener.
        override fun onCreate() = post(false, { runCatchingError { flow.onCreate() } })

        override fun onRelease() = post(false, { runCatchingError { flow.onRelease() } })

        private fun runCatchingError(block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                notifyError(e)
            }
        }
    }

    override fun wrapConsumer(consumer: IVideoDataConsumer): IVideoDataConsumer =
        object : IVideoDataConsumer {
            override fun consume(data: CloseableReference<VideoSourceInfo>) {
                enqueue(data) { consumer.consume(it) }
            }
        }

    override fun wrapConsumer(consumer: IAudioDataConsumer): IAudioDataConsumer =
        object : IAudioDataConsumer {
            override fun consume(bitsData: CloseableReference<AudioSourceInfo>) {
                enqueue(bitsData) { consumer.consume(it) }
            }
        }

    /** The consumer on the thread gets (and closes) a clone; the caller's reference is closed. */
    private fun <T : Any> enqueue(data: CloseableReference<T>, consume: (CloseableReference<T>) -> Unit) {
        // The check and the post share the lock with release, so no frame is queued after the stop
        // marker.
        synchronized(lock) {
            if (!released) {
                // Counting example: 1 becomes 2 after the clone, falls back to 1 when data is
                // closed below, and reaches 0 when the consumer or a drop closes the clone.
                val ref = data.clone()
                post(true, { consume(ref) }, { ref.close() })
            }
        }
        data.close()
    }

    override fun release() {
        synchronized(lock) {
            if (released) return
            released = true
            queue.offer(STOP)
        }
    }

    /** Settings of a new dispatcher. */
    class Builder internal constructor() {
        internal var name: String = "MediaDispatcher"
        /**
         * By default, once 8 droppable frames wait, the arrival of a ninth drops all 8.
         */
        internal var queue: DropDataQueue = FullDropDataQueue(8)

        fun setName(name: String) {
            this.name = name
        }

        fun setDataQueue(queue: DropDataQueue) {
            this.queue = queue
        }
    }

    companion object {
        private const val TAG = "MediaDispatcher"

        /**
         * Not droppable, so a full queue never discards the stop marker.
         */
        private val STOP = DropDataQueue.Task(false, {})

        @JvmStatic
        fun build(settings: Builder.() -> Unit): IMediaDispatcher {
            val builder = Builder().apply(settings)
            return MediaDispatcher(builder.name, builder.queue)
        }
    }
}
