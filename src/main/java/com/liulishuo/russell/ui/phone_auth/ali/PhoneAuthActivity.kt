/*
 * Runs a one-tap phone login screen that shows a masked phone number, a carrier name and a carrier
 * agreement. The login-button clicks that pass a check are turned into a token stream, which the
 * pluggable UI subscribes to. The UI object comes from a registry keyed by an intent extra, and it
 * supplies both the views and the Delegate and EULA hooks that the activity calls through
 * with(ui). All subscriptions made in onCreate go into one CompositeDisposable held by disposable,
 * which is disposed when that field is replaced or cleared in onDestroy. Anything pushed into
 * tokenResults sets RESULT_OK with the authentication result and, unless auto-finish is off,
 * closes the screen.
 */
package com.liulishuo.russell.ui.phone_auth.ali

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.app.ActivityCompat
import com.jakewharton.rxbinding3.view.clicks
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.api.rxjava2.RxJava2Api
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.ui.ProgressFragment
import com.liulishuo.russell.ui.R
import com.liulishuo.russell.ui.RussellTrackable
import com.liulishuo.russell.ui.real_name.EULAContainer
import com.liulishuo.russell.ui.real_name.LoginIntent
import com.liulishuo.russell.ui.real_name.NavigationActivity
import com.liulishuo.russell.ui.real_name.RussellDialog
import com.liulishuo.russell.ui.util.RLog
import com.liulishuo.russell.filterNonNullValues
import com.liulishuo.russell.rootCause
import com.liulishuo.russell.ui.real_name.putAuthenticationResult
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

/**
 * The AuthEnv delegate expression is evaluated when each instance is constructed, so defaultEnv
 * must be set before the activity is created to take effect; otherwise NavigationActivity.env is
 * used.
 */
class PhoneAuthActivity : AppCompatActivity(), AuthEnv by (defaultEnv ?: NavigationActivity.env),
    RxJava2Api,
    RussellTrackable by RussellTrackable.create(phoneAuthTracker),
    RussellDialog.Callback {

    /**
     * The UI is built on first access, which is in onCreate. Because createUi reads the intent
     * extra, the chosen factory stays fixed for this instance.
     */
    private val ui: UI by lazy {
        createUi()
    }

    // Disposes the previous value whenever a new one is set.
    var disposable: Disposable? by Delegates.observable<Disposable?>(null) { _, old, _ ->
        old?.dispose()
    }

    /**
     * The hooks are extension functions on PhoneAuthActivity, so an implementation called through
     * with(ui) gets the activity as its receiver. Every hook has a default, so a UI overrides only
     * what it needs.
     */
    interface Delegate {

        fun PhoneAuthActivity.onPostCreate() { }

        fun PhoneAuthActivity.rsDialog_postButtonClicked(
            dialog: AppCompatDialogFragment,
            key: String,
            i: Int
        ) { }

        /**
         * The activity owns click handling, the enabled check and token fetching, and the delegate
         * only decides what each fetched token becomes.
         */
        interface TokenStream {
            fun <T> flatMapSingle(from: (TokenRet) -> Single<T>): Flowable<T>
        }

        /**
         * The returned Disposable is added to the onCreate subscriptions, so it is disposed
         * together with the activity.
         */
        fun PhoneAuthActivity.onTokenSuccess(token: TokenStream): Disposable =
            subscribeTokenStream(token)

        /**
         * By default the agreement opens in EULAContainer, with the url passed under the "url"
         * extra.
         */
        fun PhoneAuthActivity.onClickIspEulaItem(text: String, url: String) {
            startActivity(Intent(this, EULAContainer::class.java).putExtra("url", url))
        }

        /**
         * Maps the carrier code to its display name; unknown codes map to an empty string.
         */
        fun PhoneAuthActivity.ispName(raw: String): CharSequence = when (raw) {
            "CMCC" -> getText(R.string.rs_one_tap_isp_name_cmcc)
            "CUCC" -> getText(R.string.rs_one_tap_isp_name_cucc)
            "CTCC" -> getText(R.string.rs_one_tap_isp_name_ctcc)
            else -> ""
        }

        /**
         * The default accepts every click; UI.Default overrides this with a checkbox check.
         */
        fun PhoneAuthActivity.isLoginEnabled(): Boolean = true

        /**
         * Runs from each info subscription whose source fails. The fetched info is shared and
         * replayed, so with no extras one failed fetch reaches the phone, carrier and agreement
         * subscriptions, and this runs up to three times. The default returns Result.code with
         * reason "0".
         */
        fun PhoneAuthActivity.onLoadUIInfoError(throwable: Throwable) {
            setResult(Result.code, Failure.failureIntent())
            finish()
        }
        /**
         * Called from onActivityResult after setResult and before finish, only when the returned
         * data has loginFinish set.
         */
        fun PhoneAuthActivity.postActivityResultWhenLoginFinish(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) { }

        /**
         * Called for every returned result that lacks the loginFinish flag.
         */
        fun PhoneAuthActivity.postActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) { }
    }

    /**
     * Lets the UI decorate the agreement text before it is shown; the default returns the
     * spannable unchanged.
     */
    interface EULA {

        fun PhoneAuthActivity.eulaText(
            spannable: SpannableStringBuilder
        ): Spannable {
            return spannable
        }

        companion object : EULA {
            /**
             * Appends each text after the existing content and puts a clickable span over just
             * that text. For example, if the spannable holds "Terms" (length 5), appending
             * "Privacy" gives a span from 5 to 12.
             */
            operator fun invoke(vararg eulas: Pair<String, (View) -> Unit>): EULA = object : EULA {
                override fun PhoneAuthActivity.eulaText(spannable: SpannableStringBuilder): Spannable {
                    eulas.forEach { (text, action) ->
                        val start = spannable.length
                        spannable.append(text)
                        spannable.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                action(widget)
                            }
                        }, start, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    return spannable
                }
            }
        }
    }

    /**
     * Only root and loginButton are required. A null optional view makes onCreate skip its
     * subscription.
     */
    interface ViewHolder {
        val root: View
        val backButton: View?
        val phoneNumberTextView: TextView?
        val loginButton: View
        val ispTextView: TextView?
        val eulaTextView: TextView?
    }

    interface UI : Delegate, EULA, ViewHolder {

        /**
         * Default implemented UI.
         */
        open class Default(
            override val root: View,
            override val backButton: View? = null,
            override val phoneNumberTextView: TextView? = null,
            override val loginButton: View,
            override val ispTextView: TextView? = null,
            override val eulaTextView: TextView? = null
        ) : UI {

            /**
             * When eulaTextView is a CheckBox, login needs it checked; any other view, or null,
             * passes. This runs as a filter on every click, so each blocked click shows the toast
             * again.
             */
            override fun PhoneAuthActivity.isLoginEnabled(): Boolean {
                // if no eula checkbox, return true
                val result = eulaTextView.let {
                    if (it is CheckBox) it.isChecked else true
                }

                if (!result) {
                    Toast.makeText(
                        this,
                        R.string.rs_one_tap_eula_prompt,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                return result
            }
        }
    }

    /**
     * Restored from the saved id in onCreate, or set to a new session when none was saved.
     */
    var progressSession: ProgressFragment.ProgressSession? = null

    /**
     * False keeps the page open after a login, for pages that close themselves.
     */
    private var autoFinish: Boolean = true

    fun setAutoFinish(enabled: Boolean) {
        autoFinish = enabled
    }

    /**
     * Starts true and is restored across recreation. It is set back to true on each token result
     * and is read by onBackPressed only for the real-name UI.
     */
    @Volatile
    var isBackButtonEnabled: Boolean = true

    /**
     * Emits true from onResumeFragments and false on stop or state save. As a BehaviorSubject, it
     * gives a new subscriber the latest state, and it gives nothing before the first resume.
     */
    val resumed: BehaviorSubject<Boolean> = BehaviorSubject.create()

    /**
     * Passed to the UI factory. Each method sends tracker.onClick with a fixed event name.
     */
    val customEvents: PhoneAuthTracker by lazy {
        object : PhoneAuthTracker {
            override fun onClickSwitchHyperlink() {
                tracker.onClick("click_switch_hyperlink")
            }

            override fun onClickQqButton() {
                tracker.onClick("click_qq_button")
            }

            override fun onClickWechatButton() {
                tracker.onClick("click_wechat_button")
            }

            override fun onClickWeiboButton() {
                tracker.onClick("click_weibo_button")
            }

            override fun onClickHuaweiButton() {
                tracker.onClick("click_huawei_button")
            }

            override fun onClickEmailButton() {
                tracker.onClick("click_email_button")
            }
        }
    }

    /**
     * Each key is prefixed with the JVM name of Key itself, which is nested in PhoneAuthActivity,
     * so these extras don't clash with others.
     */
    object Key {
        val uiKey = "${this.javaClass.name}_ui"

        val maskedPhoneNumberKey = "${this.javaClass.name}_maskedPhoneNumber"

        val ispEulaKey = "${this.javaClass.name}_ispEula"

        val ispNameKey = "${this.javaClass.name}_ispName"

        val platformKey = "${this.javaClass.name}_platform"
    }

    /**
     * The failure intent carries the "reason" extra; failureIntent uses "0", and intentWithReason
     * allows other values.
     */
    object Failure {
        val reason = "reason"

        fun failureIntent() = intentWithReason("0")

        fun intentWithReason(r: String) = Intent().putExtra(reason, r)
    }

    /**
     * RESULT_FIRST_USER lets the caller tell a failure apart from RESULT_OK and RESULT_CANCELED.
     */
    object Result {
        val code = Activity.RESULT_FIRST_USER
    }

    /**
     * A PublishSubject replays nothing, so results emitted before onCreate subscribes are lost.
     * Its two subscribers set the result and finish the screen.
     */
    val tokenResults: PublishSubject<AuthenticationResult> = PublishSubject.create()

    /**
     * Sends the token fields with the last flag false and reports success or failure with the
     * duration. The failure reason is the RussellException code, taken from the root cause when
     * the error is a ProcessorException. Any other error, and every success, yields no reason key,
     * because null values are filtered out.
     */
    fun verifyToken(tokenRet: TokenRet): Single<AuthenticationResult> {
        return InitiateAuthGeetestOneTap.toSingle(
            InitiateAuthGeetestOneTap(tokenRet.token, tokenRet.processId, tokenRet.authCode, false),
            this
        ).measured { _, e, duration ->
            tracker.onAction(
                if (e == null) {
                    "verified_token_success"
                } else {
                    "verified_token_failed"
                },
                listOf(
                    "duration" to duration.toString(),
                    "verified_token_failed_reason" to
                            (e?.let { (it as? ProcessorException)?.let(::rootCause) ?: it } as? RussellException)?.code
                ).filterNonNullValues().toMap()
            )
        }.doOnSuccess {
        }
    }

    /**
     * Saves the progress id, the back flag and the tracker state under the same keys that onCreate
     * reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        progressSession?.run {
            outState.putLong("progress", id.toLong())
        }
        outState.putBoolean("isBackButtonEnabled", isBackButtonEnabled)
        phoneAuthTracker.saveState(outState, "phoneAuthTracker")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.run {
            phoneAuthTracker.restoreState(this, "phoneAuthTracker")
        }

        // Long.MIN_VALUE marks a missing id. The id is stored as a long and cast back to an int.
        progressSession = savedInstanceState?.getLong("progress", Long.MIN_VALUE)
            ?.takeIf { it != Long.MIN_VALUE }
            ?.let { ProgressFragment.ProgressSession(it.toInt()) }
            ?: ProgressFragment.newSession()

        // A fresh start has no bundle, so the flag defaults to true.
        isBackButtonEnabled = savedInstanceState?.getBoolean("isBackButtonEnabled", true) ?: true
        RLog.d("onCreate isBackButtonEnabled ==> $isBackButtonEnabled")

        val subscriptions = CompositeDisposable()
        // onPostCreate runs before setContentView and before any subscription exists.
        val ui = ui.apply { onPostCreate() }

        // backButton
        ui.backButton?.let {
            // throttleFirst drops further taps within one second, so a quick double tap triggers
            // back only once.
            it.clicks()
                ?.throttleFirst(1, TimeUnit.SECONDS)
                ?.subscribe { onBackPressed() }
                ?.let { subscriptions.add(it) }
        }

        // Each result re-enables back and sets RESULT_OK with loginFinish true. That is the same
        // flag onActivityResult checks when this screen is opened from another one.
        tokenResults.toFlowable(BackpressureStrategy.DROP)
            .doOnNext { isBackButtonEnabled = true }
            // The result carries the login, which the screen that started this one reads.
            .map { Intent().putExtra("loginFinish", true).putAuthenticationResult(it) }
            .onBackpressureDrop()
            .subscribe { setResult(Activity.RESULT_OK, it) }
            .let(subscriptions::add)

        // This subscriber hops to the main thread, so the setResult above, which runs on the
        // emitting thread, happens before finish. autoFinish is read only when the result arrives.
        tokenResults.toFlowable(BackpressureStrategy.DROP)
            .flatMap { Flowable.just(it) }
            .onBackpressureDrop()
            .observeOn(AndroidSchedulers.mainThread()).subscribe { if (autoFinish) finish() }
            .let(subscriptions::add)

        // The fetch waits for the first true from requestPermission. replay(1).autoConnect() runs
        // it once, on the first subscriber, and hands the cached value or error to the three view
        // subscriptions.
        val loginInfo = LoginPhoneInfoStore
            .fetchLoginInfo(
                this,
                tracker = tracker,
                appSubject = requestPermission.filter { it }.firstOrError().map { Unit }
            )
            .toFlowable().replay(1).autoConnect().firstOrError()

        setContentView(ui.root)

        ui.phoneNumberTextView?.apply {
            // An extra supplied in the intent takes precedence over the fetch. On error the hook
            // runs and the text is set to an empty string.
            subscriptions.add(
                (intent.getStringExtra(Key.maskedPhoneNumberKey)?.let { Single.just(it) }
                    ?: loginInfo.map { it.maskedPhoneNumber })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { with(ui) { onLoadUIInfoError(it) } }
                    .onErrorReturn { "" }
                    .subscribe { value -> text = value }
            )
        }

        ui.ispTextView?.apply {
            // The raw carrier code is mapped through ispName; for example, "CUCC" gives its string
            // resource, and an unknown code gives an empty string.
            subscriptions.add(
                (intent.getStringExtra(Key.ispNameKey)?.let { Single.just(it) }
                    ?: loginInfo.map { it.ispName })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { with(ui) { onLoadUIInfoError(it) } }
                    .onErrorReturn { "" }
                    .subscribe { raw -> text = with(ui) { ispName(raw) } }
            )
        }

        // LinkMovementMethod is required for ClickableSpan clicks to be delivered.
        ui.eulaTextView?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            subscriptions.add(
                (intent.getStringArrayListExtra(Key.ispEulaKey)?.takeIf { it.size >= 2 }
                    ?.let { Single.just<List<String>>(it) }
                    ?: loginInfo.map { listOf(it.protocolName, it.protocolUrl) })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { with(ui) { onLoadUIInfoError(it) } }
                    .onErrorReturn { emptyList() }
                    .subscribe { eula ->
                        val spannable = SpannableStringBuilder()
                        // After an error the list is empty, so no span is added, but eulaText
                        // still runs on the empty spannable.
                        if (eula.size >= 2) {
                            val name = eula[0]
                            val url = eula[1]
                            spannable.append(name, object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    with(ui) { onClickIspEulaItem(name, url) }
                                }
                            }, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        text = with(ui) { eulaText(spannable) }
                    }
            )
        }

        subscriptions.add(with(ui) {
            onTokenSuccess(object : Delegate.TokenStream {
                // Clicks are dropped when downstream isn't requesting. Each click that passes
                // isLoginEnabled starts its own token fetch, and that fetch then goes through
                // from.
                override fun <T> flatMapSingle(from: (TokenRet) -> Single<T>): Flowable<T> =
                    loginButton.clicks()
                        .toFlowable(BackpressureStrategy.DROP)
                        .filter { isLoginEnabled() }
                        .flatMapSingle {
                            LoginPhoneInfoStore.fetchToken(this@PhoneAuthActivity).flatMap { token -> from(token) }
                        }
            })
        })

        // Assigning the field disposes any previously held disposable through the observable
        // delegate.
        disposable = subscriptions
    }

    /**
     * Always reports the click as handled, after passing it to the UI hook.
     */
    override fun onButtonClicked(dialog: AppCompatDialogFragment, key: String, i: Int): Boolean {
        with(ui) { rsDialog_postButtonClicked(dialog, key, i) }
        return true
    }

    override fun onBackPressed() {
        // The enable flag only applies to the real-name UI.
        if (intent.getStringExtra(Key.uiKey) != "realNamePhoneAuthUI") return super.onBackPressed()
        // When back is disabled on the real-name UI, the press is ignored.
        if (isBackButtonEnabled) super.onBackPressed() else Unit
    }

    /**
     * Turns any stream, such as clicks, into a switch to another login method, throttled to one
     * event per second on the main thread. switchMap drops a pending login intent when a newer
     * event arrives. The returned intent is started with request code 0. Returns null, and tracks
     * nothing, when disposable isn't a CompositeDisposable, for example before onCreate or after
     * onDestroy.
     */
    fun <T> Observable<T>.changeLoginMethod(): Boolean? {
        val disposable = toFlowable(BackpressureStrategy.DROP)
            .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .switchMap(Function<T, Flowable<Intent>> {
                customEvents.onClickSwitchHyperlink()
                LoginIntent.toSingle(true, this@PhoneAuthActivity)
                    .toFlowable()
            })
            .observeOn(AndroidSchedulers.mainThread()).onBackpressureDrop()
            .subscribe(Consumer<Intent> {
                startActivityForResult(it, 0)
            })
        return (this@PhoneAuthActivity.disposable as? CompositeDisposable)?.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the field disposes every onCreate subscription through the observable delegate.
        disposable = null
    }

    /**
     * A missing extra, or a name with no registered factory, falls back to DefaultView.
     */
    fun createUi(): UI {
        val factory: PhoneAuthActivity.(PhoneAuthTracker) -> UI =
            intent.getStringExtra(Key.uiKey)?.let { uiFactories[it] } ?: DefaultView
        return factory(this, customEvents)
    }

    override fun onResume() {
        super.onResume()
        RLog.d("=== PhoneAuthActivity")
        // The duration is the time since the last info fetch. It is left out of the page view when
        // no fetch time is recorded.
        val interval = LoginPhoneInfoStore.lastFetchTime.value?.let {
            (now() - it).toString()
        }

        tracker.onPageView(
            "ali_authorization", listOf(
                "duration" to interval
            ).filterNonNullValues().toMap()
        )
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        resumed.onNext(true)
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        super.onSaveInstanceState(outState, outPersistentState)
        resumed.onNext(false)
    }

    override fun onStop() {
        super.onStop()
        resumed.onNext(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finished login from a nested screen is forwarded as this screen's result, and the
        // screen closes whatever autoFinish says.
        if (data?.getBooleanExtra("loginFinish", false) == true) {
            setResult(resultCode, data)
            with(ui) { postActivityResultWhenLoginFinish(requestCode, resultCode, data) }
            finish()
        } else {
            with(ui) { postActivityResult(requestCode, resultCode, data) }
        }
    }

    companion object {
        /**
         * A concurrent map; registering an existing name replaces its factory.
         */
        val uiFactories = ConcurrentHashMap<String, PhoneAuthActivity.(PhoneAuthTracker) -> UI>()

        fun register(name: String, block: PhoneAuthActivity.(PhoneAuthTracker) -> UI) {
            uiFactories[name] = block
        }

        fun registerLoginPhoneAuthUi(block: PhoneAuthActivity.(PhoneAuthTracker) -> UI) {
            register("loginPhoneAuthUI", block)
        }

        fun registerRealNameUi(block: PhoneAuthActivity.(PhoneAuthTracker) -> UI) {
            register("realNamePhoneAuthUI", block)
        }

        /**
         * Runs when the companion is first initialised, so the real-name UI works with no caller
         * setup. A later registerRealNameUi replaces it.
         */
        init {
            registerRealNameUi { DefaultView(this, it) }
        }

        /**
         * Shared across the process and starts false. Once it is true, requestPermission
         * short-circuits.
         */
        val permissionGranted: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

        /**
         * Each read has side effects. With nothing pending it pushes true; otherwise it starts a
         * permission request with code 0. It returns the shared subject, so a subscriber sees the
         * current value first and a later true after the permission result.
         */
        val Activity.requestPermission: Observable<Boolean>
            get() =
                if (permissionGranted.value == true) {
                    Observable.just(true)
                } else {
                    pendingPermissions
                        .let { perms ->
                            if (perms.isEmpty()) {
                                permissionGranted.onNext(true)
                            } else {
                                ActivityCompat.requestPermissions(this, perms.toTypedArray(), 0)
                            }
                            permissionGranted
                        }
                }

        // No runtime permissions are requested at the moment, so this is always empty.
        val Context.pendingPermissions: List<String>
            get() = listOf<String>().filter { perm ->
                ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
            }

        /**
         * Read once by each new activity when its AuthEnv delegate is built.
         */
        @Volatile
        var defaultEnv: AuthEnv? = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Checks the permissions again rather than reading grantResults, so the result is true
        // only when nothing is still pending; the request code is not checked.
        permissionGranted.onNext(pendingPermissions.isEmpty())
    }
}
