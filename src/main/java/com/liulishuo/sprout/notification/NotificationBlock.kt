/*
 * Chooses one push bridge for the Havok library, registers the app with it, and routes its
 * callbacks to PushMessageHandler and to a token bind call to the backend. init must run first: it
 * installs the logger, the handler and the Havok instance that setup, unSetup and
 * setReceiveNotifyMessage reach through Havok.getInstance(). setup and unSetup toggle isSetup,
 * which gates push enabling. receivedTokens holds the tokens already bound during the current
 * setup.
 */
package com.liulishuo.sprout.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.coloros.mcssdk.PushManager
import com.liulishuo.havok.Havok
import com.liulishuo.havok.HavokCallback
import com.liulishuo.havok.HavokLog
import com.liulishuo.havok.huawei.HWHavokBridge
import com.liulishuo.havok.llsnet.HavokLLSNetwork
import com.liulishuo.havok.xiaomi.MiHavokBridge
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.vivo.push.PushClient

object NotificationBlock {

    private const val TAG = "NotificationBlock"

    /**
     * True between a setup that passed its guard and a successful unSetup; setReceiveNotifyMessage
     * does nothing while it is false.
     */
    private var isSetup = false

    /**
     * Created by init; the Havok callbacks reach it through safe calls.
     */
    private var messageHandler: PushMessageHandler? = null

    /**
     * Guards init only and is never reset, so a later init call returns at once, even after
     * unSetup.
     */
    private var isInit = false

    fun init(context: Context) {
        if (isInit) {
            return
        }
        isInit = true

        HavokLog.setLogger(SproutHavokLog())
        messageHandler = PushMessageHandler()

        // The first matching branch wins: Huawei, then vivo with PushClient support, then OPPO
        // with PushManager support, and otherwise the Mi bridge as the fallback.
        if (isHuaweiServiceAvailable(context)) {
            // 较新的系统版本改用小米通道
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                SproutLog.d(TAG, "MiHavokBridge")
                Havok.setInstance(Havok.Builder().setBridge(MiHavokBridge()).build())
            } else {
                SproutLog.d(TAG, "HWHavokBridge")
                Havok.setInstance(
                    Havok.Builder()
                        .setBridge(HWHavokBridge())
                        .build()
                )
            }
        } else if (isVivo() && PushClient.getInstance(context).isSupport()) {
            SproutLog.d(TAG, "VivoHavokBridge")
            SproutLog.d(TAG, "Vivo use MiHavokBridge")
            Havok.setInstance(Havok.Builder().setBridge(MiHavokBridge()).build())
        } else if (isOppo() && PushManager.isSupportPush(context)) {
            Havok.setInstance(Havok.Builder().setBridge(SproutOppoHavokBridge()).build())
            SproutLog.d(TAG, "OppoHavokBridge")
            //创建一个NotificationChannel
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val mNotificationChannel = NotificationChannel(
                    "oppo_push", "oppo推送",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mNotificationChannel)
            }
        } else {
            SproutLog.d(TAG, "MiHavokBridge")
            Havok.setInstance(Havok.Builder().setBridge(MiHavokBridge()).build())
        }

        // Runs after Havok.setInstance above, because setup calls Havok.getInstance().
        setup(SproutApplication.instance)
    }

    fun setup(application: Application) {
        try {
            // Does nothing if already set up.
            if (isSetup) {
                return
            }
            isSetup = true

            SproutLog.d(TAG, "setup")
            Havok.getInstance().setup(
                application,
                object : HavokCallback {
                    override fun onNotificationArrived(token: String) {
                        SproutLog.d(TAG, "push get token: $token")
                        // Each token triggers one backend bind per setup; a repeat is ignored
                        // until the token is dismissed or unSetup clears the set.
                        if (!receivedTokens.contains(token)) {
                            receivedTokens.add(token)
                            bindAsync(application, token)
                        }
                    }

                    override fun onNotificationDismissed(destroyedToken: String) {
                        // Forgetting the token lets a later arrival of the same token bind again.
                        receivedTokens.remove(destroyedToken)
                    }

                    override fun onEvent(pushMessage: String, extras: Bundle) {
                        messageHandler?.showPassThroughNotification(application, pushMessage, extras)
                    }

                    override fun onResult(
                        resultCode: Int,
                        messageId: String,
                        title: String,
                        message: String
                    ) {
                        messageHandler?.notifyMessage(message, title)
                    }

                    override fun onNotificationOpen(pushMessage: String) {
                        messageHandler?.openNotificationMessage(application, pushMessage)
                    }
                }
            )
            // Only IllegalAccessError is caught here, so a register failure of that kind still
            // lets push be enabled below; other exceptions go to the outer catch.
            try {
                Havok.getInstance().register(application)
            } catch (ie: IllegalAccessError) {
                SproutLog.e(TAG, "Register Id failed", ie)
            }
            // Switches push on after every fresh setup; isSetup is already true, so the call is
            // not skipped.
            setReceiveNotifyMessage(true, application)
        } catch (e: Exception) {
            SproutLog.e(TAG, "notification setup error", e)
        }
    }

    private fun bindAsync(context: Context, token: String) {
        val registrationId = DeviceUtil.getDeviceId(context)
        val user: User? = UserManager.getCurrentUser()
        // With no current user this is the string "null", not a null value.
        val tag = user?.login.toString()

        // Alias and tag go to the backend only when Havok reports them as set; otherwise null is
        // sent in their place.
        val isAliasSet: Boolean = Havok.getInstance().isAliasSet(context, registrationId)
        val isTagSet: Boolean = Havok.getInstance().isTagSet(context, tag)

        // 去掉 URL 末尾的一个字符
        val apiUrl = Config.getNeoApiUrl()
        // Requires a non-empty URL, since a substring to length - 1 throws on an empty string. The
        // callback only logs the outcome.
        HavokLLSNetwork(
            apiUrl.substring(0, apiUrl.length - 1),
            Api.getOkHttpClient()
        ).bindAsync(
            object : HavokLLSNetwork.Callback {
                override fun onBindResult(success: Boolean, token: String, alias: String?, tags: String?) {
                    SproutLog.d(
                        TAG,
                        "onBindResponse $success, token $token, alias $alias, tag $tags}"
                    )
                }
            },
            token,
            if (isAliasSet) registrationId else null,
            if (isTagSet) tag else null
        )
    }

    fun unSetup(context: Context) {
        try {
            SproutLog.d(TAG, "unSetup = $isSetup")
            if (isSetup) {
                // Teardown runs first; tokens are cleared and isSetup is reset only if it returns
                // without throwing, so a failed teardown leaves the state as set up.
                Havok.getInstance().teardown(context)
                receivedTokens.clear()
                isSetup = false
                SproutLog.d(TAG, "unSetup success")
            }
        } catch (e: Exception) {
            SproutLog.e(TAG, "unSetup failed", e)
        }
    }

    fun setReceiveNotifyMessage(enable: Boolean, context: Context) {
        // Before setup or after unSetup the request is dropped, not stored for later.
        if (isSetup) {
            try {
                Havok.getInstance().setPushEnabled(enable, context)
            } catch (e: Exception) {
                SproutLog.e(TAG, "setReceiveNotifyMsg fail", e)
            }
        }
    }

    /**
     * Shared by the setup callbacks and unSetup, which clears it.
     */
    private val receivedTokens = HashSet<String>()
}
