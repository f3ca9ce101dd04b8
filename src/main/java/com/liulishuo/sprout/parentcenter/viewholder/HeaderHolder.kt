/*
 * Binds the header row of the parent-center list: the current user's login id, the first child's
 * nickname and avatar, the extension-course membership banner, and one or two course cards.
 * bindModel runs bindUserInfo, then bindCourseInfo, then applies the onError layout, so that
 * layout overrides the banner background chosen in bindCourseInfo. Data comes from UserManager's
 * current user, the PatriarchCenterModel passed in and SettingConfig's SKU names. Clicks go
 * through PageRouter or WebActivityHelper and are reported to the host fragment and
 * SensorsEventHelper. Click listeners are set again on every bind, replacing those from the
 * previous bind, and show events are tracked on every bind.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.liulishuo.sprout.AixType
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.homepage.home.utils.ImageHelper
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutAppConfig.Route
import com.liulishuo.sprout.utils.SproutAppConfig.SettingConfig
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.web.WebActivityHelper
import kotlin.math.ceil

/**
 * onError is fixed at construction; when it is true, every bind hides the membership and course
 * sections, switches to the plain background and centres the avatar vertically.
 */
class HeaderHolder(itemView: View, private val onError: Boolean = false) : ParentBaseViewHolder(itemView) {

    /**
     * User section views, filled by bindUserInfo; the avatar also opens the child info page.
     */
    private val avatarView: ImageView = itemView.findViewById(R.id.iv_child_avatar)
    private val nickView: TextView = itemView.findViewById(R.id.tv_child_nick)
    private val loginIdView: TextView = itemView.findViewById(R.id.tv_login_id)
    private val copyLoginIdView: TextView = itemView.findViewById(R.id.tv_copy_login_id)

    /**
     * Single-card views, used when exactly one of AI or phonics exists; both course kinds write
     * into these same views.
     */
    private val oneCourseRoot: RelativeLayout = itemView.findViewById(R.id.rl_one_course)
    private val oneCourseExpireLayout: LinearLayout = itemView.findViewById(R.id.ll_one_course_expire)
    private val oneCourseTimeView: TextView = itemView.findViewById(R.id.tv_one_course_time)
    private val courseNameView: TextView = itemView.findViewById(R.id.tv_course_name)
    private val oneCourseLevelLayout: LinearLayout = itemView.findViewById(R.id.ll_one_course_level)
    private val oneCourseLevelView: TextView = itemView.findViewById(R.id.tv_one_course_level)

    /**
     * Container for the two-card layout that holds the AI and phonics cards below.
     */
    private val twoCourseLayout: LinearLayout = itemView.findViewById(R.id.cl_two_course)

    /**
     * AI card of the two-card layout; the rest text and level are hidden and the expire layout
     * shown once the course has expired.
     */
    private val aiRoot: RelativeLayout = itemView.findViewById(R.id.rl_ai_root)
    private val aiExpireLayout: LinearLayout = itemView.findViewById(R.id.ll_ai_course_expire)
    private val aiCourseView: TextView = itemView.findViewById(R.id.tv_ai_course)
    private val aiCourseRestView: TextView = itemView.findViewById(R.id.tv_ai_course_rest)
    private val aixLevelLayout: LinearLayout = itemView.findViewById(R.id.ll_aix_level)
    private val aixLevelView: TextView = itemView.findViewById(R.id.tv_aix_level)

    /**
     * Phonics card of the two-card layout, switched the same way as the AI card.
     */
    private val phonicsRoot: RelativeLayout = itemView.findViewById(R.id.rl_phonics_root)
    private val phonicsExpireLayout: LinearLayout = itemView.findViewById(R.id.ll_phonics_course_expire)
    private val phonicsCourseView: TextView = itemView.findViewById(R.id.tv_phonics_course)
    private val phonicsCourseRestView: TextView = itemView.findViewById(R.id.tv_phonics_course_rest)
    private val phonicsLevelLayout: LinearLayout = itemView.findViewById(R.id.ll_phonics_level)
    private val phonicsLevelView: TextView = itemView.findViewById(R.id.tv_phonics_level)

    /**
     * Exposes the constructor flag so callers can tell whether this holder shows the error layout.
     */
    fun isOnError(): Boolean {
        return onError
    }

    override fun bindModel(fragment: ParentCenterFragment, context: Context, model: PatriarchCenterModel?) {
        bindUserInfo(fragment, context)
        bindCourseInfo(fragment, context, model)
        // This runs after bindCourseInfo, so the background set here replaces the one that method
        // chose. The else branch sets the sections visible and removes the CENTER_VERTICAL rule
        // explicitly instead of leaving them as they were.
        if (onError) {
            itemView.findViewById<ImageView>(R.id.vipFlagView).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.vipView).visibility = View.GONE
            itemView.findViewById<FrameLayout>(R.id.courseView).visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.userInfoView).setBackgroundResource(R.drawable.bg_parent_center_vip_2)
            val lp = itemView.findViewById<ImageView>(R.id.iv_child_avatar).layoutParams as RelativeLayout.LayoutParams
            lp.addRule(RelativeLayout.CENTER_VERTICAL)
        } else {
            itemView.findViewById<LinearLayout>(R.id.vipView).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.vipFlagView).visibility = View.VISIBLE
            itemView.findViewById<FrameLayout>(R.id.courseView).visibility = View.VISIBLE
            val lp = itemView.findViewById<ImageView>(R.id.iv_child_avatar).layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.CENTER_VERTICAL)
        }
    }

    private fun bindUserInfo(
        host: ParentCenterFragment,
        activity: Context?,
    ) {
        // With no current user the login text, nick and avatar keep their previous content, but
        // the click listeners below are still attached.
        UserManager.getCurrentUser()?.let { user ->
            val pid = user.login
            // A null or empty login shows only the prefix and hides the copy button.
            loginIdView.text = "账号：${if (pid.isNullOrEmpty()) "" else pid}"
            if (pid.isNullOrEmpty()) {
                copyLoginIdView.visibility = View.GONE
            } else {
                copyLoginIdView.visibility = View.VISIBLE
            }
            // Only the first child is shown, and an empty list leaves nick and avatar untouched.
            // The placeholder depends on gender being exactly "male", so any other value,
            // including null, gets the girl head.
            user.children?.apply {
                if (isNotEmpty()) {
                    nickView.text = childNickname(get(0))
                    ImageHelper.loadCircleImage(
                        avatarView,
                        get(0).avatar,
                        if (get(0).gender == "male") R.mipmap.icon_mine_boy_head else R.mipmap.icon_mine_girl_head
                    )
                }
            }
        }
        // The click is tracked before the context check, so a null context still records
        // click_copy but copies nothing.
        copyLoginIdView.setOnClickListener { v ->
            host.trackEvent("click_copy")
            activity?.let {
                val cm = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the label's full text, prefix included, not just the login value.
                val clipData = ClipData.newPlainText("Label", loginIdView.text)
                cm.setPrimaryClip(clipData)
                ToastUtil.showShort(it, it.getString(R.string.has_copyed_login_id))
            }
        }
        avatarView.setOnClickListener {
            host.openBabyInfo()
        }
    }

    private fun bindCourseInfo(
        host: ParentCenterFragment,
        activity: Context,
        model: PatriarchCenterModel?
    ) {
        // A null model leaves the whole membership banner and course area as the last bind left
        // them.
        if (model == null) return
        val courseValidity = model.courseValidity
        // May be null, in which case course names are shown as empty strings.
        val skuName = SettingConfig.getSkuName()
        // Two cards when an AI course (regular or trial) and phonics both exist, none when all
        // three are null, and one otherwise. For example, only aixTrialSession set gives one card,
        // and aix plus phonics gives two.
        val showTwoCourse = (courseValidity.aix != null || courseValidity.aixTrialSession != null) && courseValidity.phonics != null
        val showNoCourse = courseValidity.aix == null && courseValidity.aixTrialSession == null && courseValidity.phonics == null
        val showOneCourse = !showTwoCourse && !showNoCourse

        val extensionCOurse = courseValidity.extensionCourse
        itemView.findViewById<ImageView>(R.id.vip_right_icon_view).setImageResource(R.drawable.ic_parent_center_vip_arrow_1)
        // Unlock URL used by both the missing and the expired banner branches; only its
        // channel_key query differs from the plain presale URL.
        val vipUrl = Route.getVipPresaleUrl() + "?channel_key=parent_center_unlock"
        // The background depends on showNoCourse; bindModel replaces it in the onError case.
        itemView.findViewById<RelativeLayout>(R.id.userInfoView).setBackgroundResource(
            if (showNoCourse) R.drawable.bg_parent_center_vip_2 else R.drawable.bg_parent_center_vip_1
        )
        // The banner has three states: no extension course (unlock), valid (days left, opens the
        // vip center) and invalid (renew). Each state sets its own icon, text, show event, click
        // target and nick colour.
        if (extensionCOurse == null) {
            itemView.findViewById<TextView>(R.id.vipInfoView).text = "您当前暂未开通探索+ 去开通"
            itemView.findViewById<ImageView>(R.id.vipFlagView).setImageResource(R.drawable.ic_explore_disable)
            SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("join").track()
            itemView.findViewById<RelativeLayout>(R.id.userInfoView).setOnClickListener { v ->
                PageRouter.openNativePage(activity, vipUrl)
                SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("join").setUri(vipUrl).track()
            }
            nickView.setTextColor(Color.parseColor("#543200"))
        } else {
            if (extensionCOurse.isValid()) {
                itemView.findViewById<ImageView>(R.id.vipFlagView).setImageResource(R.drawable.ic_explore)
                itemView.findViewById<RelativeLayout>(R.id.userInfoView).setOnClickListener { v ->
                    PageRouter.openNativePage(activity, Route.getVipCenterUrl())
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("joined").setUri(Route.getVipCenterUrl()).track()
                }
                // Rest seconds round up to whole days: 90000 s is about 1.04 days and shows as 2,
                // while exactly 86400 s shows 1.
                itemView.findViewById<TextView>(R.id.vipInfoView).text = "探索+ 有效期剩余${ceil(extensionCOurse.paidServiceRestDurationSec.div(86400.0)).toInt()}天"
                SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("joined").track()
                nickView.setTextColor(Color.parseColor("#543200"))
            } else {
                itemView.findViewById<ImageView>(R.id.vipFlagView).setImageResource(R.drawable.ic_explore_disable)
                itemView.findViewById<TextView>(R.id.vipInfoView).text = "探索+ 已过期   去续购"
                SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("expired").track()
                itemView.findViewById<RelativeLayout>(R.id.userInfoView).setOnClickListener { v ->
                    PageRouter.openNativePage(activity, vipUrl)
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("expired").setUri(vipUrl).track()
                }
                nickView.setTextColor(Color.parseColor("#202B43"))
            }
        }

        // With no course both containers are hidden, and neither inner branch of the else below
        // runs.
        oneCourseRoot.visibility = if (showOneCourse) View.VISIBLE else View.GONE
        twoCourseLayout.visibility = if (showTwoCourse) View.VISIBLE else View.GONE
        val phonicsExpire = courseValidity.phonicsExpired()
        // The expiry check follows aixType: TrialAix is checked against the trial session, and
        // every other type against aix.
        val aiExpire = if (courseValidity.aixType == AixType.TrialAix) courseValidity.aixTrialExpired() else courseValidity.aixExpired()

        if (showTwoCourse) {
            aiCourseView.text = skuName?.aix ?: ""
            aiCourseRestView.visibility = if (aiExpire) View.GONE else View.VISIBLE
            aixLevelLayout.visibility = if (aiExpire) View.GONE else View.VISIBLE
            aiExpireLayout.visibility = if (aiExpire) View.VISIBLE else View.GONE
            if (!aiExpire) {
                // aixType values other than the three listed produce an empty rest text.
                aiCourseRestView.text = when (courseValidity.aixType) {
                    AixType.Aix, AixType.OldAix -> aixRestText(activity, courseValidity)
                    AixType.TrialAix -> trialAixRestText(activity, courseValidity)
                    else -> ""
                }
            }
            // A null level keeps whatever level text the view already had.
            model.aixLevel?.let { aix ->
                aixLevelView.text = activity.getString(R.string.current_aix_level, levelLabel(aix.levelId))
            }
            // Show events fire on every bind while the course stays expired, not only the first
            // time.
            if (aiExpire) {
                host.trackEvent("show_repurchase_aix")
                SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1022").setUri(Route.getAixYearSaleUrl()).track()
            }
            // aiExpire is captured when binding, so a click acts on the state from the last bind.
            aiRoot.setOnClickListener { v ->
                if (aiExpire) {
                    host.trackEvent("click_repurchase_aix")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1022").setUri(Route.getAixYearSaleUrl()).track()
                    openRepurchasePage(activity)
                } else {
                    // A null or empty level-change URL makes the click do nothing.
                    Route.getAixLevelChangeUrl().let {
                        if (!it.isNullOrEmpty()) {
                            WebActivityHelper.launch(it, activity as BaseActivity)
                        }
                    }
                }
            }
            // The phonics card mirrors the AI card, keyed on phonicsExpired, and its repurchase
            // path reports and opens the same year-sale URL.
            phonicsCourseView.text = skuName?.phonics ?: ""
            phonicsCourseRestView.visibility = if (phonicsExpire) View.GONE else View.VISIBLE
            phonicsLevelLayout.visibility = if (phonicsExpire) View.GONE else View.VISIBLE
            phonicsExpireLayout.visibility = if (phonicsExpire) View.VISIBLE else View.GONE
            if (!phonicsExpire) {
                phonicsCourseRestView.text = phonicsRestText(activity, courseValidity)
            }
            model.phonicsLevel?.let { phonics ->
                phonicsLevelView.text = activity.getString(R.string.current_phonics_level, phonics.level)
            }
            if (phonicsExpire) {
                host.trackEvent("show_repurchase_phonics")
                SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1023").setUri(Route.getAixYearSaleUrl()).track()
            }
            phonicsRoot.setOnClickListener { v ->
                if (phonicsExpire) {
                    host.trackEvent("click_repurchase_phonics")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1023").setUri(Route.getAixYearSaleUrl()).track()
                    openRepurchasePage(activity)
                } else {
                    Route.getPhonicsLevelChangeUrl().let {
                        if (!it.isNullOrEmpty()) {
                            WebActivityHelper.launch(it, activity as BaseActivity)
                        }
                    }
                }
            }
        } else {
            // In the one-card case exactly one of this condition and the phonics condition below
            // holds, so the shared single-card views are written only once per bind.
            if (courseValidity.aix != null || courseValidity.aixTrialSession != null) {
                courseNameView.text = skuName?.aix ?: ""
                oneCourseExpireLayout.visibility = if (aiExpire) View.VISIBLE else View.GONE
                oneCourseTimeView.visibility = if (aiExpire) View.GONE else View.VISIBLE
                oneCourseLevelLayout.visibility = if (aiExpire) View.GONE else View.VISIBLE
                if (!aiExpire) {
                    oneCourseTimeView.text = when (courseValidity.aixType) {
                        AixType.Aix, AixType.OldAix -> aixRestText(activity, courseValidity)
                        AixType.TrialAix -> trialAixRestText(activity, courseValidity)
                        else -> ""
                    }
                }
                model.aixLevel?.let { aix ->
                    oneCourseLevelView.text = activity.getString(R.string.current_aix_level, levelLabel(aix.levelId))
                }
                if (aiExpire) {
                    host.trackEvent("show_repurchase_aix")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1022").setUri(Route.getAixYearSaleUrl()).track()
                }
                // The single-card root uses the project's single-click helper, whereas the
                // two-card roots use plain click listeners.
                oneCourseRoot.setOnSingleClickListener {
                    if (aiExpire) {
                        host.trackEvent("click_repurchase_aix")
                        SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1022").setUri(Route.getAixYearSaleUrl()).track()
                        openRepurchasePage(activity)
                    } else {
                        Route.getAixLevelChangeUrl()?.let {
                            if (!it.isNullOrEmpty()) {
                                WebActivityHelper.launch(it, activity as BaseActivity)
                            }
                        }
                    }
                }
            }
            if (courseValidity.phonics != null) {
                courseNameView.text = skuName?.phonics ?: ""
                oneCourseExpireLayout.visibility = if (phonicsExpire) View.VISIBLE else View.GONE
                oneCourseTimeView.visibility = if (phonicsExpire) View.GONE else View.VISIBLE
                oneCourseLevelLayout.visibility = if (phonicsExpire) View.GONE else View.VISIBLE
                if (!phonicsExpire) {
                    oneCourseTimeView.text = phonicsRestText(activity, courseValidity)
                }
                model.phonicsLevel?.let { phonics ->
                    oneCourseLevelView.text = activity.getString(R.string.current_phonics_level, phonics.level)
                }
                if (phonicsExpire) {
                    host.trackEvent("show_repurchase_phonics")
                    SensorsEventHelper.createSensorsPositionEvent("ParentCenterSourceShow").setPosition("1023").setUri(Route.getAixYearSaleUrl()).track()
                }
                oneCourseRoot.setOnSingleClickListener {
                    if (phonicsExpire) {
                        host.trackEvent("click_repurchase_phonics")
                        SensorsEventHelper.createSensorsPositionEvent("ParentCenterClick").setPosition("1023").setUri(Route.getAixYearSaleUrl()).track()
                        openRepurchasePage(activity)
                    } else {
                        Route.getPhonicsLevelChangeUrl()?.let {
                            if (!it.isNullOrEmpty()) {
                                WebActivityHelper.launch(it, activity as BaseActivity)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every repurchase click, for AI or phonics, opens the same year-sale page.
     */
    private fun openRepurchasePage(activity: Context) {
        PageRouter.openNativePage(activity, Route.getAixYearSaleUrl())
    }

    /**
     * Unlike the AI texts, this reads expiresAt as an absolute time in seconds and counts the days
     * to it with remainingDays. A missing phonics package counts as expired and shows 0.
     */
    private fun phonicsRestText(activity: Context, packages: UserPackageManager.UserPackage?): String {
        val restDuration = packages?.phonics?.expiresAt ?: 0L
        val expired = packages?.phonics?.expired ?: true
        return if (expired) {
            activity.getString(R.string.course_rest_time, 0)
        } else {
            activity.getString(R.string.course_rest_time, remainingDays(restDuration))
        }
    }

    /**
     * The trial rest is a duration in seconds rounded up to days; a missing trial session gives 0
     * days.
     */
    private fun trialAixRestText(activity: Context, packages: UserPackageManager.UserPackage): String {
        val restDuration = packages.aixTrialSession?.paidServiceRestDurationSec ?: 0L
        val text = activity.getString(R.string.course_rest_time, ceil(restDuration.div(86400.0)).toInt())
        return text
    }

    /**
     * Combines the days left (rest seconds rounded up) with the remaining voucher count; for
     * example, 172800 s and 5 vouchers format as 2 days and 5.
     */
    private fun aixRestText(activity: Context, packages: UserPackageManager.UserPackage?): String {
        val restDuration = packages?.aix?.paidServiceRestDurationSec ?: 0
        val rest = packages?.aix?.voucherTotalRestCnt ?: 0
        return activity.getString(R.string.course_rest_time_class, ceil(restDuration.div(86400.0)).toInt(), rest)
    }

    /**
     * Maps fixed level ids to labels; "101" maps to Lv.3+, and any id not listed falls back to
     * Lv.1.
     */
    private fun levelLabel(levelId: String): String {
        return when (levelId) {
            "100" -> "Lv.1"
            "200" -> "Lv.2"
            "101" -> "Lv.3+"
            "300" -> "Lv.3"
            "400" -> "Lv.4"
            "500" -> "Lv.5"
            "600" -> "Lv.6"
            "700" -> "Lv.7"
            else -> "Lv.1"
        }
    }

    // Whole days left until the given expiry time (in seconds), never negative.
    private fun remainingDays(expiredTime: Long): Int {
        // expiredTime is converted from seconds to milliseconds before now is subtracted. For
        // example, an expiry 36 hours ahead gives 1.5 days, rounded up to 2, while any past time
        // gives zero or less, which becomes 0.
        val days = ceil((expiredTime * 1000 - System.currentTimeMillis()).div(86400 * 1000.0)).toInt()
        return if (days <= 0) 0 else days
    }

    /**
     * Review states 1 and 3 replace the nick with a default name chosen by gender (the girl name
     * only when gender is exactly "female"). Other states return nick, which may be null, and a
     * null child yields an empty string.
     */
    private fun childNickname(children: Children?): String? {
        children?.apply {
            return if (nickReviewState == 1 || nickReviewState == 3) {
                if (gender == "female") "llskidsgirl" else "llskidsboy"
            } else {
                nick
            }
        }
        return ""
    }
}
