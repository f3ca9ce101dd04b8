package com.liulishuo.sprout.launcher

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.R

/**
 * The screen russell opens when a sign-in flow asks the app for a phone number (SproutLogin's
 * withPhoneNumberIntent). The app has no such page of its own, so it shows nothing and answers
 * "cancelled" at once, which makes the flow go on without a number.
 */
class TransparentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transprant)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
