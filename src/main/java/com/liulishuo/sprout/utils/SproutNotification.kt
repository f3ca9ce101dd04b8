/*
 * Helpers for notifications. createChannelBuilder makes sure a low-importance "default" channel
 * exists on Android O and later and returns a builder bound to it. isNotificationEnabled asks
 * NotificationManagerCompat whether this app's notifications are on. openNotificationSettings
 * opens the app's notification settings, or its app-details page on older versions.
 */
package com.liulishuo.sprout.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication

object SproutNotification {

  data class ChannelInfo(
    val id: String,
    @StringRes val nameRes: Int
  ) : SPKeepable

  @JvmStatic
  fun createChannelBuilder(): NotificationCompat.Builder {
    // This requires SproutApplication.context to be set. With null, the cast below throws on O and
    // later, and the !! throws on older versions.
    val context = SproutApplication.context
    val defaultChannel = ChannelInfo(
      "default",
      R.string.app_default_channel
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel = NotificationChannel(
          defaultChannel.id,
          context.getString(defaultChannel.nameRes),
          NotificationManager.IMPORTANCE_LOW
      )
      // Calling this on every builder request keeps an existing channel with this id. Only its
      // name is refreshed, and an importance the user changed is not reset.
      manager.createNotificationChannel(channel)
    }
    return NotificationCompat.Builder(context!!, defaultChannel.id)
  }

  fun isNotificationEnabled(context: Context): Boolean {
    return NotificationManagerCompat.from(context)
        .areNotificationsEnabled()
  }

  @JvmStatic
  fun openNotificationSettings(context: Context) {
    val packageName = context.packageName
    // ACTION_APP_NOTIFICATION_SETTINGS exists only from O. Earlier versions fall back to the
    // app-details screen, addressed by a "package:" URI.
    val intent =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
            Settings.EXTRA_APP_PACKAGE,
            packageName
        )
      } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
      }
    // The new-task flag lets startActivity work when context is not an Activity, such as the
    // application context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }
}
