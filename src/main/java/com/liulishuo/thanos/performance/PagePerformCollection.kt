/*
 * Measures how long each activity or fragment takes to first draw and, for pages implementing
 * ThanosDataLoadable, to draw again once their data is marked loaded. Lifecycle callbacks create a
 * PagePerformBean per page object in a shared map. Content views are wrapped in a ThanosRootView
 * bound to that page, and onHostDraw receives the view and its host page to stamp times. When a
 * page's measurement completes, its root view's callback is cleared, non-activity beans are
 * dropped and the handler reports the bean. Nothing is recorded until register installs the
 * lifecycle and app-state listeners.
 */
package com.liulishuo.thanos.performance

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.liulishuo.thanos.performance.annotation.PerformanceMonitor
import com.liulishuo.thanos.performance.view.ThanosRootView
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.interfaces.ApplicationStateListener
import com.liulishuo.thanossdk.interfaces.IActivityLifeCycleListener
import com.liulishuo.thanossdk.interfaces.IFragmentLifeCycleListener
import com.liulishuo.thanossdk.interfaces.IRegister
import com.liulishuo.thanossdk.model.PagePerformanceStrategy
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okio.ByteString
import thanos.Thanos

object PagePerformCollection : PageHookInterface, ApplicationStateListener,
        IActivityLifeCycleListener, IFragmentLifeCycleListener, IRegister {

    //default handler
    private var handler: CollectionHandler? = DefaultCollectionHandler()

    /**
     * Keyed by the page object itself, an activity or a fragment, so two instances of one class
     * are tracked separately.
     */
    private val beans = mutableMapOf<Any, PagePerformBean>()

    /**
     * Maps a class name to whether the class carries PerformanceMonitor; misses are cached too, so
     * reflection runs once per class.
     */
    private val annotationCache = mutableMapOf<String, Boolean>()

    private val drawCallBack = object : ThanosRootView.DrawCallBack {

        override fun onHostDraw(view: ThanosRootView, host: Any) {
            // Draws of a host without a bean are ignored, whether it was never monitored or was
            // already reported and removed.
            val bean = beans[host]
            if (bean != null) {
                // The first draw always counts as appearance. If markDataLoaded runs before that
                // draw, the first draw still only stamps didAppearTime and the next draw stamps
                // finishedDisplayTime; a stamped finish is never overwritten.
                if (bean.didAppearTime == 0L) {
                    onDidAppear(host, view, bean)
                } else if (bean.needLoadData && bean.dataLoaded &&
                        bean.finishedDisplayTime == 0L) {
                    onFinishedDisplay(host, view, bean)
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, time: Long, pageId: String?) {
        super.onActivityCreated(activity, time, pageId)
        ThanosSelfLog.e("PagePerformCollection") { "activity created" }
        //onCreate is the earliest time provided
        createBean(activity, time, pageId)
    }

    override fun onActivityDestroyed(activity: Activity, time: Long, pageId: String?) {
        super.onActivityDestroyed(activity, time, pageId)
        //remove bean when activity destroy
        beans.remove(activity)
    }


    /**
     * Returns true only when it has already called activity.setContentView itself; activities
     * without a bean, or unmonitored ones, get false and nothing is inflated.
     */
    override fun onSetContentView(activity: Activity, layoutId: Int): Boolean {
        if (!beans.containsKey(activity)) return false
        if (shouldMonitor(activity)) {
            ThanosSelfLog.e("PagePerformCollection") { "activity intercept setContentView" }
            //wrap a wrapper view
            //inflate the real content view and put in the wrapper
            val wrapper = ThanosRootView(activity, activity)
            // Inflating against the wrapper with attachToRoot false gives the layout root layout
            // params generated by the wrapper without adding it yet.
            val layoutView = LayoutInflater.from(activity).inflate(layoutId, wrapper, false)
            // A layout that is already a ThanosRootView, or whose root has a String tag starting
            // with "layout", is set as is, without a wrapper.
            if (layoutView !is ThanosRootView && !isLayoutTagged(layoutView)) {
                wrapper.addView(layoutView)
            } else {
                activity.setContentView(layoutView)
                return true
            }
            //use the wrapper as real content view
            activity.setContentView(wrapper)
            return true
        }
        return false
    }

    override fun onSetContentView(activity: Activity, clientView: View): View {
        // An existing ThanosRootView is never wrapped again; it only gains this activity as host
        // if it had none.
        if (clientView is ThanosRootView) {
            //set the host if the root view has none
            if (clientView.host == null) {
                clientView.host = activity
            }
            return clientView
        }
        // Here the wrapper is returned rather than set on the activity.
        if (beans.containsKey(activity) && !isLayoutTagged(clientView) && shouldMonitor(activity)) {
            ThanosSelfLog.e("PagePerformCollection") { "activity wrap content view" }
            //wrap the real content view with a wrapper
            val rootView = ThanosRootView(activity, activity)
            rootView.addView(clientView)
            return rootView
        }
        return clientView
    }

    /**
     * A fragment's first view is the earliest point it reports, so its bean is created there.
     */
    private fun onFragmentCreated(fragment: Any, time: Long, pageId: String?) {
        ThanosSelfLog.e("PagePerformCollection") { "fragment created: ${fragment::class.java}" }
        // Unmonitored fragments get no bean, so their views are never wrapped and their draws are
        // ignored.
        if (!shouldMonitor(fragment)) return
        val hostActivity = FragmentUtil.getFragmentActivity(fragment)
        // A fragment that has no host activity gets no bean.
        if (hostActivity != null) {
            //draw the parent-children relationship for fragment
            val parent = beans[hostActivity]
            val parentPageId = parent?.pageId
            // For parent id "Main" and fragment id "List" this gives "Main#List"; a missing value
            // prints as "null", e.g. "null#List" when the activity has no bean.
            createBean(fragment, time, "$parentPageId#$pageId")
        }
    }

    override fun onCreateFragmentView(fragment: Any, time: Long, pageId: String?, view: View?): View? {
        if (view == null) {
            return view
        }
        // The bean is created on the first non-null view; later views of the same fragment keep
        // the existing bean and its original time.
        if (!beans.containsKey(fragment)) {
            onFragmentCreated(fragment, time, pageId)
        }

        if (view is ThanosRootView) {
            //set the host if the root view has none
            if (view.host == null) {
                view.host = fragment
            }
            return view
        }

        //detach the view from a previous wrapper
        val lastRootView = view.parent
        val originParent = lastRootView?.parent
        if (lastRootView is ThanosRootView) {
            lastRootView.removeView(view)
            if (originParent is ViewGroup) {
                originParent.removeView(lastRootView)
            }
        }

        // Fragments are not rechecked with shouldMonitor here; having a bean already means they
        // passed it.
        if (beans.containsKey(fragment) && !isLayoutTagged(view)) {
            ThanosSelfLog.e("PagePerformCollection") { "fragment view wrap" }
            //wrap the real content view with wrapper
            val params = view.layoutParams
            if (view is ThanosRootView) {
                return view
            }
            val wrapper = ThanosRootView(view.context, fragment)
            val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT)
            wrapper.addView(view, layoutParams)
            if (params != null) {
                wrapper.layoutParams = params
            }
            return wrapper
        }
        return view
    }

    /**
     * A fragment stopped before its measurement completes is never reported, and its next view
     * creates a fresh bean with a new time.
     */
    override fun onFragmentStopped(fragment: Any, time: Long, pageId: String?) {
        super.onFragmentStopped(fragment, time, pageId)
        //remove bean when fragment stopped
        beans.remove(fragment)
    }

    override fun onForegroundChanged(foreground: Boolean) {
        //mark background
        if (!foreground) {
            // Only going to background is recorded and the flag is never cleared, so any page
            // whose measurement spans a background period reports true.
            for (bean in beans.values) {
                bean.appOnBackground = true
            }
        }
    }

    override fun register() {
        // Listeners are installed only if the feature is enabled at this moment; shouldMonitor
        // still rechecks the flag per page.
        if (ControlFeatureStateUtils.isClientPagePerformanceEnabled()) {
            //install hooks
            ThanosActivityLifeCycle.addListener(this)
            ThanosFragmentLifeCycle.addListener(this)
            getApi().registerApplicationStateListener(this)
        }
    }

    private fun createBean(page: Any, time: Long, pageId: String?) {
        // needLoadData is fixed here by whether the page implements ThanosDataLoadable, and a page
        // created while in background starts flagged.
        val bean = PagePerformBean(
                pageId = pageId.orEmpty(),
                createTime = time,
                needLoadData = page is ThanosDataLoadable,
                appOnBackground = !getApi().isAppForeground())
        // A second creation for the same page object replaces its bean and restarts timing.
        beans[page] = bean
    }

    fun markDataLoaded(element: Any) {
        // Pages without a bean are unaffected; the finished display time is taken on the next
        // draw, not here.
        beans[element]?.apply {
            dataLoaded = true
        }
    }

    private fun onDidAppear(page: Any, view: ThanosRootView, bean: PagePerformBean) {
        bean.didAppearTime = currentTimeMicros()
        // Pages without data loading finish at first appearance; others keep the callback and bean
        // until a draw after markDataLoaded.
        if (!bean.needLoadData) {
            view.clearDrawCallBack()
            removeNonActivityBean(page)
            handler?.collectionFinish(page, bean)
        }
    }

    private fun onFinishedDisplay(page: Any, view: ThanosRootView, bean: PagePerformBean) {
        bean.finishedDisplayTime = currentTimeMicros()
        view.clearDrawCallBack()
        // Activity beans stay until the activity is destroyed, but with both times stamped a later
        // draw does nothing.
        removeNonActivityBean(page)
        handler?.collectionFinish(page, bean)
    }

    /**
     * Every page shares this one callback; it tells pages apart only by the host passed in.
     */
    fun getDrawCallBack() = drawCallBack

    private fun isLayoutTagged(view: View): Boolean {
        // Views matching this rule are never wrapped.
        return view.tag is String && (view.tag as String).startsWith("layout")
    }

    private fun shouldMonitor(page: Any): Boolean {
        if (!ControlFeatureStateUtils.isClientPagePerformanceEnabled()) {
            return false
        }
        // DEFAULT monitors every page, ANNOTATION only classes annotated with PerformanceMonitor,
        // and any other strategy none.
        return when (getApi().getPagePerformanceStrategy()) {
            PagePerformanceStrategy.DEFAULT -> true
            PagePerformanceStrategy.ANNOTATION -> {
                val key = page::class.java.name
                val cache = annotationCache[key]
                if (cache == null) {
                    val findAnnotation = page::class.java.getAnnotation(PerformanceMonitor::class.java)
                    annotationCache[key] = findAnnotation != null
                    findAnnotation != null
                } else {
                    cache
                }
            }
            else -> false
        }
    }

    private fun removeNonActivityBean(page: Any) {
        //activity beans are removed when the activity is destroyed
        if (page !is Activity) {
            beans.remove(page)
        }
    }

    /**
     * Reports by giving addCommonPropertyProvider a lambda that, for the supplied common
     * properties, builds a Thanos envelope named ClientPagePerformance around the encoded bean and
     * returns its bytes.
     */
    class DefaultCollectionHandler : CollectionHandler {

        override fun collectionFinish(any: Any, bean: PagePerformBean) {
            ThanosSelfLog.e("PagePerformCollection") { "start report for : ${bean.pageId}" }
            getApi().addCommonPropertyProvider {
                val thanos = Thanos.Builder()
                        .common_property(it)
                        .message_name("ClientPagePerformance")
                thanos.message_bytes(ByteString.of(*bean.toClientPagePerformance().encode()))
                        .build()
                        .encode()
            }
        }
    }

    /**
     * Receives the page object and its bean once that page's measurement has completed.
     */
    interface CollectionHandler {
        fun collectionFinish(any: Any, bean: PagePerformBean)
    }

    /**
     * Millisecond clock scaled to microseconds, so values are multiples of 1000, e.g. 1234 ms
     * becomes 1234000.
     */
    private fun currentTimeMicros() = System.currentTimeMillis() * 1000
}
