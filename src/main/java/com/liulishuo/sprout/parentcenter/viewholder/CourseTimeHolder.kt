/*
 * Fills the parent-center course card with either a one-course panel or a two-course panel. The
 * choice depends on which of the aix side (paid or trial) and the phonics package the model holds.
 * bindModel works out the layout case and whether each course has expired. For each shown course
 * it then sets the name, remaining-time text and current level, logs a repurchase exposure when
 * the course has expired, and installs a click handler. Expired courses open the native sale page
 * on click, while active ones open a web level-change page. The private helpers turn durations and
 * timestamps into day counts rounded up, and turn aix level ids into labels.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.liulishuo.sprout.AixType
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.web.WebActivityHelper
import kotlin.math.ceil

/**
 * 一门课程课时
 *
 * 两门课程课时
 */
class CourseTimeHolder(itemView: View) : ParentBaseViewHolder(itemView) {

    //一门课程
    private val oneCourseRoot: RelativeLayout = itemView.findViewById(R.id.rl_one_course)
    private val oneCourseExpireLayout: LinearLayout = itemView.findViewById(R.id.ll_one_course_expire)
    private val oneCourseTime: TextView = itemView.findViewById(R.id.tv_one_course_time)
    private val courseName: TextView = itemView.findViewById(R.id.tv_course_name)
    private val oneCourseLevelLayout: LinearLayout = itemView.findViewById(R.id.ll_one_course_level)
    private val oneCourseLevel: TextView = itemView.findViewById(R.id.tv_one_course_level)

    //两门课程
    private val twoCourseLayout: LinearLayout = itemView.findViewById(R.id.cl_two_course)
    private val aiRoot: RelativeLayout = itemView.findViewById(R.id.rl_ai_root)
    private val aiCourseExpireLayout: LinearLayout = itemView.findViewById(R.id.ll_ai_course_expire)
    private val aiCourse: TextView = itemView.findViewById(R.id.tv_ai_course)
    private val aiCourseRest: TextView = itemView.findViewById(R.id.tv_ai_course_rest)
    private val aixLevelLayout: LinearLayout = itemView.findViewById(R.id.ll_aix_level)
    private val aixLevel: TextView = itemView.findViewById(R.id.tv_aix_level)
    private val phonicsRoot: RelativeLayout = itemView.findViewById(R.id.rl_phonics_root)
    private val phonicsCourseExpireLayout: LinearLayout = itemView.findViewById(R.id.ll_phonics_course_expire)
    private val phonicsCourse: TextView = itemView.findViewById(R.id.tv_phonics_course)
    private val phonicsCourseRest: TextView = itemView.findViewById(R.id.tv_phonics_course_rest)
    private val phonicsLevelLayout: LinearLayout = itemView.findViewById(R.id.ll_phonics_level)
    private val phonicsLevel: TextView = itemView.findViewById(R.id.tv_phonics_level)


    override fun bindModel(
        fragment: ParentCenterFragment,
        context: Context,
        model: PatriarchCenterModel?
    ) {
        // A null model returns before any view is touched, so whatever the views last showed stays
        // on screen.
        if (model == null) return
        val userPackage = model.courseValidity
        val courseNameData = SproutAppConfig.SettingConfig.getSkuName()
        //是否是2门课程
        val isTwoCourse =
            !((userPackage.aix == null && userPackage.aixTrialSession == null) || userPackage.phonics == null)
        //未购买课程
        val isNoCourse =
            userPackage.aix == null && userPackage.aixTrialSession == null && userPackage.phonics == null
        //是否是1门课程
        val isOneCourse = !isTwoCourse && !isNoCourse

        // isTwoCourse needs an aix side (paid or trial) and phonics together, and isNoCourse needs
        // neither. A one-course card therefore has exactly one side. With no course at all, both
        // panels go GONE and the rest of bindModel fills nothing.
        oneCourseRoot.visibility = if (isOneCourse) View.VISIBLE else View.GONE
        twoCourseLayout.visibility = if (isTwoCourse) View.VISIBLE else View.GONE
        //phonics是否过期
        val phonicsExpired = userPackage.phonicsExpired()
        //Aix是否过期
        var aiCourseExpired = if (userPackage.aixType == AixType.TrialAix) {
            // Trial packages are judged by the trial expiry, and every other aixType by the paid
            // aix expiry. The flag is computed even when no aix side exists.
            userPackage.aixTrialExpired()
        } else {
            userPackage.aixExpired()
        }

        if (isTwoCourse) {
            //两门课
            aiCourse.text = courseNameData?.aix ?: ""
            // The remaining-time text and the level row only show while the course is active. When
            // it has expired, the expire layout takes their place.
            aiCourseRest.visibility = if (!aiCourseExpired) View.VISIBLE else View.GONE

            aixLevelLayout.visibility = if (!aiCourseExpired) View.VISIBLE else View.GONE
            aiCourseExpireLayout.visibility = if (aiCourseExpired) View.VISIBLE else View.GONE


            if (!aiCourseExpired) {
                // An aixType that is neither Aix, OldAix nor TrialAix gives an empty
                // remaining-time text.
                aiCourseRest.text = when (userPackage.aixType) {
                    AixType.Aix, AixType.OldAix -> {
                        aixRestText(context, userPackage)
                    }

                    AixType.TrialAix -> {
                        trialAixRestText(context, userPackage)
                    }

                    else -> ""
                }
            }

            val aixCurrentLevel = model.aixLevel
            // With no aix level in the model, the level text is left as it was from an earlier
            // bind.
            if (aixCurrentLevel != null) {
                aixLevel.text = context.getString(
                    R.string.current_aix_level, levelLabel(aixCurrentLevel.levelId)
                )
            }

            if (aiCourseExpired) {
                // The exposure events fire on every bindModel call where the course has expired,
                // so each rebind logs them again.
                fragment.trackEvent("show_repurchase_aix")
                SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1022")
                    .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
            }

            // The lambda captures this bind's aiCourseExpired and replaces any earlier listener on
            // aiRoot. The cast below requires the context to be a BaseActivity, and a blank
            // level-change URL makes the tap do nothing.
            aiRoot.setOnClickListener {
                if (aiCourseExpired) {
                    fragment.trackEvent("click_repurchase_aix")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1022")
                        .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
                    openNativeCoursePage(context)
                } else {
                    val url = SproutAppConfig.Route.getAixLevelChangeUrl()
                    if (!url.isNullOrEmpty()) {
                        WebActivityHelper.launch(url, context as BaseActivity)
                    }
                }
            }

            phonicsCourse.text = courseNameData?.phonics ?: ""
            phonicsCourseRest.visibility = if (!phonicsExpired) View.VISIBLE else View.GONE

            phonicsLevelLayout.visibility = if (!phonicsExpired) View.VISIBLE else View.GONE
            phonicsCourseExpireLayout.visibility = if (phonicsExpired) View.VISIBLE else View.GONE


            // phonicsRestText checks the phonics expired flag again itself, but this branch is
            // only reached while phonicsExpired is false.
            if (!phonicsExpired) {
                phonicsCourseRest.text = phonicsRestText(context, userPackage)
            }
            // Unlike aix, the phonics label comes straight from currentLevel.level, with no
            // levelLabel mapping.
            val currentLevel = model.phonicsLevel
            if (currentLevel != null) {
                phonicsLevel.text = context.getString(
                    R.string.current_phonics_level, currentLevel.level
                )
            }

            if (phonicsExpired) {
                fragment.trackEvent("show_repurchase_phonics")
                SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1023")
                    .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
            }

            // This handler mirrors the aix one: the repurchase events and the native sale page
            // when expired, otherwise the phonics level-change URL when it is non-blank.
            phonicsRoot.setOnClickListener {
                if (phonicsExpired) {
                    fragment.trackEvent("click_repurchase_phonics")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1023")
                        .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
                    openNativeCoursePage(context)
                } else {
                    val url = SproutAppConfig.Route.getPhonicsLevelChangeUrl()
                    if (!url.isNullOrEmpty()) {
                        WebActivityHelper.launch(url, context as BaseActivity)
                    }
                }
            }

        } else {
            //一门课
            if (userPackage.aix != null || userPackage.aixTrialSession != null) {
                // This block is the aix branch of the one-course panel, reached when an aix side
                // (paid or trial) exists without phonics. It shares courseName, oneCourseTime and
                // oneCourseLevel with the phonics branch below.
                courseName.text = courseNameData?.aix ?: ""

                oneCourseExpireLayout.visibility = if (aiCourseExpired) View.VISIBLE else View.GONE
                oneCourseTime.visibility = if (!aiCourseExpired) View.VISIBLE else View.GONE
                oneCourseLevelLayout.visibility = if (!aiCourseExpired) View.VISIBLE else View.GONE


                if (!aiCourseExpired) {
                    oneCourseTime.text = when (userPackage.aixType) {
                        AixType.Aix, AixType.OldAix -> {
                            aixRestText(context, userPackage)
                        }

                        AixType.TrialAix -> {
                            trialAixRestText(context, userPackage)
                        }

                        else -> ""
                    }
                }
                val aixCurrentLevel = model.aixLevel
                if (aixCurrentLevel != null) {
                    oneCourseLevel.text = context.getString(
                        R.string.current_aix_level, levelLabel(aixCurrentLevel.levelId)
                    )
                }

                if (aiCourseExpired) {
                    fragment.trackEvent("show_repurchase_aix")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1022")
                        .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
                }

                // A single-course card installs one listener on oneCourseRoot. At most one of the
                // two blocks runs, so the listener never gets overwritten within the same bind.
                oneCourseRoot.setOnSingleClickListener {
                    if (aiCourseExpired) {
                        fragment.trackEvent("click_repurchase_aix")
                        SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1022")
                            .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
                        openNativeCoursePage(context)
                    } else {
                        val url = SproutAppConfig.Route.getAixLevelChangeUrl()
                        if (!url.isNullOrEmpty()) {
                            WebActivityHelper.launch(url, context as BaseActivity)
                        }
                    }
                }
            }

            // This block is reached only when phonics is the sole course, because having phonics
            // together with an aix side would have taken the two-course path.
            if (userPackage.phonics != null) {
                courseName.text = courseNameData?.phonics ?: ""
                oneCourseExpireLayout.visibility = if (phonicsExpired) View.VISIBLE else View.GONE
                oneCourseTime.visibility = if (!phonicsExpired) View.VISIBLE else View.GONE
                oneCourseLevelLayout.visibility = if (!phonicsExpired) View.VISIBLE else View.GONE


                if (!phonicsExpired) {
                    oneCourseTime.text = phonicsRestText(context, userPackage)
                }
                val currentLevel = model.phonicsLevel
                if (currentLevel != null) {
                    oneCourseLevel.text = context.getString(
                        R.string.current_phonics_level, currentLevel.level
                    )
                }

                if (phonicsExpired) {
                    fragment.trackEvent("show_repurchase_phonics")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1023")
                        .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
                }

                oneCourseRoot.setOnSingleClickListener {
                    if (phonicsExpired) {
                        fragment.trackEvent("click_repurchase_phonics")
                        SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1023")
                            .setUri(SproutAppConfig.Route.getAixYearSaleUrl()).track()
                        openNativeCoursePage(context)
                    } else {
                        val url = SproutAppConfig.Route.getPhonicsLevelChangeUrl()
                        if (!url.isNullOrEmpty()) {
                            WebActivityHelper.launch(url, context as BaseActivity)
                        }
                    }
                }
            }
        }
    }


    /**
     * 打开原生课程界面
     */
    private fun openNativeCoursePage(context: Context) {
        // Both courses' repurchase taps go through here, so they open the same aix year-sale route
        // as a native page.
        PageRouter.openNativePage(
            context, SproutAppConfig.Route.getAixYearSaleUrl()
        )
    }

    /**
     * phonics剩余时间
     */
    private fun phonicsRestText(context: Context, userPackage: UserPackageManager.UserPackage?): String {
        // A missing package or phonics entry counts as expired and yields 0 days. expiresAt is
        // treated as seconds, since remainingDays multiplies it by 1000.
        val expiresAt = userPackage?.phonics?.expiresAt ?: 0L
        val exipred = userPackage?.phonics?.expired ?: true
        return if (exipred) {
            context.getString(R.string.course_rest_time, 0)
        } else {
            context.getString(R.string.course_rest_time, remainingDays(expiresAt))
        }
    }

    /**
     * 体验课剩余时间
     */
    private fun trialAixRestText(context: Context, up: UserPackageManager.UserPackage): String {
        val trialSession = up.aixTrialSession
        // The remaining seconds are divided by 86400 and rounded up. For example, 90000 s becomes
        // 1.04, which rounds up to 2 days, and a missing trial session gives 0.
        val paidServiceRestDurationSec = trialSession?.paidServiceRestDurationSec ?: 0L
        return context.getString(
            R.string.course_rest_time,
            ceil(paidServiceRestDurationSec.toDouble() / (24 * 60 * 60)).toInt()
        )
    }

    /**
     * Aix剩余时间
     */
    private fun aixRestText(context: Context, up: UserPackageManager.UserPackage?): String {
        // The string takes two arguments: days left, rounded up from seconds, and the remaining
        // voucher count. For example, 172800 s and 5 vouchers give 2 days and 5 classes, and a
        // missing aix entry gives 0 and 0.
        val paidDuration = up?.aix?.paidServiceRestDurationSec ?: 0
        val paidClass = up?.aix?.voucherTotalRestCnt ?: 0
        return context.getString(
            R.string.course_rest_time_class,
            ceil(paidDuration.toDouble() / (24 * 60 * 60)).toInt(),
            paidClass
        )
    }

    //将最新等级的 levelId 解码为对应的等级。
    private fun levelLabel(levelId: String): String {
        // Only the listed ids map to a specific label, so "400" gives "Lv.4". Any other id,
        // including an empty one, falls back to "Lv.1".
        return when (levelId) {
            "101" -> "Lv.3+"
            "200" -> "Lv.2"
            "300" -> "Lv.3"
            "400" -> "Lv.4"
            "500" -> "Lv.5"
            "600" -> "Lv.6"
            "700" -> "Lv.7"
            else -> "Lv.1"
        }
    }

    /** 日期相差天数 向上取整，最小为 0 */
    private fun remainingDays(expired: Long): Int {
        // The expiry in seconds is converted to milliseconds and compared with now. For example,
        // an expiry 36 hours ahead gives 1.5, which ceil turns into 2.
        val f: Double = (expired * 1000 - System.currentTimeMillis()).toDouble() / (24 * 60 * 60 * 1000)
        val days: Int = ceil(f).toInt()
        // An expiry already in the past gives a zero or negative day count, which is clamped to 0.
        return if (days <= 0) 0 else days
    }
}
