/*
 * Handles a JS request about notification permission. When asked, and when notifications are off,
 * it shows a dialog that leads the user to system notification settings. For bizType 0 it also
 * posts a study-notification request, and the outcome of that request goes to the callback. The
 * dialog and the request run independently, so the request does not wait for the user. The
 * permission state given to the callback is read once, at the start.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.R
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.utils.SproutNotification
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.SproutCommonDialog
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class NotificationPermission : INotifyPermission {
    override fun requestNotificationPermission(
        param: BizNotificationPermissionParam,
        activity: Activity,
        callback: INotifyPermission.BizNotificationPermissionCallBack
    ) {
        // This is read before the dialog, so the later result does not reflect a change the user
        // makes in settings.
        val notificationEnabled = SproutNotification.isNotificationEnabled(activity)
        if (param.requestIfNotGranted && !notificationEnabled) {
            val dialog = SproutCommonDialog.getInstance()
            dialog.title = activity.getString(R.string.notification_setting_dialog_title)
            dialog.content = activity.getString(R.string.notification_setting_dialog_content)
            dialog.highlightTexts = listOf(activity.getString(R.string.string_system_setting))
            dialog.mainButtonText = activity.getString(R.string.notification_setting_dialog_main_button_text)
            dialog.buttonClickedListener = object : SproutCommonDialog.ButtonClickedInterface {
                override fun onCloseButtonClick() {
                    // nothing
                }

                override fun onMainButtonClick() {
                    SproutNotification.openNotificationSettings(activity) // 跳转系统设置页面
                }

                override fun onSubButtonClick() {
                    // nothing
                }
            }
            dialog.showCloseButton = true
            // The cast throws ClassCastException unless the activity is an AppCompatActivity.
            val supportFragmentManager = (activity as AppCompatActivity).supportFragmentManager
            dialog.showDialog(supportFragmentManager, "SproutBizNotificationDialog")
        }
        // Only bizType 0 sends the request, and the callback is invoked from its outcome. The work
        // is subscribed on the io() scheduler and its result is observed on ui().
        if (param.bizType == 0) {
            Api.createService(CommonApi::class.java)
                .postStudyNotification(CommonApi.StudyNotification(CommonApi.StudyAlarm(1)))
                .subscribeOn(AppSchedulerProvider().io())
                .observeOn(AppSchedulerProvider().ui())
                .subscribe(object : SingleObserver<CommonApi.StudyNotificationResponse> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(t: CommonApi.StudyNotificationResponse) {
                        handleResponse(t)
                    }

                    // A failed request sets studyAlarmState to 2 and reports a BizNotifyException
                    // instead of a result.
                    override fun onError(e: Throwable) {
                        GlobalConstants.studyAlarmState = 2
                        callback.onError(INotifyPermission.BizNotifyException())
                    }

                    // Success sets studyAlarmState to 1 and reports whether notifications were
                    // enabled at the start, whatever the response body holds.
                    fun handleResponse(t: CommonApi.StudyNotificationResponse) {
                        GlobalConstants.studyAlarmState = 1
                        if (notificationEnabled) {
                            callback.onResult(true)
                        } else {
                            callback.onResult(false)
                        }
                    }
                })

        }
    }
}
