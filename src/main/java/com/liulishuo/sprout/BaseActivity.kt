/*
 * Gives every screen the same setup and analytics behaviour: onCreate sets the subclass layout,
 * then calls initData and then initView. A page context built by initUmsContext (category, page
 * name and extra pairs) goes into each page view and action event. The page is tracked on every
 * resume, but only once a page name is set. A single loading dialog is created on demand and
 * dropped when it is hidden.
 */
package com.liulishuo.sprout

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.text.TextUtils
import com.liulishuo.brick.model.NameValueString
import com.liulishuo.analytics.Analytics
import com.liulishuo.sprout.base.BaseViewFunction
import com.liulishuo.sprout.view.LoadingDialog

abstract class BaseActivity : AppCompatActivity(), BaseViewFunction {
    private var umsPagename = ""
    private var umsCategory = ""
    /**
     * Shared base for every event, so each event gets a copy before its own keys are added and
     * those keys never leak into later events.
     */
    private val umsContextMap = HashMap<String, String>()

    private var loadingDialog: LoadingDialog? = null

    protected lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before initData and initView, so subclasses can use context inside both.
        context = this
        setContentView(getLayoutId())
        initData()
        initView()
    }

    abstract fun getLayoutId(): Int

    open fun initData() {}

    open fun initView() {}

    override fun onResume() {
        super.onResume()
        Analytics.onResume(this)
        // Runs on every resume, so coming back to this screen logs another page view.
        onRoute()
    }

    override fun onPause() {
        super.onPause()
        Analytics.onPause(this)
    }

    protected fun initUmsContext(category: String, pageName: String
                                 , vararg params: NameValueString) {
        umsCategory = category
        umsPagename = pageName
        umsContextMap["category"] = category
        umsContextMap["page_name"] = pageName
        // Params are written after the fixed keys, so a param named category or page_name replaces
        // them. Keys left from an earlier call stay in the map.
        for (p in params) {
            val key = p.name
            val value = p.value
            umsContextMap[key] = value
        }
    }

    protected fun initUmsContext(category: String, pageName: String
                                 , umsMap: Map<String, String>?) {
        umsCategory = category
        umsPagename = pageName
        umsContextMap["category"] = category
        umsContextMap["page_name"] = pageName
        umsMap?.let { if(it.isNotEmpty()) {
            for ((key, value) in it) {
                umsContextMap[key] = value
            }
        }}
    }

    /**
     * Returns a shallow copy, so callers can add keys without changing the page context.
     */
    fun cloneUmsActionContext(): HashMap<String, String>
            = umsContextMap.clone() as HashMap<String, String>

    fun onRoute() {
        if (!TextUtils.isEmpty(umsPagename)) {
            Analytics.trackPage(umsPagename, umsCategory, cloneUmsActionContext())
        }
    }

    fun doUmsAction(action: String
                    , vararg params: NameValueString) {
        val map = cloneUmsActionContext()
        // Event params override context keys of the same name; passing page_name here relabels
        // only this one event.
        for (p in params) {
            val key = p.name
            val value = p.value
            map[key] = value
        }
        Analytics.trackAction(action, map)
    }

    fun doUmsAction(action: String, umsMap: Map<String, String>?) {
        val thisMap = cloneUmsActionContext()
        umsMap?.let  { if(it.isNotEmpty()) {
            for ((key, value) in it) {
                thisMap[key] = value
            }
        }}
        Analytics.trackAction(action, thisMap)
    }

    override fun setLoading(isLoading: Boolean) = showProgress(isLoading)

    open fun showProgress(show: Boolean) {
        // After dismiss the field is set to null, so the next show builds a new dialog. Asking to
        // show while it is showing, or to hide while hidden, does nothing.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }
        if (!loadingDialog!!.isShowing && show) {
            loadingDialog!!.show()
        } else if (loadingDialog!!.isShowing && !show) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
    }
}
