// Stand-in for the Zego Edu whiteboard SDK's ZegoWhiteboard: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.edu.whiteboard

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The room's whiteboards. The stand-in keeps them in memory for the process: each request returns
 * a positive sequence number at once, and its answer goes to the callback set at delivery time,
 * posted to the main looper (the app stores its listener under that number after the call
 * returns). No one else is in the room, so no whiteboard is added or changed by others and the
 * canvas callback is never called.
 */
class ZegoWhiteboard private constructor() {

    @Volatile private var callback: IZegoWhiteboardCallback? = null
    @Volatile private var canvasCallback: IZegoWhiteboardCanvasCallback? = null

    private val whiteboards = LinkedHashMap<Long, ZegoWhiteboardModel>()
    private val seq = AtomicInteger(0)
    private val ids = AtomicLong(0)

    fun setCallback(callback: IZegoWhiteboardCallback?) {
        this.callback = callback
    }

    fun setCanvasCallback(callback: IZegoWhiteboardCanvasCallback?) {
        canvasCallback = callback
    }

    /** A new, not yet created whiteboard of [type] for the app to fill. */
    fun createModel(type: Int): ZegoWhiteboardModel = ZegoWhiteboardModel(type)

    /**
     * Creates the whiteboard of [model] with the aspect ratio [aspectWidth]:[aspectHeight]; it gets
     * an id and a creation time, and onCreate answers with it.
     */
    fun create(model: ZegoWhiteboardModel, flag: Boolean, aspectWidth: Int, aspectHeight: Int): Int {
        val n = seq.incrementAndGet()
        synchronized(whiteboards) {
            model.whiteboardId = ids.incrementAndGet()
            model.createdAt = System.currentTimeMillis()
            model.setAspectRatio(aspectWidth, aspectHeight)
            whiteboards[model.whiteboardId] = model
        }
        post { callback?.onCreate(n, 0, model) }
        return n
    }

    /** Removes a whiteboard; onDestroy answers 0, or [ERROR_NOT_FOUND] for an unknown id. */
    fun destroy(whiteboardId: Long): Int {
        val n = seq.incrementAndGet()
        val removed = synchronized(whiteboards) { whiteboards.remove(whiteboardId) }
        val code = if (removed != null) 0 else ERROR_NOT_FOUND
        post { callback?.onDestroy(n, code, whiteboardId) }
        return n
    }

    /**
     * Asks for every whiteboard (read as `list`, as the app does) and returns the request's
     * number; onGetList answers with them in creation order.
     */
    val list: Int
        get() {
            val n = seq.incrementAndGet()
            val models = synchronized(whiteboards) { whiteboards.values.toTypedArray() }
            post { callback?.onGetList(n, 0, models) }
            return n
        }

    /**
     * Scrolls a whiteboard to the given fractions and PPT [step]; onScrollCanvas confirms it.
     * Returns 0 (refused) for an unknown id.
     */
    fun scrollCanvas(whiteboardId: Long, horizontalPercent: Float, verticalPercent: Float, step: Int): Int {
        synchronized(whiteboards) {
            val model = whiteboards[whiteboardId] ?: return 0
            model.horizontalPercent = horizontalPercent
            model.verticalPercent = verticalPercent
            model.step = step
        }
        val n = seq.incrementAndGet()
        post { callback?.onScrollCanvas(n, 0, whiteboardId, horizontalPercent, verticalPercent, step) }
        return n
    }

    /** Keeps [extra] (a PPT animation command) on the whiteboard; onAppendH5Extra confirms it. */
    fun appendH5Extra(whiteboardId: Long, extra: String?): Int {
        synchronized(whiteboards) {
            val model = whiteboards[whiteboardId] ?: return 0
            model.extra = extra
        }
        val n = seq.incrementAndGet()
        post { callback?.onAppendH5Extra(n, 0, whiteboardId) }
        return n
    }

    /**
     * Asks for the graphics others drew in the visible part of a whiteboard; there are none, so
     * nothing is reported.
     */
    fun loadCurrentGraphics(whiteboardId: Long, horizontalPercent: Float, verticalPercent: Float) {
    }

    /** The size of the whiteboard's content in pixels; nothing is drawn, so it is not kept. */
    fun resize(whiteboardId: Long, width: Int, height: Int) {
    }

    /** The size of the visible part in pixels; nothing is drawn, so it is not kept. */
    fun setViewportSize(whiteboardId: Long, width: Int, height: Int) {
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        /** Error code of the stand-in for a request about a whiteboard it does not hold. */
        private const val ERROR_NOT_FOUND = -1

        private val instance = ZegoWhiteboard()
        private val graphicIds = AtomicLong(0)

        @JvmStatic
        fun getInstance(): ZegoWhiteboard = instance

        internal fun nextGraphicId(): Long = graphicIds.incrementAndGet()
    }
}
