/*
 * Collects diagnostic details about the app, device and signed-in user, either as a key-value map
 * or as a multi-line text report. The report zips four Singles: a header with versions and device
 * facts, a public IP line, subscription validity lines and a tail built from preferences. Their
 * StringBuilders are joined in that fixed order. Version lines come from project.manifest JSON
 * files, and a downloaded patch under the files directory is preferred over the bundled asset.
 */
package com.liulishuo.sprout.setuppage

import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import com.liulishuo.brick.util.NetWorkHelper
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.utils.AssetsUtil
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.utils.sharedPreferences
import io.reactivex.Single
import io.reactivex.functions.Function4
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

object AppInfoHelper {
  /**
   * Builds a flat map for attaching to logs or requests. Keys whose source is null (login,
   * channel, brand) are left out rather than stored as empty strings.
   */
  fun getDeviceInfo(context: Context): HashMap<String, String> {

    val info = hashMapOf<String, String>()
    // The login key is added only when there is a current user and that user's login is non-null.
    UserManager.currentUser?.let {
      it.login?.let { info["login"] = it }
    }
    Config.getChannel(context)?.let {
      info["channel"] = it
    }

    info["time"] = Date().toString()
    info["versionName"] = UserAgentUtil.getVersionName(context)
    info["model"] = UserAgentUtil.getModel()
    info["android_os_version"] = UserAgentUtil.getOsVersion()
    Build.BRAND?.let {
      info["brand"] = it
    }
    info["device_id"] = DeviceUtil.getDeviceId(context)
    return info
  }

  /**
   * Zip waits for all four sources and fails if any of them fails. subscribeOn(io) makes the
   * create-based sources, including the blocking IP request, run off the main thread, and the
   * joined text is delivered on the ui scheduler.
   */
  fun getAppInfo(context: Context): Single<StringBuilder> {
    return Single.zip(
        createHeadInfo(context),
        createIpAddressInfo(context),
        UserPackageManager
            .request()
            .map { validityInfoOf(context, it) },
        createTailInfo(context),
        Function4 { headInfo: StringBuilder, ipAddress: StringBuilder, validityTime: StringBuilder, tailInfo: StringBuilder ->
          StringBuilder().append(headInfo).append(ipAddress).append(validityTime).append(tailInfo)
        })
        .subscribeOn(AppSchedulerProvider().io())
        .observeOn(AppSchedulerProvider().ui())
  }

  /**
   * Turns a package response into two lines, the AIX line first and then the phonics line, each
   * ending in a newline.
   */
  private fun validityInfoOf(
      context: Context, userPackage: UserPackageManager.UserPackage): StringBuilder {

    // 0: no phonics package, 1: expired, otherwise the expiry time in seconds
    val phonicsTime = userPackage.phonics?.run {
      // An expired package maps to the sentinel 1 even when expiresAt is set, so the expired text
      // wins over a date.
      if (this.expired) 1L else this.expiresAt
    } ?: 0L
    val aixSubscription = userPackage.aix
    var text = if (phonicsTime == 0L) {
      context.getString(R.string.app_info_phonics_no_pay)
    } else {
      if (phonicsTime == 1L) {
        context.getString(R.string.app_info_phonics_have_expired)
      } else {
        // The expiry is stored in seconds and Date wants milliseconds, so 1700000000 becomes
        // 1700000000000 ms.
        DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(phonicsTime * 1000))
            .toString()
      }
    }
    val aiXtime = if (aixSubscription == null) context.getString(R.string.app_info_phonics_no_pay)
    else if (aixSubscription.paidServiceRestDurationSec == 0) {
      // A rest duration of exactly 0 shows 0 days, next to the remaining voucher count.
      context.getString(R.string.app_info_aix_validity_time, 0, aixSubscription.voucherTotalRestCnt)
    } else {
      // Integer division rounds down, and the +1 rounds up to a whole day. For example, 90000 s
      // gives 90000/86400 = 1, which shows as 2 days, and 3600 s shows as 1 day.
      context.getString(R.string.app_info_aix_validity_time,
          aixSubscription.paidServiceRestDurationSec!! / 24 / 60 / 60 + 1,
          aixSubscription.voucherTotalRestCnt)
    }
    return StringBuilder().append(context.getString(R.string.app_info_aix_validity) + ":" + aiXtime)
        .append("\n")
        .append(
            context.getString(R.string.app_info_phonics_validity) + ":" + text).append("\n")
  }

  private fun createHeadInfo(context: Context): Single<StringBuilder> {
    return Single.create<StringBuilder> {
      val builder = StringBuilder()
      UserManager.currentUser?.also {
        builder.append(
            context.getString(R.string.app_info_login) + ":" + it.login + "\n")
      }
      // Shown as name(code), so both the readable and numeric version are visible.
      var appVersion = UserAgentUtil.getVersionName(context) + "(" + UserAgentUtil.getVersionCode(
          context) + ")"
      builder.append(
          context.getString(R.string.app_info_app_version) + ":" + appVersion + "\n")
      builder.append(
          context.getString(R.string.app_info_jsb) + ":" + "1.2.0" + "\n")

            // An empty result means the manifest could not be read, and the line is then omitted.
            var phonicsPatch = getPatchVersion(context, "phonics")
            if (phonicsPatch.isNotEmpty()) {
                builder.append(
                      context.getString(R.string.app_info_phonics_version) + ":" + phonicsPatch + "\n")
                }

                val aixPatch = getPatchVersion(context, "aix")
                if (aixPatch.isNotEmpty()) {
                builder.append(
                        context.getString(R.string.app_info_aix_version) + ":" + aixPatch + "\n")
          }

            val gamePatch = getGameVersion(context)
                if (gamePatch.isNotEmpty()) {
                    builder.append(
                        context.getString(R.string.app_info_game_version) + ":" + gamePatch + "\n")
            }

              // removePrefix strips the NET_ prefix from the network type's enum name and leaves
              // any name without it unchanged.
              builder.append(
                  context.getString(R.string.app_info_app_channel) + ":" + Config.getChannel(
                      context)
                      + "\n")
                  .append(
                      context.getString(R.string.app_info_os_version) + ":" + "Android " + UserAgentUtil.getOsVersion() + "(API " + Build.VERSION.SDK_INT + ")" + "\n")
                  .append(
                      context.getString(R.string.app_info_phone_name) + ":" + Build.BRAND + "\n")
                  .append(
                      context.getString(R.string.app_info_phone_serial) + ":" + (Build.MODEL + "(" + Build.DEVICE + ")") + "\n")
                  .append(
                      context.getString(R.string.app_info_device_id) + ":" + DeviceUtil.getDeviceId(
                          context) + "\n")
                  .append(
                      context.getString(R.string.app_info_net_type) + ":" + NetWorkHelper.getNetworkType(
                          context).name.removePrefix("NET_") + "\n")
                  .append(context.getString(
                      R.string.app_info_user_time_locale) + ":" + (DateFormat.format("MM-dd HH:mm:ss",
                      Date())) + ' ' + TimeZone.getDefault()
                      .getDisplayName(false,
                          TimeZone.SHORT) + "\n")

                  // Emits once, synchronously, when zip subscribes.
                  it.onSuccess(builder)
              }
    }

    private fun createTailInfo(context: Context): Single<StringBuilder> {
        return Single.create<StringBuilder> {
              val builder = StringBuilder()
                  // The first line reflects the player_decode_status app preference, which
                  // defaults to false. The login-way value defaults to Phone_Num when unset; any
                  // other stored value shows the WeChat label.
                  builder.append((if (context.appPreferences().getBoolean("player_decode_status", false)) "软解码开启" else "软解码关闭") + "\n")
                      .append("打包时间:1723687033571" + "\n")
                      .append(
                          context.getString(R.string.app_info_login_way) + ":" + (if (context.sharedPreferences().getString(
                                  "User_Last_Login_Way",
                                  "Phone_Num") == "Phone_Num")
                              context.getString(R.string.login_way_phone)
                              else context.getString(
                                    R.string.wechat)) + "\n")
                  it.onSuccess(builder)
              }
    }

    private fun createIpAddressInfo(context: Context): Single<StringBuilder> {
        return Single.create<StringBuilder> {
              // getIpAddress never throws, so this source always succeeds, with the fallback text
              // on failure.
              var text = context.getString(R.string.app_info_ip_address) + ":" + getIpAddress(
                  context) + "\n"
                  it.onSuccess(StringBuilder(text))
              }
    }

    /**
     * Reads the version field for one named patch. The downloaded manifest under
     * files/game/patch/<name> takes priority over the bundled star-gate/<name> asset. Any
     * Throwable, such as a missing file, bad JSON or a missing key, yields an empty string.
     */
    fun getPatchVersion(context: Context, patchName: String): String {
        try {
              return JSONObject(AssetsUtil.readText(
                  if (File(File(context.filesDir, "game/patch"),
                          "$patchName/project.manifest").exists()) {
                        FileInputStream(
                            File(File(context.filesDir, "game/patch"), "$patchName/project.manifest").absolutePath)
                    } else context.assets.open("star-gate/$patchName/project.manifest")))
                  .getString("version")
              } catch (e: Throwable) {
              return ""
        }
    }

    /**
     * Same lookup for the star-gate manifest itself, but without a catch, so a read or JSON
     * failure propagates to the caller.
     */
    fun getGameVersion(context: Context): String {
        return JSONObject(
            AssetsUtil.readText(
                if (File(File(context.filesDir, "game/patch"), "star-gate/project.manifest").exists()) {
                      FileInputStream(
                          File(File(context.filesDir, "game/patch"),
                              "star-gate/project.manifest").absolutePath)
              } else context.assets.open("star-gate/project.manifest")))
          .getString("version")
    }

    /**
     * Makes a synchronous GET with a fresh client and formats the result as cip(cname).
     */
    fun getIpAddress(context: Context): String {
        var client = OkHttpClient.Builder().build()
        val request = Request.Builder()
            .url("http://pv.sohu.com/cityjson")
            .get()
            .build()
        val call = client.newCall(request)
        try {
              // execute blocks the calling thread until the response arrives. The JSON is cut from
              // the first opening brace to the first closing brace.
              val ipInfo = call.execute().body()!!.string()
              // the response wraps a JSON object in script text
              val ipJson = JSONObject(
                  ipInfo.substring(ipInfo.indexOf("{"), ipInfo.indexOf("}") + 1))
              return "${ipJson.getString("cip")}(${ipJson.getString("cname")})"
            } catch (e: Exception) {
              // Any Exception, including a null body through !! or a missing key, is logged and
              // replaced by the localized unknown-IP text.
              SproutLog
                  .e("getIPAndAddress", "get ip address failure", e)
              return context.getString(R.string.un_know_ip)
          }
    }
}
