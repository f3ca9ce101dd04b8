/*
 * Shows the gender question of the child-info flow and reports the choice to the host activity.
 * The host is cast to ChildGenderHandler when the fragment is created, so the fragment works only
 * inside an activity that implements that interface. Creating the view logs a page view to two
 * analytics trackers. Each of the two radio buttons then stores its value in gender, logs a click
 * and passes the value to the handler, which decides what comes next.
 */
package com.liulishuo.sprout.submitChildInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class ChildGenderFragment : BaseFragment() {
    interface ChildGenderHandler {
        fun onGenderSelected(gender: String)
    }

    var gender = ""
    private lateinit var childGenderHandler: ChildGenderHandler

    companion object {
        fun createInstance(): ChildGenderFragment {
            return ChildGenderFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host does not implement ChildGenderHandler; onCreate
        // runs before onViewCreated, so the click listeners can rely on this field being set.
        childGenderHandler = activity as ChildGenderHandler
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        trackPage("login", "gender")
        SensorsEventHelper.createSensorEvent("UserGuideQuestionPageView")
                .addString("question_name", "gender")
                .track()
        val view = inflater.inflate(R.layout.fragment_child_gender, container, false)
        // When FragmentUtil reports this as a fragment, the inflated view goes to
        // ThanosFragmentLifeCycle with the current time in microseconds, and its result is
        // returned in place of the raw view.
        return if (FragmentUtil.isFragment(this)) {
            ThanosFragmentLifeCycle.onCreateView(this, TimeUtils.currentTimeMicros(), javaClass.name, view)
        } else {
            view
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RadioButton>(com.liulishuo.sprout.R.id.cb_male).setOnClickListener {
            gender = "male"
            trackEvent("click_boy")
            SensorsEventHelper.createSensorEvent("UserGuideQuestionClick")
                    .addString("question_name", "gender")
                    .track()
            // The host either shows the next step or submits, so gender must be stored before this
            // call.
            childGenderHandler.onGenderSelected(gender)
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        requireView().findViewById<RadioButton>(com.liulishuo.sprout.R.id.cb_female).setOnClickListener {
            gender = "female"
            trackEvent("click_gril")
            SensorsEventHelper.createSensorEvent("UserGuideQuestionClick")
                    .addString("question_name", "gender")
                    .track()
            childGenderHandler.onGenderSelected(gender)
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }
}
