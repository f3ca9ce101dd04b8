/*
 * Reports whether notifications are enabled for the app through the given callback. When they are
 * off and requestIfNotGranted is set, it shows a SproutCommonDialog that points the user to system
 * settings instead of making a runtime request. The main button opens settings and reports
 * UnDefine, because the code does not wait for the settings screen's result. The close button
 * reports Reject. Without the flag it reports Reject at once.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.utils.SproutNotification
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.SproutCommonDialog

class CheckNotificationPermission : ICheckPermission {

    override fun checkPermission(param: CheckPermissionParam, activity: Activity, callback: ICheckPermission.CheckPermissionCallBack) {
        if (SproutNotification.isNotificationEnabled(activity)) {
            callback.onPermissionStatus(PermissionStatus.Grant)
        } else if (param.requestIfNotGranted) {
            SproutCommonDialog.getInstance().apply {
                title = activity.getString(R.string.notification_setting_dialog_title)
                content = activity.getString(R.string.notification_setting_dialog_content)
                highlightTexts = listOf(activity.getString(R.string.string_system_setting))
                mainButtonText = activity.getString(R.string.notification_setting_dialog_main_button_text)
                buttonClickedListener = object : SproutCommonDialog.ButtonClickedInterface {
                    override fun onMainButtonClick() {
                        SproutNotification.openNotificationSettings(activity)

                        // 上报
                        UmsHelper.trackAction("click_setup", hashMapOf())
                        callback.onPermissionStatus(PermissionStatus.UnDefine)
                    }

                    // The sub button reports no status, so the callback stays unanswered if that
                    // button is pressed.
                    override fun onSubButtonClick() {}

                    override fun onCloseButtonClick() {
                        UmsHelper.trackAction("click_close_setup", hashMapOf())
                        callback.onPermissionStatus(PermissionStatus.Reject)
                    }
                }
                showCloseButton = true
            }.showDialog((activity as FragmentActivity).supportFragmentManager,
                "SproutNotificationDialog")
        } else {
            callback.onPermissionStatus(PermissionStatus.Reject)
        }
    }
}
