package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.CocosLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A pipeline part that owns further parts: its create and release reach every part added with
 * [addFlow], in order, and an error a part reports ([notifyError]) goes up to whoever listens
 * here (the owning part, or the media service).
 */
abstract class FlowDispatch : IFlow {

    private val flows = CopyOnWriteArrayList<IFlow>()

    @Volatile
    private var errorListener: ((Exception) -> Unit)? = null

    fun addFlow(flow: IFlow) {
        flows.add(flow)
        (flow as? FlowDispatch)?.setErrorListener { notifyError(it) }
    }

    fun setErrorListener(listener: ((Exception) -> Unit)?) {
        errorListener = listener
    }

    override fun onCreate() {
        flows.forEach { it.onCreate() }
    }

    override fun onRelease() {
        flows.forEach { it.onRelease() }
    }

    protected fun notifyError(e: Exception) {
        val listener = errorListener
        if (listener != null) {
            listener(e)
        } else {
            CocosLog.e("FlowDispatch", "unhandled media error", e)
        }
    }
}
