/*
 * Checks a server for a newer app build, and clears stored data when the distribution channel
 * changes in an incompatible way. checkNewVersion fetches the latest UpdateModel for the current
 * channel on the io scheduler. It compares the model's versionCode with a number built from the
 * installed version name, and passes newer builds to UpdateUtils.showUpdateDialog on the ui
 * thread. checkNewVersionDaily gates that call with a day-of-month value that saveUpdateDate
 * writes to shared preferences. checkAppCompatible compares the remembered channel with the
 * current one, clears data when isChannelCompatible refuses the pair, then stores the current
 * channel.
 */
package com.liulishuo.sprout.update

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.LoadingUtils
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.utils.getSecurePreferences
import com.liulishuo.sprout.utils.userPrefs
import com.liulishuo.sprout.utils.sharedPreferences
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.util.Calendar

object UpdateManager {

    const val TAG = "UpdateManager"
    const val GRAY_CHANNEL = "gray"

    const val CHANNEL_SP_KEY = "CHANNEL_SP_KEY"

    /**
     * When isHomePage is false, context must be an Activity because it is cast for the loading
     * indicator, and toasts report no update or a network failure; on the home page only the
     * dialog is shown.
     */
    fun checkNewVersion(context: Context, isHomePage: Boolean) {

        Api.createService(UpdateApi::class.java).getLatestVersion(Config.getChannel(context))
            .subscribeOn(AppSchedulerProvider().io())
            .observeOn(AppSchedulerProvider().ui())
            .subscribe(object : SingleObserver<UpdateApi.UpdateModel> {

                override fun onSubscribe(d: Disposable) {
                    if (!isHomePage) {
                        LoadingUtils.updateLoading(context as Activity, true)
                    }
                }

                override fun onSuccess(updateModel: UpdateApi.UpdateModel) {
                    if (!isHomePage) {
                        LoadingUtils.updateLoading(context as Activity, false)
                    }
                    // Equal versions count as up to date: an installed 1.1.5 gives 10105, so only
                    // a server versionCode of 10106 or more continues.
                    if (updateModel.versionCode <= parseAppVersionCode(context)) {
                        if (!isHomePage) {
                            ToastUtil.showShortResource(context, R.string.update_no_new_version)
                        }
                        return
                    }
                    // A newer version without a download URL is dropped with no message.
                    if (TextUtils.isEmpty(updateModel.downloadUrl)) {
                        return
                    }
                    UpdateUtils.showUpdateDialog(context, updateModel, isHomePage)
                }

                override fun onError(e: Throwable) {
                    if (!isHomePage) {
                        LoadingUtils.updateLoading(context as Activity, false)
                        ToastUtil.showShortResource(context, R.string.network_request_error)
                    }
                }
            })
    }

    fun checkNewVersionDaily(context: Context, isHomePage: Boolean) {
        val calendar = Calendar.getInstance()
        //检查当天是否已检查过更新
        if (calendar[Calendar.DATE] == getUpdateDate(context)) {
            return
        }
        // No check runs when Config.isHuawei or Config.isGoogle returns true.
        if (Config.isHuawei(context) || Config.isGoogle(context)) {
            return
        }
        checkNewVersion(context, isHomePage)
    }

    fun saveUpdateDate(context: Context) {
        context.sharedPreferences().edit()
            .putInt("update_date", Calendar.getInstance()[Calendar.DATE])
            .apply()
    }

    private fun getUpdateDate(context: Context): Int {
        return context.sharedPreferences().getInt("update_date", 0)
    }

    /**
     * Computes major*10000 + middle*100 + last, so "1.1.5-FR" becomes "1.1.5" and yields 10105,
     * and "2.3" yields 20300; a name with fewer than two numeric parts throws.
     */
    private fun parseAppVersionCode(context: Context): Int {
        var versionName = UserAgentUtil.getVersionName(context)
        //去掉版本后缀，比如 1.1.5-FR
        if (versionName.contains("-")) {
            versionName = versionName.split("-")[0]
        }
        val versions = versionName.split(".")
        val major = versions[0].toInt()
        val middle = versions[1].toInt()
        val last = if (versions.size > 2) versions[2].toInt() else 0
        return major * 10000 + middle * 100 + last * 1
    }

    //是否是不明来源的压测渠道
    fun isGrayChannel(context: Context): Boolean {
        return Config.getChannel(context).startsWith(GRAY_CHANNEL)
    }

    /**
     * 检测app 是否和当前安装包的 channel 兼容，如果不兼容，则清空数据
     *
     * 不兼容的情况：
     * 正式包 升级到 不明来源
     * 不明来源 升级到 正式包
     */
    fun checkAppCompatible(context: Context) {
        // Other processes neither clear data nor overwrite the stored channel.
        if (!AppUtil.isMainProcess(context)) {
            return
        }

        val preVersionChannel = context.sharedPreferences()
            .getString(CHANNEL_SP_KEY, "")!!

        val curVersionChannel = Config.getChannel(context)
        SproutLog.i(TAG, "checkAppCompatible $preVersionChannel $curVersionChannel")

        if (!isChannelCompatible(preVersionChannel, curVersionChannel)) {
            clearIncompatibleCache(context)
        }

        // Storing the current channel after the comparison makes the next launch compare against
        // this install.
        context.sharedPreferences().edit()
            .putString(CHANNEL_SP_KEY, curVersionChannel)
            .apply()
    }

    /**
     * 将不同channel直接不兼容的数据进行清空
     */
    @SuppressLint("ApplySharedPref")
    private fun clearIncompatibleCache(context: Context) {
        SproutLog.i(TAG, "clearIncompatibleCache")

        //缓存登录信息
        val token = UserManager.getToken()
        // The token, user and privacy flag are read before anything is cleared so they can be
        // written back afterwards.
        val curUser = UserManager.getCurrentUser()
        val agreementPrivacy = context.sharedPreferences().getBoolean(
            "privacy_policy_v1", false
        )

        //清除本地文件数据
        context.cacheDir.deleteRecursively()
        // Only filesDir entries named mmkv and thanos survive.
        context.filesDir.listFiles { file -> file.name != "mmkv" && file.name != "thanos" }.forEach {
            it.deleteRecursively()
        }
        context.getExternalFilesDir(null)?.deleteRecursively()
        context.externalCacheDir?.deleteRecursively()
        SproutLog.i(TAG, "clearIncompatibleCache file finish")
        //清除本地sp数据
        context.sharedPreferences().edit().clear().commit()
        // commit rather than apply puts each clear on disk before the saved values are restored
        // below.
        context.userPrefs().edit().clear().commit()
        context.getSecurePreferences().edit().clear().commit()
        context.appPreferences().edit().clear().commit()
        if (curUser != null) {
            UserManager.setCurrentUser(curUser)
        }
        if (token != null) {
            UserManager.setToken(token)
        }
        context.sharedPreferences().edit()
            .putBoolean("privacy_policy_v1", agreementPrivacy).commit()

        SproutLog.i(TAG, "clearIncompatibleCache sp finish")
    }

    /**
     * Identical channels are compatible; a change into, out of or between gray channels is not, so
     * "gray1" to "gray2" returns false, while two different non-gray channels pass.
     */
    private fun isChannelCompatible(oldChannel: String, newChannel: String): Boolean {
        fun String.isGray() = startsWith(GRAY_CHANNEL)
        fun String.isNormal() = !isGray()

        if (oldChannel == newChannel) {
            return true
        }

        // 正式包不能升级到 不明来源 压测包
        if (oldChannel.isNormal() && newChannel.isGray()) {
            return false
        }

        // 不明来源 压测包不能升级到 正式包
        if (oldChannel.isGray() && newChannel.isNormal()) {
            return false
        }

        // 两个不同的压测包之间不兼容
        if (oldChannel.isGray() && newChannel.isGray()) {
            return false
        }

        return true
    }
}
