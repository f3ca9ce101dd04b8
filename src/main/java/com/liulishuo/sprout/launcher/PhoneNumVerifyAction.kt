/*
 * Runs the verify-code request for the handler's activity. It logs two analytics events, joins the
 * picker's country code to the trimmed phone input, asks the presenter for a code and then saves
 * the country code.
 */
package com.liulishuo.sprout.launcher

import android.widget.EditText
import com.hbb20.CountryCodePicker
import com.liulishuo.sprout.R
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper

class PhoneNumVerifyAction(private val handler: PhoneNumClickHandler) : Function0<Unit> {
    override fun invoke() {
        with(handler.activity) {
            trackEvent("get_verify_code")
            SensorsEventHelper.createSensorEvent("UserLoginConfirm")
                    .addString("login_ways", "phone_verification")
                    .track()
            val code = findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus
            val phone = findViewById<EditText>(R.id.et_phone_num).text.toString().trim()

            // The parts are joined with no separator, so code "+44" and input " 7700 " give
            // "+447700".
            storedPhone = code + phone
            presenter.requestVerifyCode(storedPhone)
            saveCountryCode(findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeAsInt)
        }
    }

}
