/*
 * Lists learned phonics courses in an ExpandableListView whose adapter and data belong to
 * HistoryCoursePhonicsViewModel. initData starts the view model's request, and initView logs a
 * show event, gives the adapter the context and attaches it. Group expand and collapse events go
 * back to toggleExpand. Each viewModel cast relies on createViewModel returning that view model
 * type.
 */
package com.liulishuo.sprout.homepage.home.history_course

import android.widget.ExpandableListView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.sprout.BR
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.BaseViewModelFragment

class HistoryCoursePhonicsFragment : BaseViewModelFragment<BaseViewModel, ViewDataBinding>() {
    override fun createViewModel(): BaseViewModel {
        return initViewModel()
    }

    override val bindingVariable: Int? = BR.viewModel

    override val layoutId = R.layout.fragment_history_course_phonics

    override fun initData() {
        super.initData()
        (viewModel as HistoryCoursePhonicsViewModel).request()
    }

    override fun initView() {
        UmsHelper.trackAction(
                action = "show_phonics",
                map = mapOf("category" to "course", "page_name" to "learned")
        )

        // view!! throws if initView runs before the view is created or after it is destroyed.
        view!!.findViewById<ExpandableListView>(R.id.expandListView).setAdapter(((viewModel as HistoryCoursePhonicsViewModel).listAdapter
            .apply { setContext(mContext) }))

        // Expanding passes true and collapsing passes false, together with the group position.
        view!!.findViewById<ExpandableListView>(R.id.expandListView).setOnGroupExpandListener { groupPosition -> (viewModel as HistoryCoursePhonicsViewModel).toggleExpand(groupPosition, true)}
        view!!.findViewById<ExpandableListView>(R.id.expandListView).setOnGroupCollapseListener { groupPosition -> (viewModel as HistoryCoursePhonicsViewModel).toggleExpand(groupPosition, false)}

    }

    protected fun initViewModel(): HistoryCoursePhonicsViewModel {
        return ViewModelProviders.of(this).get(HistoryCoursePhonicsViewModel::class.java)
    }


}
