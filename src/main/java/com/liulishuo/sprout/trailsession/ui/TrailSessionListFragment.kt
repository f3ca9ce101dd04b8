/*
 * Shows a scrollable list of trial-session items and keeps it in step with a
 * TrailSessionViewModel. The view model is created lazily through an inline factory and given a
 * cache config. onViewCreated builds an ItemAdapter whose three item view models share the
 * fragment's view model as container host. It then starts two collectors: one turns state
 * emissions into load-view states and adapter lists, the other passes side effects on. Whenever
 * the fragment becomes visible it asks the view model to reload silently.
 */
package com.liulishuo.sprout.trailsession.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemAdapter
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemType
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.mvi.CacheConfig
import com.liulishuo.sprout.mvi.CommonPageState
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionListSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionListState
import com.liulishuo.sprout.trailsession.TrailSessionRepositoryImpl
import com.liulishuo.sprout.trailsession.TrailSessionViewModel
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.view.CommonLoadView
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.coroutines.flow.collect

private const val TAG = "TrailSessionListUI"

class TrailSessionListFragment : BaseFragment() {
    /**
     * Being lazy, the provider is first queried when the view model is first used. The factory
     * ignores modelClass and always builds a TrailSessionViewModel cast to T, so it only serves
     * that class.
     */
    private val viewModel: TrailSessionViewModel by lazy {
        ViewModelProvider(this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    return TrailSessionViewModel(
                        TrailSessionRepositoryImpl
                    ) as T
                }

            })[TrailSessionViewModel::class.java].apply {
            // This runs on the first access in each fragment instance, so it is set again even
            // when the provider hands back an existing view model.
            cacheConfig = CacheConfig(
                cacheKey = "TrailSessionListFragment",
                kClazz = TrailSessionListState.Success::class
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_trailsession_list, container, false
        )
        // Page tracking wraps the inflated view when enabled for this fragment
        return if (FragmentUtil.isFragment(this)) {
            ThanosFragmentLifeCycle.onCreateView(
                this, TimeUtils.currentTimeMicros(), thanos_random_page_id_fragment_sakurajiang, view
            )
        } else {
            view
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = ItemAdapter(requireContext())
        // All three item view models get the same container host, so actions raised inside list
        // items reach this fragment's view model.
        adapter.registerViewModel(
            ItemType.TrailSessionAix, TrailSessionAixViewModel(launchPreSaleWhenExpired = false).also {
                it.setContainerHost(viewModel)
            })
        adapter.registerViewModel(
            ItemType.TrailSessionPhonics, TrailSessionPhonicsViewModel(launchPreSaleWhenExpired = false).also {
                it.setContainerHost(viewModel)
            })
        adapter.registerViewModel(
            ItemType.TrailSessionHeader, TrailHeaderViewModel().also {
                it.setContainerHost(viewModel)
            })

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(context)
        // With no item animator, a list replaced by submitList on each Success emission is redrawn
        // without change animations.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = null

        // Retry from the load view calls loadPageData, not the silent loadData used when the
        // fragment becomes visible.
        requireView().findViewById<CommonLoadView>(R.id.clv_trial_page)
            .setOnRefreshClickListener { viewModel.loadPageData() }

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            activity?.finish()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // launchWhenCreated suspends the collector while the lifecycle is below CREATED.
        // lifecycleScope cancels it when the fragment is destroyed.
        lifecycleScope.launchWhenCreated {
            viewModel.container.stateFlow.collect { state ->
                SproutLog.d(TAG, "stateFlow collect $state")
                // There is no else branch, so a state of any other type is logged and leaves the
                // screen unchanged.
                when (state) {
                    is TrailSessionListState.Loading -> {
                        requireView().findViewById<CommonLoadView>(R.id.clv_trial_page)
                            .setLoadState(CommonLoadView.LoadState.Loading)
                    }
                    is CommonPageState.Failed -> {
                        requireView().findViewById<CommonLoadView>(R.id.clv_trial_page)
                            .setLoadState(CommonLoadView.LoadState.Failed)
                    }
                    is TrailSessionListState.Success -> {
                        requireView().findViewById<CommonLoadView>(R.id.clv_trial_page)
                            .setLoadState(CommonLoadView.LoadState.Success)

                        // prepareLesson always comes first, followed by the lessons in their given
                        // order. For example, three lessons give a four-item list with
                        // prepareLesson at index 0.
                        val itemList = arrayListOf<ItemModel>()
                        itemList.add(state.trailSession.prepareLesson)
                        itemList.addAll(state.trailSession.lessons)
                        adapter.submitList(itemList)
                    }
                }
            }
        }
        lifecycleScope.launchWhenCreated {
            viewModel.container.sideEffectFlow.collect { effect ->

                SproutLog.d(TAG, "sideEffectFlow collect $effect")
                // An effect that matches neither branch is only logged.
                when (effect) {
                    is TrailSessionListSideEffect -> {

                    }
                    is CommonSideEffect -> {
                        CommonSideEffect.handle(activity = activity!!, sideEffect = effect)
                    }
                }
            }
        }
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)
        // Only the change to visible triggers a fetch, and it passes silenceFetch = true. Becoming
        // hidden does nothing beyond the superclass call.
        if (isVisibleToUser) {
            viewModel.loadData(silenceFetch = true)
        }
    }
}
