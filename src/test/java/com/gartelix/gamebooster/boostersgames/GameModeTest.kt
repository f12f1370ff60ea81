/*
 * Checks game mode and the boost notification. The first test drives RunConfigService directly
 * with a saved config and checks each system setting and the overlay. It then uses the button in
 * the service's foreground notification to send the stop request back to the service. The second
 * test checks that the home screen starts NotificationService, that its notification opens the
 * boost screen, and that the home switch turns it off and keeps it off.
 */
package com.gartelix.gamebooster.boostersgames

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import com.gartelix.gamebooster.boostersgames.model.GameConfigStore
import com.gartelix.gamebooster.boostersgames.model.config.FeatureConfig
import com.gartelix.gamebooster.boostersgames.model.config.GameConfig
import com.gartelix.gamebooster.boostersgames.ui.boost.BoostActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GameModeTest {
    @After
    fun tearDown() = TestDevice.finishBackgroundWork()

    /**
     * Shadow of the application, where the services and activities that get started and stopped
     * are recorded.
     */
    private val app = shadowOf(TestDevice.context as Application)

    /** Taps the button of a notification's custom view. */
    private fun tapButton(notification: Notification) {
        // Inflates the notification's RemoteViews into a throwaway parent and clicks the button
        // view, which fires its pending intent.
        notification.contentView.apply(TestDevice.context, FrameLayout(TestDevice.context)).findViewById<View>(R.id.llBoost).performClick()
    }

    @Test
    fun gameModeAppliesTheSavedSettingsUntilItsNotificationStopsIt() {
        ShadowSettings.setCanDrawOverlays(true)
        val wifi = TestDevice.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wifi starts on, so turning it off can be seen.
        wifi.isWifiEnabled = true
        // Wifi value 2 turns wifi off, since only 1 means on; media is switched off, so its 9 must
        // not be applied.
        GameConfigStore.getInstance().saveGameConfig("com.example.racer", GameConfig(true, FeatureConfig(true, 2),
            FeatureConfig(true, 120), FeatureConfig(true, 3), FeatureConfig(false, 9), FeatureConfig(true, 1, "#33FF7489")))
        val controller = Robolectric.buildService(RunConfigService::class.java,
            Intent(TestDevice.context, RunConfigService::class.java).putExtra("game_pk", "com.example.racer")).create().startCommand(0, 1)
        val service = controller.get()

        assertFalse(wifi.isWifiEnabled)
        assertEquals(120, Settings.System.getInt(service.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        val audio = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 9)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        // The single overlay window has the parsed colour, alpha included.
        assertEquals(0x33FF7489, (windows.views.single().background as ColorDrawable).color)

        tapButton(shadowOf(service).lastForegroundNotification)
        // The notification's button starts the service again with the stop flag instead of
        // stopping it directly.
        val stop = app.nextStartedService
        assertTrue(stop.getBooleanExtra("stop_config_running", false))
        // Delivering that intent makes the service stop itself; destroy then removes the overlay
        // window.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun homeSwitchKeepsTheBoostNotification() {
        TestDevice.setMemory(availMiB = 1536, totalMiB = 4096)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opening the home screen starts the boost notification service.
        val started = app.nextStartedService
        assertEquals(NotificationService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(NotificationService::class.java, started).create().startCommand(0, 1).get()
        tapButton(shadowOf(service).lastForegroundNotification)
        // The notification's button opens the boost screen.
        assertEquals(BoostActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // Turning the auto-boost switch off stops the service and saves "turn_on_notification" as
        // false.
        home.findViewById<SwitchCompat>(R.id.swAutoBoost).performClick()
        assertEquals(NotificationService::class.java.name, app.nextStoppedService.component!!.className)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("turn_on_notification", true))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(again.findViewById<SwitchCompat>(R.id.swAutoBoost).isChecked)
        // A new home screen reads the saved false, shows the switch off and starts no service.
        assertNull(app.nextStartedService)
    }
}
