/*
 * Blocks app start until the user agreement and privacy policy are accepted. On create it reads a
 * boolean from shared preferences. If the flag is set, it goes straight to SplashActivity.
 * Otherwise it builds the hint text with two clickable links and shows it in a SproutCommonDialog.
 * The main button stores the flag and launches the splash, the sub button finishes the activity,
 * and each link opens a bundled asset page in SimpleWebActivity.
 */
package com.liulishuo.sprout.launcher

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.SproutCommonDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class PrivacyActivity : AppCompatActivity() {

    /**
     * Built only on the not-yet-accepted path, so it stays null when the flag is already set.
     */
    private var privacyHint: SpannableStringBuilder? = null

    /**
     * Preference key for the acceptance flag. With a new key every user is asked again, since a
     * missing key reads as false.
     */
    private val prefKey: String = "privacy_policy_v1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isPolicyAccepted())
            launchSplash()
        else {
            overridePendingTransition(
                R.anim.in_anim,
                R.anim.activity_do_nothing_and_exist
            )
            setContentView(R.layout.activity_splash)
            privacyHint = SpannableStringBuilder()
            privacyHint?.append(getString(R.string.hint_privacy_policy))
            // Spans are applied after the text is appended, because setSpan needs its offsets to
            // lie within the existing text.
            applyLinkSpans()
            showExitDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 页面销毁时结束当前进程
        Process.killProcess(Process.myPid())
    }

    override fun finish() {
        overridePendingTransition(
            R.anim.activity_do_nothing_and_exist,
            R.anim.out_anim
        )
        super.finish()
    }

    private fun showExitDialog() {
        val dialog = SproutCommonDialog()
        dialog.subButtonText = getString(R.string.string_exit_app)
        dialog.spannableContent = privacyHint
        dialog.buttonClickedListener = object : SproutCommonDialog.ButtonClickedInterface {
            override fun onMainButtonClick() {
                // The flag is written before leaving so the next start skips the dialog; apply()
                // writes it in the background.
                savePolicyFlag()
                launchSplash()
            }

            override fun onSubButtonClick() {
                finish()
            }

            // Close saves nothing and starts nothing.
            override fun onCloseButtonClick() {
            }
        }
        dialog.showDialog(supportFragmentManager, "SproutCommonDialog")
    }

    private fun launchSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    private fun savePolicyFlag() {
        sharedPreferences()
            .edit()
            .putBoolean(prefKey, true)
            .apply()
    }

    private fun isPolicyAccepted(): Boolean {
        return sharedPreferences().getBoolean(prefKey, false)
    }

    /**
     * Both links are placed by fixed character offsets, 62 to 68 and 70 to 76. The hint string
     * must therefore be at least 76 characters long, and the offsets must change whenever the
     * string resource text moves. EXCLUSIVE_INCLUSIVE lets text inserted at a span's end join that
     * span.
     */
    private fun applyLinkSpans() {
        // 提示文本中用户协议的可点击区域
        privacyHint?.setSpan(
            object : ClickableSpan() {

                @SensorsDataInstrumented
                override fun onClick(widget: View) {
                    openUrl("file:///android_asset/userDeal.html")
                    SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor("#FFB400")
                    ds.isUnderlineText = false
                }
            },
            62,
            68,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        // 提示文本中隐私政策的可点击区域
        privacyHint?.setSpan(
            object : ClickableSpan() {

                @SensorsDataInstrumented
                override fun onClick(widget: View) {
                    openUrl("file:///android_asset/privacyPolicy.html")
                    SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor("#FFB400")
                    ds.isUnderlineText = false
                }
            },
            70,
            76,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
    }

    private fun openUrl(url: String) {
        val intent = Intent(this, SimpleWebActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }
}
