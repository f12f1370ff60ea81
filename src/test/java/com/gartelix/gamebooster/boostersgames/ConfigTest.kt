/*
 * Checks ConfigActivity, which open() starts for the sample game with its package and title
 * extras. The first test sets each feature through the screen and saves. It then compares the
 * stored GameConfig field by field and reopens the screen to see the values come back. The second
 * test checks the permission dialogs for brightness and overlay. The third checks that preview
 * starts and stops RunConfigService. switch and seek are short lookups for the screen's widgets.
 */
package com.gartelix.gamebooster.boostersgames

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.gartelix.gamebooster.boostersgames.model.GameConfigStore
import com.gartelix.gamebooster.boostersgames.model.config.FeatureConfig
import com.gartelix.gamebooster.boostersgames.model.config.GameConfig
import com.gartelix.gamebooster.boostersgames.ui.config.ConfigActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private fun open() = Robolectric.buildActivity(ConfigActivity::class.java, Intent(TestDevice.context, ConfigActivity::class.java)
        .putExtra("game_pk", "com.example.racer").putExtra("game_title", "Racer")).setup()

    private fun Activity.switch(id: Int) = findViewById<SwitchCompat>(id)

    private fun Activity.seek(id: Int) = findViewById<SeekBar>(id)

    @Test
    fun savesTheGameSettingsAndShowsThemAgain() {
        // Overlay permission is granted, so the overlay switch turns on without a dialog.
        ShadowSettings.setCanDrawOverlays(true)
        // A known system brightness, which the brightness bar should start from once its switch is
        // on.
        Settings.System.putInt(TestDevice.context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 120)
        val controller = open()
        val config = controller.get()
        assertEquals("Racer", config.supportActionBar!!.title)
        // A game with no saved config opens with the master switch off, and the feature switches
        // stay disabled until it is turned on.
        assertFalse(config.switch(R.id.swTurnonConfig).isChecked)
        assertFalse(config.switch(R.id.swBrightness).isEnabled)
        config.switch(R.id.swTurnonConfig).performClick()
        assertTrue(config.switch(R.id.swBrightness).isEnabled)

        val audio = config.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The media bar's range follows the device's music stream maximum, so the bar cannot go
        // past what the stream allows.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), config.seek(R.id.sbMedia).max)
        // Spinner position 2 becomes the stored wifi value, as FeatureConfig(true, 2) below shows.
        config.findViewById<Spinner>(R.id.spnWifi).setSelection(2)
        config.switch(R.id.swBrightness).performClick()
        assertEquals(120, config.seek(R.id.sbBrightness).progress)
        config.switch(R.id.swRingtone).performClick()
        config.seek(R.id.sbRingtone).progress = 3
        config.switch(R.id.swMedia).performClick()
        config.seek(R.id.sbMedia).progress = 9
        config.switch(R.id.swOverlay).performClick()
        assertEquals(View.VISIBLE, config.findViewById<View>(R.id.grColors).visibility)
        // Picking the second colour stores its colour string "#33FF7489" in the overlay config.
        config.findViewById<View>(R.id.ivColor2).performClick()
        config.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(config.getString(R.string.config_save_success), ShadowToast.getTextOfLatestToast())
        assertTrue(config.isFinishing)
        // The screen is taken through destroy, so the config loaded next is the one left after the
        // screen is gone.
        controller.pause().stop().destroy()
        // The values follow the order master switch, wifi, brightness, ringtone, media, overlay,
        // as the settings made above show.
        val saved = GameConfig(true, FeatureConfig(true, 2), FeatureConfig(true, 120), FeatureConfig(true, 3), FeatureConfig(true, 9), FeatureConfig(true, 1, "#33FF7489"))
        assertEquals(saved, GameConfigStore.getInstance().loadGameConfig("com.example.racer"))

        val again = open().get()
        // Reopening reads the saved config back into the switches, spinner, bars and selected
        // colour.
        assertTrue(again.switch(R.id.swTurnonConfig).isChecked && again.switch(R.id.swMedia).isChecked)
        assertEquals(2, again.findViewById<Spinner>(R.id.spnWifi).selectedItemPosition)
        assertEquals(3, again.seek(R.id.sbRingtone).progress)
        assertTrue(again.findViewById<View>(R.id.ivColor2).isSelected)
    }

    @Test
    fun brightnessAndOverlayAskForTheirPermissionFirst() {
        ShadowSettings.setCanDrawOverlays(false)
        val appOps = TestDevice.context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Setting the WRITE_SETTINGS app op to errored leaves the app without write-settings
        // permission, so the brightness switch must ask first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), TestDevice.context.packageName, AppOpsManager.MODE_ERRORED)
        val config = open().get()
        config.switch(R.id.swTurnonConfig).performClick()
        config.switch(R.id.swBrightness).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        // Declining the dialog leaves the brightness switch off.
        assertFalse(config.switch(R.id.swBrightness).isChecked)
        config.switch(R.id.swBrightness).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Accepting opens the system's write-settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(config).nextStartedActivityForResult.intent.action)

        config.switch(R.id.swOverlay).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val request = shadowOf(config).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        // The permission is granted while the settings screen is open, and the result then arrives
        // as RESULT_CANCELED.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(config).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // The switch still turns on and the colours show, so the screen goes by the permission and
        // not by the result code.
        assertTrue(config.switch(R.id.swOverlay).isChecked)
        assertEquals(View.VISIBLE, config.findViewById<View>(R.id.grColors).visibility)
    }

    @Test
    fun previewRunsGameModeUntilPressedAgainOrPaused() {
        val app = shadowOf(TestDevice.context as Application)
        val controller = open()
        val config = controller.get()
        val preview = config.findViewById<Button>(R.id.btnPreview)
        preview.performClick()
        // With the master switch off, preview starts nothing.
        assertNull(app.nextStartedService)

        config.switch(R.id.swTurnonConfig).performClick()
        preview.performClick()
        assertEquals("com.example.racer", app.nextStartedService.getStringExtra("game_pk"))
        // Preview saves the screen's config first, so the service finds switchAll on.
        assertTrue(GameConfigStore.getInstance().loadGameConfig("com.example.racer")!!.switchAll)
        assertEquals(config.getString(R.string.stop_preview), preview.text)
        preview.performClick()
        // A second press stops RunConfigService and restores the button text.
        assertEquals(RunConfigService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals(config.getString(R.string.preview), preview.text)

        preview.performClick()
        controller.pause()
        // Pausing the screen while a preview runs stops the service too.
        assertEquals(RunConfigService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
