package com.liulishuo.sprout.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.R

/**
 * The screen russell opens when a sign-in flow asks the app for a phone number (SproutLogin's
 * withPhoneNumberIntent). The app has no number page of its own: it hands on to the screen the
 * real-name step chose, which russell puts in [Intent.EXTRA_INTENT] (the one-tap page, or the
 * library's bind screen), and answers with that screen's result. Without one it answers
 * "cancelled" at once.
 */
class TransparentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transprant)
        @Suppress("DEPRECATION")
        val chosen = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        if (chosen == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else if (savedInstanceState == null) {
            // Recreated, the chosen screen is still open and its result comes back here.
            startActivityForResult(chosen, REQUEST_PHONE_NUMBER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHONE_NUMBER) {
            setResult(resultCode, data)
            finish()
        }
    }

    private companion object {
        const val REQUEST_PHONE_NUMBER = 1
    }
}
