/*
 * Shows one of two child fragments inside R.id.history_content, chosen by the tab index that
 * HistoryCourseViewModel publishes. A child is built only the first time its index is picked.
 * After that it is found again by tag, and an unselected child is hidden rather than removed.
 * lastIndex records the shown index, is written to the saved state bundle, and is read back in
 * onActivityCreated before the first switch.
 */
package com.liulishuo.sprout.homepage.home.history_course

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.sprout.BR
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.BaseViewModelFragment

class HistoryCourseFragment : BaseViewModelFragment<BaseViewModel, ViewDataBinding>() {

    /**
     * -1 means no child is shown yet, so the first switchFragment call skips the hide step.
     */
    private var lastIndex = -1
    /**
     * A list position is a tab index: the first element of each pair is the child's tag, and the
     * second builds a new instance.
     */
    private val fragmentCreators: List<Pair<String, () -> Fragment>> = listOf(
            Pair("historyAixFragment") { HistoryCourseAixFragment() },
            Pair("historyPhonicsFragment") { HistoryCoursePhonicsFragment() }
    )

    override fun initView() {
    }

    override val layoutId = R.layout.fragment_history_course

    override val bindingVariable: Int? = BR.viewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // fragment暂存和恢复处理方法
        lastIndex = savedInstanceState?.getInt("lastIndex") ?: -1
        // A fresh start shows index 0. After a restore to, say, 1, switchFragment(1) returns at
        // once, so the children keep the hidden or shown state the manager restored.
        switchFragment(if (lastIndex != -1) lastIndex else 0)

        trackPage("course", "learned")
    }

    private fun switchFragment(targetIndex: Int) {
        val manager = childFragmentManager

        // Selecting the tab that is already shown does nothing.
        if (lastIndex == targetIndex) {
            return
        }

        with(manager.beginTransaction()) {

            val (tag, creator) = fragmentCreators[targetIndex]
            // The tag lookup reuses an existing or restored instance; creator runs, and is added
            // in this same transaction, only when none is found.
            val targetFragment = (manager.findFragmentByTag(tag)
                    ?: creator().also {
                        add(R.id.history_content, it, tag)
                    })

            if (lastIndex != -1) {
                // 从 fragmentCreators 中获取上一个 index 对应的 fragment 并隐藏
                manager.findFragmentByTag(fragmentCreators[lastIndex].first)?.let {
                    hide(it)
                }
            }

            show(targetFragment)
            // This commit goes through even after the state is saved, though such a change can
            // then be lost.
            commitAllowingStateLoss()
        }

        // This is set after the commit so the next switch hides the child shown now.
        lastIndex = targetIndex
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("lastIndex", lastIndex)
    }

    override fun createViewModel(): BaseViewModel {
        return initViewModel()
    }

    protected fun initViewModel(): HistoryCourseViewModel {
        return ViewModelProviders.of(this).get(HistoryCourseViewModel::class.java).apply {
            // A null tab value falls back to index 0.
            getSelectedData().observe(
                    this@HistoryCourseFragment,
                    Observer { switchFragment(it ?: 0) })
        }
    }
}
