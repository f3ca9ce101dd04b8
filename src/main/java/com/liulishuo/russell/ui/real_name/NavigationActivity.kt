/*
 * A mobile-number screen, built in code, that sends an SMS code to a number and then confirms it
 * through the flow picked by the intent's mode extra, ending with the result intent of
 * transformIntent. requestCode stores the session and challenge info in sent; confirm reads them
 * and runs the mode's step; finishWith turns the login into the result intent. Only one step runs
 * at a time: run cancels the previous one and disables both buttons, and onMain enables them again
 * on the UI thread and sends failures to errorHandler. The companion builds the three opening
 * intents and keeps a weak reference to the screen on show.
 */
package com.liulishuo.russell.ui.real_name

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.BindMobileSession
import com.liulishuo.russell.BindParams
import com.liulishuo.russell.MaybeAuthenticationResult
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.ProcessorSuccess
import com.liulishuo.russell.RequestVerificationCode
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.russell.VerifyMobileWithoutCode
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.rootCause
import com.liulishuo.russell.ui.RussellTrackable
import com.liulishuo.russell.ui.RussellTracker
import com.liulishuo.russell.ui.transformIntent
import java.lang.ref.WeakReference

/**
 * The library's mobile-number screen: the number, a code sent to it, and the step that code
 * finishes. It runs in one of three modes, chosen by the intent that opens it:
 * - verify: a WeChat (or other) login found an account that needs a number first;
 * - bind: bind a number to the logged-in account of a token;
 * - login: log in (or sign up) with the number.
 *
 * On success the screen finishes with RESULT_OK and the intent of [transformIntent] (marked with
 * "loginFinish"); errors go to [errorHandler].
 */
class NavigationActivity : AppCompatActivity(), AuthContext, AuthEnv by NavigationActivity.env,
    RussellTrackable by RussellTrackable.create(RussellTracker) {

    private lateinit var mobileView: EditText
    private lateinit var codeView: EditText
    private lateinit var requestButton: Button
    private lateinit var confirmButton: Button

    /**
     * An intent without the mode extra opens the login mode.
     */
    private val mode: String get() = intent.getStringExtra(MODE) ?: MODE_LOGIN

    /** The session and challenge info of the code that was sent, once one was. */
    private var sent: Pair<String, Map<String, Any>?>? = null

    /**
     * Cancels the step in flight; replaced by run and called on destroy.
     */
    private var running: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published here and cleared in onDestroy only while it still points at this instance, so
        // an older screen's destroy never clears a newer one.
        current = WeakReference(this)
        // Only the session is saved, so after a restart the challenge info is null.
        sent = savedInstanceState?.getString(SESSION)?.let { it to null }

        // 24dp in pixels, e.g. density 2.0 gives 48 px of padding.
        val pad = (resources.displayMetrics.density * 24).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply {
            text = when (mode) {
                MODE_BIND -> "绑定手机号"
                MODE_VERIFY -> "验证手机号"
                else -> "手机号登录"
            }
            textSize = 20f
        })
        mobileView = EditText(this).apply {
            hint = "手机号"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        requestButton = Button(this).apply {
            text = "获取验证码"
            setOnClickListener { requestCode() }
        }
        codeView = EditText(this).apply {
            hint = "验证码"
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        confirmButton = Button(this).apply {
            text = "确定"
            setOnClickListener { confirm() }
        }
        listOf<View>(mobileView, requestButton, codeView, confirmButton).forEach { root.addView(it) }
        setContentView(root)
        // The platform is only set by verifyMobileIntent, so the bind and login modes report it as
        // null.
        tracker.onPageView("navigation", mapOf("mode" to mode, "platform" to intent.getStringExtra(PLATFORM)))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        sent?.let { outState.putString(SESSION, it.first) }
    }

    override fun onDestroy() {
        running?.invoke()
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    private fun requestCode() {
        val mobile = mobileView.text.toString().trim()
        // An empty number does nothing; no error is shown.
        if (mobile.isEmpty()) return
        // Defaults to sign-up; bindMobileIntent sets no such extra, so the bind mode always passes
        // true.
        val isSignup = intent.getBooleanExtra(IS_SIGNUP, true)
        val api = when (mode) {
            // A missing session or token extra is sent as an empty string.
            MODE_VERIFY -> RequestVerificationCode.ApiType.Challenge.VerifyMobile(intent.getStringExtra(SESSION).orEmpty())
            MODE_BIND -> RequestVerificationCode.ApiType.AuthFlow.BindMobile(intent.getStringExtra(TOKEN).orEmpty())
            else -> RequestVerificationCode.ApiType.AuthFlow.SmsCode
        }
        // Only a sent code moves the screen on; any other answer is reported through onError.
        run(RequestVerificationCode.startFresh(RequestVerificationCode(mobile, api, isSignup), this) { result ->
            onMain(result) { response ->
                when (response) {
                    is RequestVerificationCode.Response.SmsCode -> sent = response.session to response.challengeInfo
                    is RequestVerificationCode.Response.VerifyCode -> sent = response.session to response.challengeInfo
                    // The captcha screens need a captcha SDK this screen does not carry.
                    else -> onError(IllegalStateException("A captcha is required: $response"))
                }
            }
        })
    }

    private fun confirm() {
        // Confirming does nothing until a code was sent; the number is read again from the field,
        // so an edit made after sending goes with the code.
        val (session, info) = sent ?: return
        val mobile = mobileView.text.toString().trim()
        val code = codeView.text.toString().trim()
        if (code.isEmpty()) return
        when (mode) {
            MODE_VERIFY -> run(VerifyMobileWithoutCode(mobile, session, info).startFresh(code, this) { result ->
                onMain(result) { finishWith(it) }
            })
            MODE_BIND -> {
                val token = intent.getStringExtra(TOKEN).orEmpty()
                // The bind step's own answer is not used: the result is built from the intent's
                // token and the typed number.
                run(BindMobileSession(session, token, mobile, info).startFresh(BindParams(code), this) { result ->
                    onMain(result) { finishWith(AuthenticationResult(mapOf("accessToken" to token, "mobile" to mobile))) }
                })
            }
            else -> run(
                RespondSMSWithoutCode(mobile, intent.getBooleanExtra(IS_SIGNUP, true), session, info)
                    .startFresh(code, this) { result -> onMain(result) { finishWith(it) } }
            )
        }
    }

    private fun finishWith(result: AuthenticationResult) {
        run(transformIntent.startFresh(result, this) { intent ->
            onMain(intent) {
                // Callers tell a finished login by RESULT_OK and the loginFinish flag.
                setResult(RESULT_OK, it.putExtra("loginFinish", true))
                finish()
            }
        })
    }

    private fun run(cancel: () -> Unit) {
        // The earlier step is cancelled first, so its callback can't overwrite the newer one's
        // result.
        running?.invoke()
        running = cancel
        // Both buttons stay off until onMain handles the result.
        requestButton.isEnabled = false
        confirmButton.isEnabled = false
    }

    /**
     * Callbacks may come from another thread; everything here runs on the UI thread.
     */
    private fun <T> onMain(result: Either<Throwable, ProcessorSuccess<T>>, onSuccess: (T) -> Unit) = runOnUiThread {
        // Buttons are enabled before dispatching, so after an error the user can try again.
        requestButton.isEnabled = true
        confirmButton.isEnabled = true
        when (result) {
            is Left -> onError(result.value)
            is Right -> onSuccess(result.value.result)
        }
    }

    private fun onError(e: Throwable) {
        tracker.onAction("navigation_error", mapOf("mode" to mode, "error" to e.toString()))
        // The default handler unwraps a ProcessorException to its root cause and shows the
        // server's message, or a generic one when it is missing or blank.
        errorHandler(this, e)
    }

    companion object {
        /**
         * Intent extra keys; SESSION also keys the saved state.
         */
        private const val MODE = "russell_navigation_mode"
        private const val MODE_VERIFY = "verify"
        private const val MODE_BIND = "bind"
        private const val MODE_LOGIN = "login"
        private const val SESSION = "session"
        private const val TOKEN = "token"
        private const val IS_SIGNUP = "isSignup"
        private const val PLATFORM = "platform"

        /** The AuthEnv the login screens run with; set at start by setAuthEnv. */
        lateinit var env: AuthEnv

        /**
         * Told of every error of the screen; the default shows the server's message, or a generic one.
         */
        @Volatile
        var errorHandler: (NavigationActivity, Throwable) -> Unit = { activity, e ->
            val cause = (e as? ProcessorException)?.let(::rootCause) ?: e
            val message = (cause as? RussellException)?.msg?.takeIf { it.isNotBlank() } ?: "操作失败，请重试"
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * Weak, so the reference never keeps a destroyed screen alive; volatile because it is read
         * from outside the activity.
         */
        @Volatile
        internal var current: WeakReference<NavigationActivity>? = null

        /**
         * Opens the verify mode with the session and sign-up flag of the login that needs a
         * number.
         */
        internal fun verifyMobileIntent(context: Context, verify: MaybeAuthenticationResult.VerifyMobile, platform: String): Intent =
            Intent(context, NavigationActivity::class.java)
                .putExtra(MODE, MODE_VERIFY)
                .putExtra(SESSION, verify.session)
                .putExtra(IS_SIGNUP, verify.isSignup)
                .putExtra(PLATFORM, platform)

        /**
         * Opens the bind mode for the account of the given token.
         */
        internal fun bindMobileIntent(context: Context, token: String): Intent =
            Intent(context, NavigationActivity::class.java)
                .putExtra(MODE, MODE_BIND)
                .putExtra(TOKEN, token)

        /**
         * Opens the login mode; isSignup decides whether a new number may sign up.
         */
        internal fun loginIntent(context: Context, isSignup: Boolean): Intent =
            Intent(context, NavigationActivity::class.java)
                .putExtra(MODE, MODE_LOGIN)
                .putExtra(IS_SIGNUP, isSignup)
    }
}

/** The mobile-number screen on show, if any. */
val navigationActivity: NavigationActivity?
    get() = NavigationActivity.current?.get()
