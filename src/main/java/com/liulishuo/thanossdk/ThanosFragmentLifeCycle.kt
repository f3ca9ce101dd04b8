package com.liulishuo.thanossdk

import android.view.View
import com.liulishuo.thanossdk.interfaces.IFragmentLifeCycleListener

/**
 * Dispatches the fragment lifecycle calls that instrumented fragments make to the collectors
 * (page performance, user behaviour), as ThanosActivityLifeCycle does for activities. Timestamps
 * are in microseconds (TimeUtils.currentTimeMicros).
 */
object ThanosFragmentLifeCycle {

    /**
     * Not synchronized; listeners run in registration order.
     */
    private val listeners = mutableListOf<IFragmentLifeCycleListener>()

    fun addListener(listener: IFragmentLifeCycleListener) {
        listeners.add(listener)
    }

    /**
     * Called with the view a fragment's onCreateView made; each listener may tag or wrap it, and
     * the fragment returns the result instead of its own view.
     */
    fun onCreateView(fragment: Any, timestamp: Long, pageId: String?, view: View?): View? {
        var result = view
        for (listener in listeners) {
            result = listener.onCreateFragmentView(fragment, timestamp, pageId, result)
        }
        return result
    }

    fun onHiddenChanged(fragment: Any, timestamp: Long, pageId: String?, hidden: Boolean) {
        listeners.forEach { it.onFragmentHiddenChanged(fragment, timestamp, pageId, hidden) }
    }
}
