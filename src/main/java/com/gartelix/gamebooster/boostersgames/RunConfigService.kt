/*
 * Applies a game's saved settings while game mode runs. onStartCommand first posts the running
 * notification under id 2. It then either stops on a stop request, or loads the config for the
 * "game_pk" extra and applies each feature whose switchOn is true. Wifi, brightness and both
 * volumes are written to the system once. The overlay is a window kept in overlayView until
 * removeOverlay drops it, and both showOverlay and onDestroy call removeOverlay.
 */
package com.gartelix.gamebooster.boostersgames

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.gartelix.gamebooster.boostersgames.model.GameConfigStore
import com.gartelix.gamebooster.boostersgames.ui.NotificationHelper

/**
 * Game mode: applies the switched-on features of a game's saved config (extra "game_pk") and
 * shows the running notification, whose button sends "stop_config_running" to stop it.
 */
class RunConfigService : Service() {
    private var overlayView: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This comes before the stop check, so every start, the stop request included, goes to the
        // foreground first.
        startForeground(2, NotificationHelper.buildRunningNotification(this,
            getString(R.string.notify_running_title), getString(R.string.notify_running_des)))
        if (intent?.getBooleanExtra("stop_config_running", false) == true) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing extra or a game with no saved config ends the start with nothing applied.
        val config = intent?.getStringExtra("game_pk")?.let { GameConfigStore.getInstance().loadGameConfig(it) }
            ?: return START_NOT_STICKY
        config.wifi?.takeIf { it.switchOn }?.let {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Only value 1 turns wifi on; any other value, such as 2, turns it off.
            wifiManager.isWifiEnabled = it.value == 1
        }
        config.brightness?.takeIf { it.switchOn }?.let {
            // Before Android M there is no write-settings check; from M on, brightness is skipped
            // silently when the permission is missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, it.value)
            }
        }
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volumes are set as stored, with flags 0 so no volume panel is shown.
        config.ringtoneVolume?.takeIf { it.switchOn }?.let { audioManager.setStreamVolume(AudioManager.STREAM_RING, it.value, 0) }
        config.mediaVolume?.takeIf { it.switchOn }?.let { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, it.value, 0) }
        config.overlay?.takeIf { it.switchOn }?.let { showOverlay(it.data) }
        return START_NOT_STICKY
    }

    private fun showOverlay(color: String) {
        // Without overlay permission no overlay is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return
        // Removing the old overlay first keeps at most one on screen when a later start shows
        // another.
        removeOverlay()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // Full screen, untouchable and unfocusable, so touches and keys pass to the game beneath;
        // TRANSLUCENT lets the colour's alpha tint it.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT)
        // parseColor accepts #RRGGBB or #AARRGGBB, so "#33FF7489" becomes 0x33FF7489; a malformed
        // string throws here.
        overlayView = View(this).apply { setBackgroundColor(Color.parseColor(color)) }
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(overlayView, params)
    }

    private fun removeOverlay() {
        overlayView?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayView = null
    }

    override fun onDestroy() {
        // Removing the window here keeps the overlay from outliving the service.
        removeOverlay()
        stopForeground(true)
        super.onDestroy()
    }
}
