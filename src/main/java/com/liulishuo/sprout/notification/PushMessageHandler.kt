/*
 * Turns Havok push callbacks into analytics events, shown notifications and navigation. Each entry
 * point parses the JSON payload with NotificationParserHelper, reports UmsEvent events keyed by
 * the resource id, and catches its own exceptions, so a bad payload is only logged. Pass-through
 * messages are built into a notification here. Tapping one, or a notification-open callback, goes
 * through buildClickIntent, which either opens the link in-app at once or returns a one-shot
 * intent that starts SplashActivity with the link.
 */
package com.liulishuo.sprout.notification

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.launcher.SplashActivity
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.SproutNotification
import com.liulishuo.ums.UmsEvent
import com.xiaomi.mipush.sdk.MiPushMessage
import kotlin.random.Random
import org.json.JSONObject

class PushMessageHandler {

    fun showPassThroughNotification(context: Context, pushMessage: String, extras: Bundle) {
        try {
            SproutLog.i(TAG, "normalMessage：push: $pushMessage, extra: $extras")

            //获取小米推送的MiPushMessage透传消息内容，按需求构建Notification
            val miPushMessage =
                extras.getSerializable("com.liulishuo.havok.mi.extra") as MiPushMessage

            val pushMessageModel = NotificationParserHelper.parsePushMessage(JSONObject(pushMessage))
            UmsEvent.report(
                "push_received",
                mapOf("push_id" to pushMessageModel.resourceId)
            )
            // The displayed title, description and message id come from the MiPushMessage in
            // extras, while the JSON supplies only resource id, type and link. The cast above
            // throws if that extra is missing or not a MiPushMessage, and the catch logs it.
            pushMessageModel.apply {
                this.title = miPushMessage.title
                this.description = miPushMessage.description
                this.messageId = miPushMessage.messageId
            }
            // When the task has more than one activity, this opens the link right away and returns
            // null, so the notification gets no content intent.
            val intent: PendingIntent? = buildClickIntent(context, pushMessageModel)

            //创建Notification，定义图标，滚动消息，标题，主体内容
            val mCustomNotification = SproutNotification
                .createChannelBuilder()
                .setContentTitle(pushMessageModel.title)
                .setContentIntent(intent)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setTicker(pushMessageModel.description)
                .setAutoCancel(true)
                .setContentText(pushMessageModel.description)
                .setSmallIcon(R.mipmap.icon_launcher)

            //获取通知管理器，用来控制通知消息的展示
            val nm = NotificationManagerCompat.from(context)

            //利用通知消息的唯一标识来匹配已展示的通知，没有则按传参创建
            val notifyId =
                miPushMessage.messageId?.hashCode() ?: Random.nextInt()
            // The same message id hashes to the same notification id, so a repeat replaces the
            // shown notification. With no id a random one is used, so two messages without ids
            // show as two notifications.
            nm.notify(notifyId, mCustomNotification.build())
        } catch (e: Exception) {
            SproutLog.e(TAG, "showPassThroughNotification failed", e)
        }
    }

    /**
     * Only reports the received and displayed events for a notification the push SDK shows itself;
     * the title is just logged.
     */
    fun notifyMessage(message: String, title: String) {
        SproutLog.i(TAG, "notifyMessage: $message ,title :$title")
        try {
            val pushMessageModel = NotificationParserHelper.parsePushMessage(JSONObject(message))
            UmsEvent.report(
                "push_received",
                mapOf("push_id" to pushMessageModel.resourceId)
            )
            UmsEvent.report(
                "push_displayed",
                mapOf("push_id" to pushMessageModel.resourceId)
            )
        } catch (e: java.lang.Exception) {
            SproutLog.e(TAG, "showNotifyMessage failed", e)
        }
    }

    fun openNotificationMessage(
        context: Context,
        pushMessage: String
    ) {
        SproutLog.i(TAG, "openNotificationMessage: $pushMessage")
        try {
            val pushMessageModel = NotificationParserHelper.parsePushMessage(JSONObject(pushMessage))
            UmsEvent.report(
                "push_clicked",
                mapOf("push_id" to pushMessageModel.resourceId)
            )
            UmsEvent.report(
                "click_push_notification",
                mapOf("link" to pushMessageModel.link)
            )
            // Runs before navigation, so the tracker records the click even if building the intent
            // throws.
            CoherenceHelper.getTracker().onNotificationClicked()
            val pendingIntent = buildClickIntent(context, pushMessageModel)
            // Null means the page was already opened in-app, so there is nothing to send.
            pendingIntent?.send()
        } catch (e: java.lang.Exception) {
            SproutLog.e(TAG, "openNotificationMessage failed", e)
        }
    }

    private fun buildClickIntent(context: Context, model: PushMessageModel): PendingIntent? {
        // with more than one activity in the task, open the page in-app; otherwise launch via the splash screen
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Index 0 below throws if this list is empty; each caller's catch absorbs that.
        val runningTaskInfos = activityManager.getRunningTasks(1)

        // In the else branch the data class hashCode covers every field, so models that differ in
        // any field, title included, get separate request codes. FLAG_IMMUTABLE is added from API
        // 31, where a mutability flag is required, and FLAG_ONE_SHOT lets the intent fire once.
        return if (runningTaskInfos[0].numActivities > 1) {
            // The in-app route is taken only with a known user; otherwise nothing opens and null
            // is still returned.
            if (UserManager.lastUser != null) {
                PageRouter.openNativePage(context, model.link)
            }
            null
        } else {
            // A request code of the message's own, so each notification keeps its own link.
            PendingIntent.getActivities(
                context,
                model.hashCode(),
                arrayOf(SplashActivity.createIntent(context, model.link)),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT
            )
        }
    }

    companion object {
        private const val TAG = "PushMessageHandler"
    }

}
