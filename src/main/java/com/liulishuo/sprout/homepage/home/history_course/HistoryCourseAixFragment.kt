/*
 * Shows the aix course history as an expandable list driven by HistoryCourseAixViewModel. initData
 * asks the view model to request its data. initView logs a show_aix event, attaches the view
 * model's list adapter and sends expand and collapse events back to the view model.
 */
package com.liulishuo.sprout.homepage.home.history_course

import android.widget.ExpandableListView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.sprout.BR
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.BaseViewModelFragment

class HistoryCourseAixFragment : BaseViewModelFragment<HistoryCourseAixViewModel, ViewDataBinding>() {

    // Data-binding variable id of the view model
    override val bindingVariable: Int? get() {
        return BR.viewModel
    }

    /**
     * ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
     * configuration changes.
     */
    override fun createViewModel(): HistoryCourseAixViewModel {
        return ViewModelProviders.of(this)
            .get(HistoryCourseAixViewModel::class.java)
    }

    override val layoutId: Int get() {
        return R.layout.fragment_history_course_aix
    }

    override fun initData() {
        super.initData()
        viewModel.request()
    }

    override fun initView() {
        UmsHelper.trackAction(
            "show_aix", mapOf(
                "category" to "course",
                "page_name" to "learned"))

        // The adapter comes from the view model, so the list shows the same data the view model
        // requests.
        val adapter = viewModel.getListAdapter()
        adapter.setContext(mContext)
        requireView().findViewById<ExpandableListView>(R.id.elv_aix_history).setAdapter(adapter)

        requireView().findViewById<ExpandableListView>(R.id.elv_aix_history).apply {
            // Each listener gets the group position; expanding group 0 calls toggleGroup(0, true),
            // and collapsing it calls toggleGroup(0, false).
            setOnGroupExpandListener {
                viewModel.toggleGroup(it, true)
            }

            setOnGroupCollapseListener {
                viewModel.toggleGroup(it, false)
            }
        }

    }

}
