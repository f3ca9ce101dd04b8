package com.liulishuo.sprout.launcher

import android.view.View
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class WeChatClickHandler(val activity: LauncherActivity) : View.OnClickListener {
    @SensorsDataInstrumented
    override fun onClick(v: View) {
        activity.runIfNoticeChecked(WeChatLoginAction(this@WeChatClickHandler))

        // Both tracking hooks see the click after the action is handed to runIfNoticeChecked.
        HookActionEvent.trackViewClick(v)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
