/*
 * Starts the WeChat login for the handler's activity. It shows loading, logs two analytics events,
 * enables the buttons but disables the verify-code text view, and calls clickWechat last.
 */
package com.liulishuo.sprout.launcher

import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper

class WeChatLoginAction(private val handler: WeChatClickHandler) : Function0<Unit> {
    override fun invoke() {
        with(handler.activity) {
            setLoading(true)
            trackEvent("click_wechat")
            SensorsEventHelper.createSensorEvent("UserLoginConfirm")
                    .addString("login_ways", "wechat_authorization")
                    .track()
            setButtonsEnabled(true)
            findViewById<TextView>(R.id.tv_verfiy_code).isEnabled = false
            clickWechat()
        }
    }

}
