/*
 * Shows the course guide tab: a RecyclerView of course groups built from the view model's course
 * LiveData, plus guide text refreshed from the host activity's user package data. onViewCreated
 * triggers the course request. Each courses emission rebuilds the group list, logs a show event
 * per card to both analytics helpers, and installs a fresh adapter whose click callback opens the
 * card's URL and logs a click.
 */
package com.liulishuo.sprout.homepage.home.courseGuide

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.liulishuo.sprout.R
import com.liulishuo.sprout.databinding.FragmentCourseGuideBinding
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.BaseViewModelFragment
import com.liulishuo.sprout.homepage.home.model.HomePageNavigationType
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseViewModel
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.flutter.PageRouter

class CourseGuideFragment: BaseViewModelFragment<CourseGuideViewModel, FragmentCourseGuideBinding>() {
    /**
     * ViewModelProviders caches per owner, so this returns the fragment's existing view model
     * instead of a new one.
     */
    fun getBaseViewModel(): BaseViewModel {
        return createViewModel()
    }

    override fun createViewModel(): CourseGuideViewModel {
        return ViewModelProviders.of(this).get(CourseGuideViewModel::class.java)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible)
            SensorsEventHelper.createSensorEvent("LearningPageSourceShow").addString("source_id", "1008").addString("page_path", HomePageNavigationType.COURSE.value).track()
    }

    override fun initData() {
        binding?.setViewModel(viewModel)
        // The binding observes LiveData with the activity as lifecycle owner, not the fragment.
        binding?.setLifecycleOwner(activity)
    }

    override fun initView() {
        // Scoped to the host activity, so this reads the same TodayCourseViewModel instance as
        // that activity's other screens; the fragment must be attached.
        val todayCourseViewModel = ViewModelProviders.of(hostActivity!!).get(TodayCourseViewModel::class.java).userPackageLive
        todayCourseViewModel.observe(this, Observer {
            viewModel.refreshGuideText(it)
        })

        viewModel.courses.observe(this, Observer {
            if (it != null) {
                val list = mutableListOf<CourseType>()
                for (model in it) {
                    // Each module becomes one CourseType built from its title and its cards in
                    // order.
                    val course = CourseType(model.moduleTitle)
                    for (card in model.cards) {
                        course.addCard(card)
                        UmsHelper.trackAction("show_course_list", mapOf("category" to "home", "page_name" to "course", "url" to card.targetUrl))
                        SensorsEventHelper
                            .createSensorsDevaEvent("LearningPageSourceShow")
                            .setIdentifiers(viewModel?.identifiers)
                            .setUri(card?.targetUrl)
                            .track()
                    }
                    list.add(course)
                }

                // A new adapter and layout manager are set on every emission, so the list is fully
                // rebuilt whenever courses change.
                val adapter = CourseAdapter(context!!, list) { url, title ->
                    PageRouter.openNativePage(activity as Context, url)
                    val data = mapOf("category" to "home", "page_name" to "course", "title" to title, "url" to url)
                    UmsHelper.trackAction("click_in_course_list", data)

                    SensorsEventHelper
                        .createSensorsDevaEvent("LearningPageClick")
                        .setIdentifiers(viewModel?.identifiers)
                        .setUri(url)
                        .track()
                }
                binding?.recyclerView?.layoutManager = LinearLayoutManager(context)
                binding?.recyclerView?.adapter = adapter
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Results of this request arrive through the courses observer set up in initView.
        viewModel.requestCourseData()
    }

    override val layoutId = R.layout.fragment_course_guide
}
