/*
 * Adds a view model to the base fragment: it is created lazily by the subclass and optionally
 * placed in the binding during `initData`. After the base `onActivityCreated` has run `initData`
 * and `initView`, three LiveData streams are observed on `viewLifecycleOwner`. Messages become
 * short toasts, launch requests go to `onActivityLaunch`, and the dialog's show flag drives the
 * loading dialog.
 */
package com.liulishuo.sprout.homepage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.liulishuo.sprout.homepage.home.model.DialogBean
import com.liulishuo.sprout.utils.ToastUtil

abstract class BaseViewModelFragment<VM : BaseViewModel, DB : ViewDataBinding> : BaseNoModelFragment<DB>() {

    /**
     * Created on first access, which is in initData when bindingVariable is set, otherwise in
     * observeViewModel.
     */
    protected val viewModel by lazy { createViewModel() }

    protected abstract fun createViewModel(): VM

    override fun inflateBinding(inflater: LayoutInflater, @LayoutRes layoutId: Int, group: ViewGroup?): DB {
        return super.inflateBinding(inflater, layoutId, group)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after super, so initData and initView have already completed and the view lifecycle
        // owner exists.
        observeViewModel()
        observeDialog()
    }

    open fun observeDialog() {
        viewModel.observeDialog(viewLifecycleOwner, Observer<DialogBean> {
            // Null emissions are ignored, so they never change the loading dialog.
            it ?: return@Observer
            toggleLoading(it.show)
        })
    }

    @Suppress("LeakingThis")
    override fun initData() {
        // Lets binding expressions that read LiveData update with the view lifecycle.
        binding?.setLifecycleOwner(viewLifecycleOwner)
        // With the default null, the view model is never put into the binding.
        bindingVariable?.let {
            binding?.setVariable(it, this.viewModel)
        }
    }

    private fun observeViewModel() {
        viewModel.messageLiveData.observe(viewLifecycleOwner, Observer { msg ->
            msg ?: return@Observer
            ToastUtil.showShort(mContext, msg)
        })
        viewModel.activityLaunchLiveData.observe(viewLifecycleOwner, Observer { params ->
            params ?: return@Observer
            onActivityLaunch(params)
        })
    }

    /**
     * No-op by default; subclasses override it to act on launch requests from the view model.
     */
    protected open fun onActivityLaunch(params: BaseViewModel.ActivityLaunch) {

    }

    /**
     * Generated binding id of the layout variable that should receive the view model.
     */
    open val bindingVariable: Int? = null
}
