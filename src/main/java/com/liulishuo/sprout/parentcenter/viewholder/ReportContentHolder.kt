/*
 * Renders the weekly learning report card from a PatriarchCenterModel, picking hidden, report or
 * go-learn layouts by its ReportState. bindModel sets visibility first, then wires the detail link
 * and the course-tab button and formats the week's date range. Only in the report state does it
 * fill the counts and send a show_study_report tracking event through the fragment. Listeners and
 * texts are replaced on every rebind.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.parentcenter.LearnReport
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.utils.TimeUtil
import com.liulishuo.sprout.utils.onClick

/**
 * Description: 汇报 holder
 */
class ReportContentHolder(itemView: View) : ParentBaseViewHolder(itemView) {

    //根布局
    private val rootLayout = itemView.findViewById<LinearLayout>(R.id.ll_report_root)

    //上周布局
    private val lastWeekLayout = itemView.findViewById<RelativeLayout>(R.id.rl_last_week)

    //报告内容
    private val reportContentLayout = itemView.findViewById<FrameLayout>(R.id.fl_report_content)

    //去学习的布局
    private val toLearnLayout = itemView.findViewById<LinearLayout>(R.id.ll_to_learn)

    //学习汇报的布局
    private val showReportLayout = itemView.findViewById<LinearLayout>(R.id.ll_show_report)

    //查看详情带箭头的布局
    private val goDetailLayout = itemView.findViewById<LinearLayout>(R.id.ll_go_detail)

    //上周的汇总
    private val learnFrequencyView = itemView.findViewById<TextView>(R.id.tv_learn_frequency)
    private val speakTimesView = itemView.findViewById<TextView>(R.id.tv_speak_times)
    private val interactiveTimesView = itemView.findViewById<TextView>(R.id.tv_interactive_times)
    private val reportLastWeekView = itemView.findViewById<TextView>(R.id.tv_report_last_week)

    //去完成课程
    private val goLearnView = itemView.findViewById<TextView>(R.id.tv_go_learn)

    override fun bindModel(fragment: ParentCenterFragment, context: Context, model: PatriarchCenterModel?) {
        // A null model leaves every view as the previous bind left it.
        if (model == null) return
        rootLayout.visibility = if (model.reportState == ReportState.NOT_SHOW) View.GONE else View.VISIBLE
        lastWeekLayout.visibility = if (model.reportState == ReportState.NOT_SHOW) View.GONE else View.VISIBLE
        reportContentLayout.visibility = if (model.reportState == ReportState.NOT_SHOW) View.GONE else View.VISIBLE
        // This exit skips listeners and the date text, so a hidden card needs no learnReport.
        if (model.reportState == ReportState.NOT_SHOW) return
        toLearnLayout.visibility = if (model.reportState == ReportState.SHOW_TO_LEARN) View.VISIBLE else View.GONE
        showReportLayout.visibility = if (model.reportState == ReportState.SHOW_REPORT) View.VISIBLE else View.GONE

        val reportModel = model.learnReport
        // For example, SHOW_TO_LEARN shows toLearnLayout and hides showReportLayout and the detail
        // arrow, while SHOW_REPORT does the reverse.
        goDetailLayout.visibility = if (model.reportState == ReportState.SHOW_REPORT) View.VISIBLE else View.GONE
        goDetailLayout.onClick {
            // Opens the detail page with the current user serialized to JSON, and blockingGet
            // waits inside the click handler until the user value arrives.
            PageRouter.openNativePage(context,
                "/ParentCenter/LearnReport/Detail",
                mapOf("userInfo" to JsonHelper.toJson(UserManager.userMaybe.blockingGet())))
        }
        // The context is cast to MainActivity on tap, and any other context throws.
        goLearnView.setOnClickListener {
            (context as MainActivity).selectCourseTab()
        }
        // The start and end strings are parsed as numbers, so a null report or non-numeric text
        // throws NumberFormatException; the end is reduced by one so an exclusive end at a day
        // boundary shows the previous day.
        reportLastWeekView.text = context.getString(R.string.start_time_from_to,
            TimeUtil.formatTime(java.lang.Long.parseLong(reportModel?.startFrom), "MM.dd"),
            TimeUtil.formatTime(java.lang.Long.parseLong(reportModel?.endTo) - 1, "MM.dd")
        )
        if (model.reportState == ReportState.SHOW_REPORT) {
            // The !! depends on SHOW_REPORT always coming with a learnReport and throws otherwise.
            reportModel!!.let {
                learnFrequencyView.text = it.learningFrequency
                speakTimesView.text = it.speakingCnt.toString()
                interactiveTimesView.text = it.interactiveCnt.toString()
                //展示报告 埋点
                trackStudyReport(fragment, it)
            }
        }
    }

    /**
     * 查看报告埋点
     * @param report [LearnReport]
     */
    private fun trackStudyReport(fragment: ParentCenterFragment, report: LearnReport) {
        // Missing aix or phonics progress is sent as an empty string instead of being left out.
        val aixProgress = report.aix?.currentLessonOrder?.toString() ?: ""
        val phonicsProgress = report.phonics?.currentSessionOrder?.toString() ?: ""
        // Every event value is a string, with numbers converted through toString.
        fragment.trackEventWithMap(
            "show_study_report",
            mapOf(
                "learning_frequency" to report.learningFrequency,
                "talk_num" to report.speakingCnt.toString(),
                "interact_num" to report.interactiveCnt.toString(),
                "pron_avg" to report.pronunciationAvgScore.toString(),
                "aix_progress" to aixProgress,
                "phonics_progress" to phonicsProgress
            )
        )
    }
}
