package com.liulishuo.russell.ui

import com.liulishuo.russell.ui.phone_auth.ali.PhoneAuthActivity
import com.liulishuo.russell.ui.phone_auth.ali.PhoneAuthTracker
import com.liulishuo.russell.ui.real_name.Login

/** Uses [block] to build the one-tap login page. */
fun Login.registerOneTapUI(block: PhoneAuthActivity.(PhoneAuthTracker) -> PhoneAuthActivity.UI) =
    PhoneAuthActivity.registerLoginPhoneAuthUi(block)

/** Uses [block] to build the one-tap page that binds the number (real name). */
fun Login.registerOneTapBindUI(block: PhoneAuthActivity.(PhoneAuthTracker) -> PhoneAuthActivity.UI) =
    PhoneAuthActivity.registerRealNameUi(block)
