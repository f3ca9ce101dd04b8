/*
 * Asks for a child's birth year on a radio grid and passes it to the host activity as a
 * "year-01-01" string. onCreate binds the host as ChildBirthdayHandler and plays the prompt audio
 * through the SubmitChildInfoActivity player, so the host must be both types. onCreateView records
 * page-view tracking. onViewCreated labels the year buttons from the current year, keeps Next
 * disabled until a button is checked, and on Next sends the chosen year to onBirthdaySet.
 */
package com.liulishuo.sprout.submitChildInfo

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.setuppage.RelativeRadioGroup
import kotlinx.android.synthetic.main.fragment_child_birthday.*
import java.util.Calendar

class ChildBirthdayFragment : BaseFragment() {

    private lateinit var childBirthdayHandler: ChildBirthdayHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both casts throw ClassCastException if the host activity is not a
        // SubmitChildInfoActivity implementing this handler.
        childBirthdayHandler = activity as ChildBirthdayHandler
        val activity = activity as SubmitChildInfoActivity
        val audioUrl = UriUtil.buildUri("leo_birthday.mp3")
        activity.apply { player.play(audioUrl) }
    }

    interface ChildBirthdayHandler {
        fun onBirthdaySet(birthday: String)
    }

    companion object {
        fun newInstance(): ChildBirthdayFragment {
            return ChildBirthdayFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        trackPage("login", "age")
        SensorsEventHelper.createSensorEvent("UserGuideQuestionPageView")
            .addString("question_name", "birthday")
            .track()
        return inflater.inflate(R.layout.fragment_child_birthday, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val time = Calendar.getInstance()

        // With current year Y, the first six buttons are labelled Y-12 up to Y-7; startYear is
        // post-incremented, so each index gets the next year.
        var startYear = (time.get(Calendar.YEAR)) - 12

        // Only group children 0 to 5 are relabelled, and each must be a RadioButton or the cast
        // fails.
        for (segmentAge in 0 until 6) {
            (birthYearGroupView.getChildAt(segmentAge) as RadioButton).text = (startYear++).toString()
        }

        tv_next.setOnClickListener {
            trackEvent("click_next")
            // Without a checked button Next does nothing, even though the listener below already
            // keeps it disabled until a check.
            if (birthYearGroupView.checkedRadioButtonId != View.NO_ID) {
                val checkedRadioButton =
                    birthYearGroupView.findViewById<RadioButton>(birthYearGroupView.checkedRadioButtonId)
                // A button showing 其他 maps to a fixed year: with current year Y the birthday
                // becomes "(Y-6)-01-01", one year later than the latest labelled button.
                if (checkedRadioButton.text == "其他") {
                    val otherYearTime = Calendar.getInstance()
                    val otherYear = otherYearTime.get(Calendar.YEAR) - 6
                    childBirthdayHandler.onBirthdaySet("${otherYear}-01-01")
                } else {
                    // A button labelled with year N sends "N-01-01".
                    childBirthdayHandler.onBirthdaySet("${checkedRadioButton.text}-01-01")
                }
            }
        }
        tv_child_birthday_sub.text = Html.fromHtml(getString(R.string.child_english_sub_title))
        // Any check event enables Next, and nothing here disables it again.
        tv_next.isEnabled = birthYearGroupView.checkedRadioButtonId != View.NO_ID
        birthYearGroupView.setOnCheckedChangeListener(object : RelativeRadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RelativeRadioGroup?, checkedId: Int) {
                tv_next.isEnabled = true
            }
        })
    }
}
