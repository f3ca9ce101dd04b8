package com.liulishuo.sprout.launcher

import android.view.View

class PhoneNumClickHandler(val activity: LauncherActivity) : Function1<View, Unit> {
    override fun invoke(view: View) {
        // Hands the verify-code flow to runIfNoticeChecked instead of running it directly.
        activity.runIfNoticeChecked(PhoneNumVerifyAction(this@PhoneNumClickHandler))
    }

}
