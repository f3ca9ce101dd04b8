/*
 * Screen opened after a WeChat binding succeeds. initView records the page and the show event,
 * fills the name view from the wx_name extra, opens the mini program when the button is clicked,
 * and goes back when the toolbar navigation is tapped.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.utils.onClick
import kotlinx.android.synthetic.main.activity_binding_wx.*

class BindingWxActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_binding_wx

    override fun initView() {
        super.initView()
        // Every view init names the page home/bind_wechat and sends show_bind_wechat.
        trackPage(
                "home",
                "bind_wechat"
        )
        trackEvent("show_bind_wechat")
        // A missing intent or extra leaves the name view with its layout text.
        intent?.let {
            it.getStringExtra(WX_NAME_EXTRA)?.let { wxName ->
                name.text= wxName
            }
        }
        // 跳转到open_wechat_remind，提醒打开小程序
        tv_open_wx.onClick {
            BindingWxHelper.openWechatMiniProgram(context)
            trackEvent("click_wechat_button")
        }
        tool_bar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    companion object {
        const val WX_NAME_EXTRA = "wx_name"
    }
}
