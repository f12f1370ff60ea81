/*
 * Keeps the boost notification on screen: as a started, unbound service, it posts that
 * notification in the foreground under id 1 on each start and removes it in onDestroy.
 */
package com.gartelix.gamebooster.boostersgames

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.gartelix.gamebooster.boostersgames.ui.NotificationHelper

/**
 * Keeps the boost notification shown, as its foreground notification, until stopped.
 */
class NotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, NotificationHelper.buildBoostNotification(this,
            getString(R.string.notify_boost_title), getString(R.string.notify_boost_des)))
        // START_STICKY lets the system restart the service after killing it, which brings the
        // notification back.
        return START_STICKY
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }
}
