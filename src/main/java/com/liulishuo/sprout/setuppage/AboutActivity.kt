/*
 * Shows the about screen with the version name and two links to bundled HTML pages. initData
 * records a page view. initView fills the version text and makes this activity the click listener
 * for the back button and both links. onClick then reacts by view id.
 */
package com.liulishuo.sprout.setuppage

import android.view.View
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity(), View.OnClickListener {
    override fun initData() {
        super.initData()
        trackPage("setting", "about")
    }

    override fun initView() {
        super.initView()
        tv_version_name.text = getString(R.string.app_version_name, "5.9.15")
        iv_back.setOnClickListener(this)
        tv_service_usage_agreement.setOnClickListener(this)
        tv_privacy_policy.setOnClickListener(this)
    }

    override fun getLayoutId(): Int = R.layout.activity_about

    // Each link click records its named event before opening the local asset page in the web
    // activity; back just finishes.
    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        when (v?.id) {
            //返回按钮
            R.id.iv_back -> // 返回
                finish()
            // 服务协议
            R.id.tv_service_usage_agreement -> {
                trackEvent("show_service_protocol")
                WebActivityHelper.launch("file:///android_asset/userDeal.html", this)
            }
            // 隐私条款
            R.id.tv_privacy_policy -> {
                trackEvent("show_privacy_policy")
                WebActivityHelper.launch("file:///android_asset/privacyPolicy.html", this)
            }
        }
        // Runs for every click, including a null view or an id that matches no branch.
        HookActionEvent.trackViewClick(v)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
