/*
 * A base fragment that reports a page view whenever BaseVisibilityFragment signals it has become
 * visible, but only once a page name is set. Action events are sent on a copy of the page params
 * plus per-event values. Jobs, disposables and cancel actions go to one Cancelable, which is
 * cancelled in onDestroy.
 */
package com.liulishuo.sprout.base

import android.text.TextUtils
import com.liulishuo.brick.model.NameValueString
import com.liulishuo.sprout.Cancelable
import com.liulishuo.sprout.ICancelable
import com.liulishuo.ums.UmsEvent
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job
import java.util.HashMap

open class BaseFragment : BaseVisibilityFragment(), ICancelable {
    /**
     * Page id handed to the monitoring SDK when a tab builds its view (the fragments pass it to
     * ThanosFragmentLifeCycle.onCreateView), one per fragment instance.
     */
    @JvmField
    val thanos_random_page_id_fragment_sakurajiang: String =
        javaClass.simpleName + "#" + System.identityHashCode(this) + "#" + java.util.UUID.randomUUID()

    /**
     * Owns every job, disposable and cancel action registered on this fragment.
     */
    private val cancelable = Cancelable()

    /**
     * Written by both trackPage and addParams; entries persist until the same key is written
     * again.
     */
    private var umsParams = HashMap<String, String>()
    private var pageName = ""
    private var category = ""

    protected fun trackPage(category: String, pageName: String, vararg params: NameValueString) {
        this.category = category
        this.pageName = pageName
        this.umsParams["category"] = category
        this.umsParams["page_name"] = pageName
        for (pair in params) {
            this.umsParams[pair.name] = pair.value
        }
    }


    /**
     * 记录页面参数
     *
     * @param params 参数
     */
    fun addParams(vararg params: NameValueString) {
        // Later values for the same key win; pageName and category are not touched.
        for (pair in params) {
            this.umsParams[pair.name] = pair.value
        }
    }

    /**
     * A shallow copy, so events can add keys without changing the stored params.
     */
    fun cloneUmsParams(): HashMap<String, String> = umsParams.clone() as HashMap<String, String>

    protected fun reportPageView() {
        // Unlike trackEvent, this passes the live map rather than a copy. Nothing is sent while
        // pageName is empty.
        if (!TextUtils.isEmpty(pageName)) UmsEvent.doPage(pageName, category, umsParams)
    }

    fun trackEvent(action: String, vararg params: NameValueString) {
        val clonedMap = cloneUmsParams()
        for (pair in params) {
            clonedMap[pair.name] = pair.value
        }
        UmsEvent.doAction(action, clonedMap)
    }

    fun trackEventWithMap(action: String, map: Map<String, String>?) {
        val clonedMap = cloneUmsParams()
        if (map != null && !map.isEmpty()) {
            for ((key, value) in map) {
                clonedMap[key] = value
            }
        }
        UmsEvent.doAction(action, clonedMap)
    }

    override fun notifyVisibilityChanged(visible: Boolean) {
        super.notifyVisibilityChanged(visible)
        // Only a change to visible reports; becoming hidden sends nothing.
        if (visible) {
            reportPageView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops all work registered during the fragment's life once it is destroyed.
        cancel()
    }

    override fun addJob(job: Job) = cancelable.addJob(job)

    override fun addDisposable(disposable: Disposable) = cancelable.addDisposable(disposable)

    override fun cancel() = cancelable.cancel()

    override fun addCancelAction(func: () -> Unit) = cancelable.addCancelAction(func)
}
