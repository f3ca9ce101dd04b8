/*
 * Shows a diagnostics screen of app, account, device and network details and lets the user copy
 * them as text. initData fills labelled rows through bindText: values that are cheap to read are
 * bound straight away, while patch versions, the game version, the IP address and package validity
 * are loaded on the IO scheduler and bound on the UI scheduler. Each of those subscriptions is
 * handed to addDisposable. The copy button is enabled and relabelled only when the game-version
 * load succeeds. Copying joins the text gathered through appendLog with buildInfoText, which reads
 * back the login-way row that initData sets.
 */
package com.liulishuo.sprout.setuppage

import android.os.Build
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.liulishuo.brick.util.NetWorkHelper
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.utils.ClipboardManagerUtil
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.utils.sharedPreferences
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppInfoActivity : BaseActivity() {
    private val TAG = "AppInfoActivity"
    /**
     * Collects whatever appendLog receives and is placed at the start of the copied text. It is
     * never cleared here, so it keeps growing for the life of the activity.
     */
    private val logBuilder = StringBuilder()


    /**
     * io() runs the blocking lookups and ui() delivers their results, so views are only touched on
     * the UI scheduler.
     */
    private val scheduler = AppSchedulerProvider()

    override fun initData() {
        super.initData()
        // blockingGet waits for the user Maybe, and an empty Maybe gives null. In that case the
        // user is logged out and the user row is left unbound.
        val user = UserManager.userMaybe.blockingGet() as User?
        if (user == null) {
            UserManager.logout()
            SproutLog.d(TAG, "logout")
        } else {
            bindText(this, R.id.app_info_user, R.string.app_info_login) { user.toString() }
        }

        // Shows the version name followed by the code in parentheses, so a name of 1.0 with code
        // 10 reads "1.0(10)".
        bindText(this, R.id.app_info_app_version , R.string.app_info_app_version) { "${UserAgentUtil.getVersionName(this)}(${UserAgentUtil.getVersionCode(this)})" }

        bindText(this, R.id.tv_flutter_version , R.string.flutter_version) { "2.44.0" }
        bindText(this, R.id.tv_commit_hash , R.string.commit_hash) { "c5ea0306" }

        bindText(this, R.id.app_info_app_jsb, R.string.app_info_jsb) { "1.2.0" }

        // Reads the phonics patch version off the main thread. An empty result leaves the phonics
        // row hidden, and only a non-empty one binds the text and makes its container visible.
        val phonicsDisposable = Single.create(SingleOnSubscribe<String> {
            it.onSuccess(AppInfoHelper.getPatchVersion(this, "phonics"))
        }).subscribeOn(scheduler.io())
                .observeOn(scheduler.ui())
                .subscribe(Consumer {
                    if (!it.isNullOrEmpty()) {
                        bindText(
                                this,
                                R.id.app_info_phonics_version,
                                R.string.app_info_phonics_version
                        ) { it }
                        (findViewById<LinearLayout>(R.id.ll_phonics_version)).visibility = View.VISIBLE
                    }
                }, Consumer {
                    SproutLog.e(TAG, "get phonics version failure", it)
                })

        addDisposable(phonicsDisposable)

        // Follows the same pattern as the phonics lookup, but for the aix patch version and its
        // own row.
        val aixDisposable = Single.create(SingleOnSubscribe<String> {
            it.onSuccess(AppInfoHelper.getPatchVersion(this, "aix"))
        }).subscribeOn(scheduler.io())
                .observeOn(scheduler.ui())
                .subscribe(Consumer {
                    if (!it.isNullOrEmpty()) {
                        bindText(
                                this,
                                R.id.app_info_aix_version,
                                R.string.app_info_aix_version
                        ) { it }
                        (findViewById<LinearLayout>(R.id.ll_aix_version)).visibility = View.VISIBLE
                    }
                }, Consumer {
                    SproutLog.e(TAG, "get game version failure", it)
                })

        addDisposable(aixDisposable)

        // On success this also enables and relabels the copy button, even when the game version is
        // empty. On failure only a log line is written and the button is left as it was.
        val gameVersionDisposable = Single.create(SingleOnSubscribe<String> {
            it.onSuccess(AppInfoHelper.getGameVersion(this))
        })

                .subscribeOn(scheduler.io())
                .observeOn(scheduler.ui())
                .subscribe(Consumer {
                    if (!it.isNullOrEmpty()) {
                        bindText(
                                this,
                                R.id.app_info_game_version,
                                R.string.app_info_game_version
                        ) { it }
                        (findViewById<LinearLayout>(R.id.ll_game_version)).visibility = View.VISIBLE
                    }
                    (findViewById<TextView>(R.id.tv_copy)).isEnabled = true
                    (findViewById<TextView>(R.id.tv_copy)).text = getString(R.string.app_info_is_copied)
                }, Consumer {
                    SproutLog.e(TAG, "get game version failure", it)
                })

        addDisposable(gameVersionDisposable)
        bindText(
                this,
                R.id.app_info_app_channel,
                R.string.app_info_app_channel
        ) { Config.getChannel(this) }
        bindText(
                this,
                R.id.app_info_os_version,
                R.string.app_info_os_version
        ) { "Android ${UserAgentUtil.getOsVersion()}(API ${Build.VERSION.SDK_INT})" }
        bindText(this, R.id.app_info_phone_name, R.string.app_info_phone_name) { Build.BRAND }
        bindText(
                this,
                R.id.app_info_phone_serial,
                R.string.app_info_phone_serial
        ) { Build.SERIAL }
        bindText(this, R.id.app_info_device_id, R.string.app_info_device_id) {
            DeviceUtil.getDeviceId(this)
        }

        bindText(this, R.id.app_info_net_type, R.string.app_info_net_type) {
            // Removes the "NET_" prefix from the network-type constant name, so a constant named
            // NET_WIFI would show as "WIFI".
            NetWorkHelper.getNetworkType(this).name.removePrefix(
                    "NET_"
            )
        }
        // When the preference is absent it defaults to "Phone_Num". Any stored value other than
        // that exact string shows the R.string.wechat label.
        val way = sharedPreferences().getString("User_Last_Login_Way", "Phone_Num")
        // buildInfoText later reads this view's text, so it has to be set before the copy button
        // is used.
        findViewById<TextView>(R.id.app_info_login_way).text =
        if (way == "Phone_Num") getString(R.string.login_way_phone) else getString(R.string.wechat)


        // Unlike the version rows, the IP result is bound without an empty check.
        val ipDisposable = Single.create(SingleOnSubscribe<String> {
            it.onSuccess(AppInfoHelper.getIpAddress(this))
        }).subscribeOn(scheduler.io())
                .observeOn(scheduler.ui())
                .subscribe(
                        Consumer { ip -> bindText(this, R.id.app_info_ip_address, R.string.app_info_ip_address) { ip } },
                        Consumer { error -> SproutLog.e(TAG, "get ip failure", error) }
                )

        addDisposable(ipDisposable)

        bindText(
                this,
                R.id.app_info_user_time_locale,
                R.string.app_info_user_time_locale
        ) { "${TimeZone.getDefault().id} ${Locale.getDefault()}" }

        val packageDisposable =
                UserPackageManager.getData(true)
                        .subscribeOn(scheduler.io())
                        .observeOn(scheduler.ui())
                        .subscribe({
                            val phonics = it.phonics
                            // 0: never paid, 1: expired, otherwise expiry time in seconds
                            val deadLine = phonics?.run { if (expired) 1L else expiresAt }
                                    ?: 0L
                            val aixBizObject = it.aix
                            // Because 0 and 1 are sentinels, an expiresAt equal to 0 or 1 would
                            // show as unpaid or expired. For any other value, seconds are
                            // multiplied by 1000 for Date, so 86400 becomes 86,400,000 ms.
                            val localPackage = when (deadLine) {
                                0L -> {
                                    getString(R.string.app_info_phonics_no_pay)
                                }
                                1L -> {
                                    getString(R.string.app_info_phonics_have_expired)
                                }
                                else -> DateFormat.format(
                                        "yyyy-MM-dd HH:mm:ss",
                                        Date(deadLine * 1000)
                                ).toString()
                            }
                            // A missing aix object shows the same unpaid text as the phonics row.
                            val aixPackage = if (aixBizObject == null) getString(R.string.app_info_phonics_no_pay) else {
                                val restDurationSec = aixBizObject.paidServiceRestDurationSec
                                // Remaining days are computed with integer division plus one. For
                                // example, 90000 s gives 1 + 1 = 2 days and 3600 s gives 1 day. A
                                // null or zero duration shows 0 days, and the voucher count is
                                // passed through in both branches.
                                if (restDurationSec != null && restDurationSec != 0) {
                                    getString(R.string.app_info_aix_validity_time, restDurationSec / 86400 + 1, aixBizObject.voucherTotalRestCnt)
                                } else getString(R.string.app_info_aix_validity_time, 0, aixBizObject.voucherTotalRestCnt)
                            }
                             bindText(this, R.id.app_info_aix_validity, R.string.app_info_aix_validity) { aixPackage }
                             bindText(this, R.id.app_info_phonics_validity, R.string.app_info_phonics_validity) { localPackage }
                        }, Consumer {
                            SproutLog.e(TAG, "get course validity failure", it)
                        })
        addDisposable(packageDisposable)

    }

    /**
     * Connects the network-debug, copy and back buttons to their actions.
     */
    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.btn_network_debug).setOnClickListener {
            NetworkAnalyzer.requestReport(reportListener)
        }
        findViewById<TextView>(R.id.tv_copy).setOnClickListener {
            // The copied text is the appendLog content, then a newline, then the three lines from
            // buildInfoText.
            ClipboardManagerUtil.copy("${logBuilder}\n${buildInfoText()}",this)
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }
    /**
     * Builds three lines. The first is one of two fixed labels chosen by the
     * "player_decode_status" preference, which defaults to false. The second is a fixed
     * packaging-time line, and the third is the login-way label followed by the current text of
     * its view.
     */
    private fun buildInfoText(): String {
        val decode = context.appPreferences()
                .getBoolean("player_decode_status", false)
        return "${if (decode) "软解码开启" else "软解码关闭"}\n" +
                "打包时间:1723687033571\n" +
                getString(R.string.app_info_login_way) +
                ":${findViewById<TextView>(R.id.app_info_login_way).text}\n"
    }
    /**
     * Appends without a separator, so callers have to supply their own line breaks.
     */
    fun appendLog(str: String) {
        logBuilder.append(str)
    }

    override fun getLayoutId(): Int = R.layout.activity_app_info
}
