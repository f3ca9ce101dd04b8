/*
 * Fills the trailing section of the parent center list from the current user's binding data and
 * wires each row to tracking and navigation. bindModel shows phone and WeChat binding status,
 * hides the talking pen prompt once a pen is bound, and sets up the click handlers. The bound
 * flags and wechatName it writes are read later by those handlers. The WeChat bind success
 * callback updates the same fields, so the next tap opens the bound-account screen instead.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.parentcenter.BindingWxActivity
import com.liulishuo.sprout.parentcenter.BindingWxHelper
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.setuppage.AppInfoActivity
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.speakpen.manager.SpeakPenManager
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.web.WebActivityHelper

class TailHolder(itemView: View) : ParentBaseViewHolder(itemView) {
    private val settingsLayout: RelativeLayout = itemView.findViewById(R.id.rl_to_settings)
    private val deviceInfoLayout: RelativeLayout = itemView.findViewById(R.id.rl_to_device_info)
    private val helpFeedbackLayout: RelativeLayout = itemView.findViewById(R.id.rl_to_help_feedback)
    private val exchangeCourseLayout: RelativeLayout = itemView.findViewById(R.id.rl_exchange_course)
    private val bindMobileLayout: RelativeLayout = itemView.findViewById(R.id.rl_to_bind_mobile)
    private val bindStpLayout: LinearLayout = itemView.findViewById(R.id.rl_to_bind_stp)
    private val bindWechatLayout: LinearLayout = itemView.findViewById(R.id.rl_to_bind_wechat)
    private val bindMobileText: TextView = itemView.findViewById(R.id.tv_to_bind_mobile)
    private var bindWechatText: TextView = itemView.findViewById(R.id.tv_to_bind_wechat)
    private val bindStpText: TextView = itemView.findViewById(R.id.tv_to_bind_stp)
    /**
     * Shared between bindModel and the click handlers, so each handler acts on the most recently
     * rendered state rather than re-querying the user.
     */
    private var wechatBound = false
    private var mobileBound = false
    private var wechatName: String? = null

    override fun bindModel(fragment: ParentCenterFragment, context: Context, model: PatriarchCenterModel?) {
        // blockingGet waits on the calling thread for the user and returns null when none exists.
        // In that case the labels and flags keep whatever values they had before.
        val userMaybe = UserManager.userMaybe.blockingGet()
        userMaybe?.let {
            // When the user has no bind record, nothing here is updated, including the flags the
            // click handlers depend on.
            it.bind?.let { bind ->
                val mobileNumber = bind.mobile
                if (!mobileNumber.isNullOrEmpty()) {
                    // A stored "+86123" is displayed as "123". The Body2_sub style marks the row
                    // as bound, while Body2_hl is used for the "go bind" prompt.
                    bindMobileText.text = mobileNumber.removeChinaCodePrefix()
                    TextViewCompat.setTextAppearance(bindMobileText, R.style.Body2_sub)
                    mobileBound = true
                } else {
                    bindMobileText.text = context.getString(R.string.go_for_bind)
                    TextViewCompat.setTextAppearance(bindMobileText, R.style.Body2_hl)
                    mobileBound = false
                }
                bind.wechat?.let {
                    // A WeChat entry with a null name still counts as bound, but its label text is
                    // set to null.
                    bindWechatText.text = (bind.wechat)?.name
                    wechatName = (bind.wechat)?.name
                    TextViewCompat.setTextAppearance(bindWechatText, R.style.Body2_sub)
                    wechatBound = true
                } ?: kotlin.run {
                    bindWechatText.text = context.getString(R.string.go_for_bind)
                    TextViewCompat.setTextAppearance(bindWechatText, R.style.Body2_hl)
                    wechatBound = false
                }
            }
        }
        // Tracks whether the phone was already bound ("1" or "0"). Either way it then calls
        // loadEarliestAixOrder, so both states lead to the same follow-up.
        bindMobileLayout.setOnSingleClickListener {
            if (mobileBound) fragment.trackEventWithMap("click_bind_phone",
                    mapOf("bind" to 1.toString()))
            else
                fragment.trackEventWithMap("click_bind_phone",
                mapOf("bind" to 0.toString()))

            fragment.loadEarliestAixOrder()
        }
        // The prompt text is hidden once a pen is bound. The show event records the state as
        // "true" or "false" each time the row is bound.
        bindStpText.visibility = if (SpeakPenManager.isBind()) View.GONE else View.VISIBLE
        fragment.trackEventWithMap("show_talking_pen",
                mapOf("isBind" to SpeakPenManager.isBind().toString()))
        bindWechatLayout.setOnSingleClickListener {
            // A bound account opens BindingWxActivity, passing the cached name as "wx_name". An
            // unbound account starts the bind flow instead.
            if (wechatBound) {
                fragment.trackEventWithMap("click_bind_wechat",
                        mapOf("bind" to 1.toString()))
                val intent = Intent(context, BindingWxActivity::class.java)
                intent.putExtra("wx_name", wechatName)
                context.startActivity(intent)
            } else {
                fragment.trackEventWithMap("click_bind_wechat",
                        mapOf("bind" to 0.toString()))
                // The first callback is empty, so that outcome changes nothing on screen. The
                // second callback marks the row bound in place without waiting for a rebind.
                BindingWxHelper.startWechatBind(context, {
                }, {
                    // A missing name is shown as an empty label, but wechatName is stored as null.
                    bindWechatText.text = (if (it?.name != null) it.name else "")
                    wechatName = it?.name
                    TextViewCompat.setTextAppearance(bindWechatText, R.style.Body2_sub)
                    wechatBound = true
                })
            }
        }

        helpFeedbackLayout.setOnClickListener {
            SproutLog.d("help and feedback",SproutAppConfig.Route.getServiceSystemUrl())
            // The cast requires the holder's context to be a BaseActivity, otherwise the click
            // throws a ClassCastException. The same applies in the settings and exchange handlers.
            WebActivityHelper.launch(SproutAppConfig.Route.getServiceSystemUrl(),context as BaseActivity)
        }

        deviceInfoLayout.setOnClickListener {
            fragment.startActivity(Intent(context, AppInfoActivity::class.java))
        }

        settingsLayout.setOnClickListener {
            fragment.trackEvent("click_check_my")
            val intent = Intent(context as BaseActivity, SetUpActivity::class.java)
            intent.putExtra("SHOW_DAILY_LEARNING_REMIND", "2")
            fragment.startActivity(intent)
        }

        exchangeCourseLayout.setOnClickListener {
            fragment.trackEvent("click_course_exchange")
            SproutLog.d("course exchange",SproutAppConfig.Route.getCourseExchangeUrl())
            WebActivityHelper.launch(SproutAppConfig.Route.getCourseExchangeUrl(),context as BaseActivity)
        }

        bindStpLayout.setOnSingleClickListener {
            // With a null model the tap does nothing at all, not even the tracking event.
            model?.let {
                fragment.trackEventWithMap("click_talking_pen",
                        mapOf("isBind" to SpeakPenManager.isBind().toString()))
                fragment.setupPresenter()
            }
        }

    }

    /**
     * Strips only a leading "+86" by dropping its three characters. Numbers without that prefix
     * are returned unchanged.
     */
    private fun String.removeChinaCodePrefix() =
            if (this.startsWith("+86")) {
                this.substring(3)
            } else {
                this
            }
}
