/*
 * Builds two custom-layout notifications. In the running one, the button sends a stop request to
 * RunConfigService; in the boost one, the button opens BoostActivity. Both methods take the same
 * steps: create PendingIntents, fill a RemoteViews layout with the title and description,
 * configure a NotificationCompat.Builder, and on Android O and later register the shared channel
 * before building. Tapping the body of either notification opens MainActivity. Neither method
 * posts the notification.
 */
package com.gartelix.gamebooster.boostersgames.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.gartelix.gamebooster.boostersgames.MainActivity
import com.gartelix.gamebooster.boostersgames.R
import com.gartelix.gamebooster.boostersgames.RunConfigService
import com.gartelix.gamebooster.boostersgames.ui.boost.BoostActivity

class NotificationHelper {

    companion object {
        fun buildRunningNotification(context: Context, title: String, description: String): Notification {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val stopIntent = Intent(context, RunConfigService::class.java)
            // Tapping the button delivers this intent, with stop_config_running set to true, to
            // RunConfigService.
            stopIntent.putExtra("stop_config_running", true)
            val mainIntent = Intent(context, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes the
            // activities above it, instead of stacking a new copy.
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The same request code and an equal Intent give both methods the same PendingIntent;
            // FLAG_UPDATE_CURRENT only refreshes its extras.
            val contentIntent = PendingIntent.getActivity(context, 120, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val stopPendingIntent = PendingIntent.getService(context, 3, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val remoteViews = RemoteViews(context.packageName, R.layout.notify_config_running)
            remoteViews.setTextViewText(R.id.tvNotifyTitle, title)
            remoteViews.setTextViewText(R.id.tvNotifyDes, description)
            remoteViews.setOnClickPendingIntent(R.id.llBoost, stopPendingIntent)

            // One RemoteViews serves as both the collapsed and the expanded layout, so expanding
            // shows nothing extra. Priority matters only below Android O; from O on, the channel's
            // importance applies.
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notify_running)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContent(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setShowWhen(false)

            builder.setAutoCancel(false)
            builder.setContentIntent(contentIntent)
            builder.setShowWhen(false)


            // The notification is ongoing, and so cannot be swiped away, only on O and later.
            // Below O it stays dismissible, even though auto-cancel is off.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel("my_channel_notifi", "BoostNotify", NotificationManager.IMPORTANCE_LOW)
                mChannel.enableLights(false)
                mChannel.enableVibration(false)
                mChannel.setShowBadge(false)
                builder.setOngoing(true)
                builder.setChannelId("my_channel_notifi")
                try {
                    builder.setSound(null)
                    builder.setVibrate(LongArray(0))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Creating a channel whose id already exists does not change its importance or
                // other settings, so the first method to run fixes them for both.
                mNotificationManager.createNotificationChannel(mChannel)
                builder.build()
            } else {
                builder.build()
            }
        }

        fun buildBoostNotification(context: Context, title: String, description: String): Notification {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val boostIntent = Intent(context, BoostActivity::class.java)
            val mainIntent = Intent(context, MainActivity::class.java)
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val contentIntent = PendingIntent.getActivity(context, 120, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // This uses request code 120, the same as the MainActivity PendingIntent, but the
            // intents target different activities, so they remain separate PendingIntents.
            val boostPendingIntent = PendingIntent.getActivity(context, 120, boostIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val remoteViews = RemoteViews(context.packageName, R.layout.notify_boost)
            remoteViews.setTextViewText(R.id.tvNotifyTitle, title)
            remoteViews.setTextViewText(R.id.tvNotifyDes, description)
            remoteViews.setOnClickPendingIntent(R.id.llBoost, boostPendingIntent)

            val builder: NotificationCompat.Builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notify)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContent(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setShowWhen(false)

            builder.setAutoCancel(false)
            builder.setContentIntent(contentIntent)
            builder.setShowWhen(false)

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel("my_channel_notifi", "BoostNotify", NotificationManager.IMPORTANCE_LOW)
                mChannel.enableLights(false)
                mChannel.enableVibration(false)
                mChannel.setShowBadge(false)
                builder.setOngoing(true)
                builder.setChannelId("my_channel_notifi")
                try {
                    builder.setSound(null)
                    builder.setVibrate(LongArray(0))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                mNotificationManager.createNotificationChannel(mChannel)
                builder.build()
            } else {
                builder.build()
            }
        }
    }
}
