/*
 * Base fragment that inflates a data-binding layout from `layoutId` and hands the root view back,
 * wrapped by page tracking when `FragmentUtil.isFragment` says so. Once the activity is created,
 * it records the host activity and runs `initData` and then `initView`, so subclasses can rely on
 * `binding` being set. A single loading dialog is created lazily and shown or dismissed through
 * `toggleLoading`. That dialog is also dismissed whenever the fragment reports itself invisible,
 * and the binding is unbound in `onDestroy`.
 */
package com.liulishuo.sprout.homepage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.utils.dismissDialog
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.HomeLoadingDialog
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils

abstract class BaseNoModelFragment<DB : ViewDataBinding> : BaseFragment() {
    /**
     * Set in onAttach; reading it before the fragment is attached throws, since it is lateinit.
     */
    protected lateinit var mContext: Context
    protected var hostActivity: FragmentActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun notifyVisibilityChanged(visible: Boolean) {
        super.notifyVisibilityChanged(visible)
        if (!visible) {
            // Hiding the page also dismisses any loading dialog, so it does not stay over whatever
            // becomes visible.
            toggleLoading(false)
        }
    }

    protected var binding: DB? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = inflateBinding(inflater, layoutId, container)
        val view = binding!!.root
        // Page tracking wraps the root view of tracked fragments
        return if (FragmentUtil.isFragment(this)) {
            ThanosFragmentLifeCycle.onCreateView(
                    this,
                    TimeUtils.currentTimeMicros(),
                    this.thanos_random_page_id_fragment_sakurajiang,
                    view
            )
        } else {
            view
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostActivity = activity
        // Both hooks run after onCreateView, so binding is already set, and data setup always
        // precedes view setup.
        initData()
        initView()
    }

    protected open fun inflateBinding(inflater: LayoutInflater, @LayoutRes layoutId: Int, group: ViewGroup?): DB {
        // attachToParent is false because the fragment framework adds the returned view to the
        // container itself.
        return DataBindingUtil.inflate(inflater, layoutId, group, false)
    }

    protected abstract val layoutId: Int

    protected abstract fun initData()

    protected abstract fun initView()

    private var loadingDialog: HomeLoadingDialog? = null

    protected open fun toggleLoading(visible: Boolean) {
        // Does nothing while the fragment has no context, for example after it is detached.
        context?.let {
            // The dialog is reused across calls, so a dismiss acts on the same instance an earlier
            // call showed. The first call creates it even when it only dismisses.
            val dialog = loadingDialog ?: HomeLoadingDialog(it)

            if (visible) dialog.showDialog()
            else dialog.dismissDialog()

            loadingDialog = dialog
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        binding?.unbind()
    }
}
