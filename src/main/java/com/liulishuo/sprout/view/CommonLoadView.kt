/*
 * A `RelativeLayout` that shows either a loading image or a failure panel with refresh and
 * diagnose actions. `setLoadState` switches between these and hides the whole view on Success. The
 * loading drawable must be supplied through the `loading_drawable` XML attribute, or construction
 * throws.
 */
package com.liulishuo.sprout.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.setuppage.NetworkAnalyzer
import com.liulishuo.sprout.setuppage.getReportListener

class CommonLoadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, style: Int = 0) :
    RelativeLayout(context, attrs, style) {

    /**
     * Starts as Loading, but no child visibility is set until `setLoadState` is called.
     */
    private var loadState: LoadState = LoadState.Loading

    /**
     * No-op default, so a refresh tap before a listener is set does nothing.
     */
    private var refreshClick: () -> Unit = {}

    private var loadingDrawable: Drawable? = null
    private var failedDrawable: Drawable? = null

    init {
        // With `attachToRoot` true, the layout's children become children of this view, which lets
        // the `findViewById` calls below find them.
        LayoutInflater.from(context).inflate(
            R.layout.layout_common_load_view,
            this, true
        )

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.CommonLoadView
        )
        // The drawables must be read before `recycle`, and before `initView`, which checks
        // `loadingDrawable`.
        loadingDrawable = typedArray.getDrawable(R.styleable.CommonLoadView_loading_drawable)
        failedDrawable = typedArray.getDrawable(R.styleable.CommonLoadView_fail_drawable)
        typedArray.recycle()

        initView()
    }

    private fun initView() {
        // This fires for a view built in code with null attrs, or for an XML use that leaves out
        // `loading_drawable`.
        if (loadingDrawable == null) {
            throw Exception("Please indicate the loading resource")
        }
        findViewById<ImageView>(R.id.iv_common_loading).setImageDrawable(loadingDrawable)

        findViewById<TextView>(R.id.tv_network_debug).text =
            Html.fromHtml(
                "网络开小差了，请刷新重试!" +
                        "<font color='#FBC025'>去诊断</font>"
            )

        findViewById<TextView>(R.id.tv_network_debug).setOnClickListener {
            // Diagnosis is delegated to `NetworkAnalyzer` with the listener that
            // `getReportListener` provides.
            NetworkAnalyzer.checkReportResult(getReportListener())
        }

        findViewById<TextView>(R.id.tv_fail_refresh).setOnClickListener {
            // Reads `refreshClick` at click time, so a listener set after `initView` still takes
            // effect.
            refreshClick.invoke()
        }
    }

    fun setLoadState(loadState: LoadState) {
        this.loadState = loadState
        when (this.loadState) {
            LoadState.Loading -> {
                visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_common_loading).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_fail_root).visibility = View.GONE
            }
            LoadState.Failed -> {
                visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_common_loading).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_fail_root).visibility = View.VISIBLE
            }
            LoadState.Success -> {
                // Only the outer view is hidden here; a later Loading or Failed call makes it
                // visible again and resets the child visibilities.
                visibility = View.GONE
            }
        }
    }

    fun setOnRefreshClickListener(refreshClick: () -> Unit) {
        this.refreshClick = refreshClick
    }

    enum class LoadState {
        Loading,
        Success,
        Failed
    }
}
