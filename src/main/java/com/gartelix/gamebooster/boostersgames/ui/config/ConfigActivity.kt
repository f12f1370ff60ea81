/*
 * Edits and stores one game's boost settings, looked up by the "game_pk" extra. onCreate loads the
 * stored GameConfig or builds a default one, then keeps its five FeatureConfig children in fields.
 * It wires listeners on the switches, color views and buttons, and finally calls applyConfig to
 * push the stored values into the widgets. saveConfig does the reverse: it reads the widgets back
 * into those same objects and persists them. The save button, preview and onDestroy all call it.
 * Overlay and write-settings permission requests go out with request codes 2 and 1, and
 * onActivityResult resyncs the matching switch.
 */
package com.gartelix.gamebooster.boostersgames.ui.config

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.gartelix.gamebooster.boostersgames.R
import com.gartelix.gamebooster.boostersgames.RunConfigService
import com.gartelix.gamebooster.boostersgames.model.GameConfigStore
import com.gartelix.gamebooster.boostersgames.model.config.FeatureConfig
import com.gartelix.gamebooster.boostersgames.model.config.GameConfig
import kotlinx.android.synthetic.main.activity_config.*

class ConfigActivity : AppCompatActivity() {
    // Key used both to load and save the config and passed to RunConfigService; lateinit because
    // it is only known once onCreate reads the intent.
    private lateinit var gamePk: String
    private var gameConfig: GameConfig? = null
    // These fields point at the same objects that gameConfig holds, so listener writes such as
    // switchOn = false change gameConfig directly; saveConfig still reassigns them back
    // explicitly.
    private var wifiConfig: FeatureConfig? = null
    private var brightnessConfig: FeatureConfig? = null
    private var ringtoneConfig: FeatureConfig? = null
    private var mediaConfig: FeatureConfig? = null
    private var overlayConfig: FeatureConfig? = null
    // True only between a preview start click and either a stop click or onPause.
    private var previewRunning = false
    // Default equals the value assigned by the ivColor3 listener, so selectColor highlights the
    // third view when nothing else was picked.
    private var overlayColor = "#33FCF45C"
    lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        toolbar = findViewById(R.id.tbActivityConfig)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        gamePk = intent.getStringExtra("game_pk")
        val gameTitle = intent.getStringExtra("game_title")
        supportActionBar?.title = gameTitle

        // media sound
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Using the stream maximum as the SeekBar max makes each progress value a volume index for
        // that stream, which is what saveConfig stores.
        findViewById<SeekBar>(R.id.sbRingtone).max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
        findViewById<SeekBar>(R.id.sbMedia).max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // init game config
        val store = GameConfigStore.getInstance()
        val storedConfig = store.loadGameConfig(gamePk)
        // With nothing stored, the master switch starts off and each feature gets a fresh
        // FeatureConfig, so the fields below are non-null for applyConfig.
        if (storedConfig == null) {
            gameConfig = GameConfig()
            gameConfig?.switchAll = false
            gameConfig?.wifi = FeatureConfig()
            gameConfig?.brightness = FeatureConfig()
            gameConfig?.ringtoneVolume = FeatureConfig()
            gameConfig?.mediaVolume = FeatureConfig()
            gameConfig?.overlay = FeatureConfig()
        } else {
            gameConfig = storedConfig
        }

        wifiConfig = gameConfig?.wifi
        brightnessConfig = gameConfig?.brightness
        ringtoneConfig = gameConfig?.ringtoneVolume
        mediaConfig = gameConfig?.mediaVolume
        overlayConfig = gameConfig?.overlay

        // screen overlays
        swOverlay.setOnCheckedChangeListener { view, isChecked ->
            if (isChecked) {
                // Before Android M the overlay permission is not checked at runtime, so the else
                // branch enables the feature directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !Settings.canDrawOverlays(this)) {
                    MaterialDialog(this).show {
                        title(R.string.display_over_other_apps)
                        cancelable(false)
                        message(R.string.content_modify_night_mode)
                        positiveButton(R.string.continue_comfirm) {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                                    "package:$packageName"
                                )
                            )
                            // Request code 2 is handled in onActivityResult, which sets the switch
                            // from the granted permission.
                            startActivityForResult(intent, 2)
                        }
                        negativeButton(R.string.not_now) {
                            // Unchecking re-enters this listener's else branch, which also hides
                            // the color group.
                            view.isChecked = false
                            overlayConfig?.switchOn = false
                        }
                    }
                } else {
                    overlayConfig?.switchOn = true
                    val grColors = findViewById<Group>(R.id.grColors)
                    grColors.visibility = View.VISIBLE
                    // selectColor only marks one view selected and never clears the others.
                    selectColor()
                }
            } else {
                overlayConfig?.switchOn = false
                val grColors = findViewById<Group>(R.id.grColors)
                grColors.visibility = View.GONE
            }
        }

        // brightness config
        swBrightness.setOnCheckedChangeListener { view, isChecked ->
            if (isChecked) {
                // Changing screen brightness needs the write-settings permission from M on;
                // without it the user is sent to system settings with request code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !Settings.System.canWrite(this)) {
                    MaterialDialog(this).show {
                        title(R.string.title_modify_system)
                        cancelable(false)
                        message(R.string.content_modify_system)
                        positiveButton(R.string.continue_comfirm) {
                            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            intent.data = Uri.parse("package:$packageName")
                            startActivityForResult(intent, 1)
                        }
                        negativeButton(R.string.not_now) {
                            view.isChecked = false
                            brightnessConfig?.switchOn = false
                        }
                    }
                } else {
                    brightnessConfig?.switchOn = true
                    sbBrightness.visibility = View.VISIBLE
                    // Seeds the bar with the current system brightness; Settings.System.getInt
                    // throws SettingNotFoundException if the setting is missing.
                    val curBrightnessValue = Settings.System.getInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                    )
                    sbBrightness.progress = curBrightnessValue
                }
            } else {
                brightnessConfig?.switchOn = false
            }
        }

        // ringtone config
        swRingtone.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Turning the switch on replaces the bar position with the current ring volume.
                sbRingtone.visibility = View.VISIBLE
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = am.getStreamVolume(AudioManager.STREAM_RING)
                sbRingtone.progress = currentVolume
            } else {
                sbRingtone.visibility = View.GONE
            }
        }

        // media config
        swMedia.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                sbMedia.visibility = View.VISIBLE
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                sbMedia.progress = currentVolume
            } else {
                sbMedia.visibility = View.GONE
            }
        }

        // save button
        btnSave.setOnClickListener {
            // onDestroy also saves, so finishing here persists the same state again.
            saveConfig()
            Toast.makeText(this, getString(R.string.config_save_success), Toast.LENGTH_SHORT).show()
            finish()
        }

        // switch on/off
        swTurnonConfig.setOnCheckedChangeListener { _, isChecked -> setControlsEnabled(isChecked) }

        // select color for overlay config
        ivColor1.setOnClickListener {
            // The three color views behave as a radio group: each listener selects its own view,
            // clears the other two and records its color string.
            ivColor1.isSelected = true
            ivColor2.isSelected = false
            ivColor3.isSelected = false
            overlayColor = "#34FFB848" // orange
        }
        ivColor2.setOnClickListener {
            ivColor1.isSelected = false
            ivColor2.isSelected = true
            ivColor3.isSelected = false
            overlayColor = "#33FF7489" // pink
        }
        ivColor3.setOnClickListener {
            ivColor1.isSelected = false
            ivColor2.isSelected = false
            ivColor3.isSelected = true
            overlayColor = "#33FCF45C" // yellow
        }

        // setup preview
        btnPreview.setOnClickListener {
            // Preview only works with the master switch on; setControlsEnabled also hides the
            // button otherwise.
            if (swTurnonConfig.isChecked) {
                if (!isPreviewRunning) {
                    // config
                    saveConfig()

                    // run service
                    val intent = Intent(this, RunConfigService::class.java)
                    // saveConfig runs first, so the store already holds the on-screen settings
                    // when the service starts for this game key.
                    intent.putExtra("game_pk", gamePk)
                    // From O a service started this way must enter the foreground, hence
                    // ContextCompat.startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this, intent)
                    } else {
                        startService(intent)
                    }

                    // update UI
                    btnPreview.text = getString(R.string.stop_preview)
                    setPreviewRunning(true)
                } else {
                    // update UI
                    btnPreview.text = getString(R.string.preview)

                    stopService(Intent(this, RunConfigService::class.java))
                    setPreviewRunning(false)
                }
            }
        }

        // load config
        gameConfig?.let { applyConfig(it) }
    }

    // Plain setter paired with the isPreviewRunning getter over the same flag.
    fun setPreviewRunning(running: Boolean) {
        this.previewRunning = running
    }

    val isPreviewRunning: Boolean
        get() = previewRunning

    // The master switch gates only the four feature switches and the preview button; the wifi
    // spinner and seek bars stay enabled.
    private fun setControlsEnabled(enabled: Boolean) {
        swBrightness.isEnabled = enabled
        swRingtone.isEnabled = enabled
        swMedia.isEnabled = enabled
        swOverlay.isEnabled = enabled

        if (enabled) {
            btnPreview.visibility = View.VISIBLE
        } else {
            btnPreview.visibility = View.GONE
        }
    }

    // Any pause ends a running preview. That includes opening a permission screen through
    // startActivityForResult, and the button label is reset to match.
    override fun onPause() {
        super.onPause()
        if (previewRunning) {
            // update UI
            btnPreview.text = getString(R.string.preview)
            stopService(Intent(this, RunConfigService::class.java))
            previewRunning = false
        }
    }

    private fun applyConfig(gameConfig: GameConfig) {
        // Every feature field is dereferenced with !!, so a stored config with a null child throws
        // here; the catch logs it and leaves the remaining widgets unchanged.
        try {
            swTurnonConfig.isChecked = gameConfig.switchAll
            // Called explicitly because setting isChecked to its current value fires no listener,
            // e.g. false on a default config.
            setControlsEnabled(gameConfig.switchAll)
            // wifi
            spnWifi.setSelection(wifiConfig!!.value)
            // brightness
            swBrightness.isChecked = brightnessConfig!!.switchOn
            sbBrightness.progress = brightnessConfig!!.value
            // ringtoneVolume
            swRingtone.isChecked = ringtoneConfig!!.switchOn
            // Set after the switch, because the switch listener may have just loaded the live ring
            // volume; this restores the stored value.
            sbRingtone.progress = ringtoneConfig!!.value
            // mediaVolume
            swMedia.isChecked = mediaConfig!!.switchOn
            sbMedia.progress = mediaConfig!!.value
            // screen overlays
            if (overlayConfig!!.switchOn) {
                // Stored color replaces the default before selectColor picks the view to
                // highlight.
                overlayColor = overlayConfig!!.data
                selectColor()
            } else {
                grColors.visibility = View.GONE
            }
            // Set last, after the color is known. If this turns the switch on while the overlay
            // permission is missing, the listener shows the permission dialog.
            swOverlay.isChecked = overlayConfig!!.switchOn
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun selectColor() {
        // Exact string match; any other value, including the default, selects the third view.
        if (overlayColor == "#34FFB848") {
            ivColor1.isSelected = true
        } else if (overlayColor == "#33FF7489") {
            ivColor2.isSelected = true
        } else {
            ivColor3.isSelected = true
        }
    }

    // Spinner position 0 means off with value 0, position 1 means on with value 1, and any other
    // position means on with value 2.
    private fun saveConfig() {
        // master switch
        gameConfig?.switchAll = swTurnonConfig.isChecked

        // wifi
        if (spnWifi.selectedItemPosition == 0) {
            wifiConfig?.switchOn = false
            wifiConfig?.value = 0
        } else if (spnWifi.selectedItemPosition == 1) {
            wifiConfig?.switchOn = true
            wifiConfig?.value = 1
        } else {
            wifiConfig?.switchOn = true
            wifiConfig?.value = 2
        }
        gameConfig?.wifi = wifiConfig

        // brightness
        brightnessConfig?.switchOn = swBrightness.isChecked
        brightnessConfig?.value = sbBrightness.progress
        gameConfig?.brightness = brightnessConfig

        // ringtone
        ringtoneConfig?.switchOn = swRingtone.isChecked
        ringtoneConfig?.value = sbRingtone.progress
        gameConfig?.ringtoneVolume = ringtoneConfig

        // media
        mediaConfig?.switchOn = swMedia.isChecked
        mediaConfig?.value = sbMedia.progress
        gameConfig?.mediaVolume = mediaConfig

        // overlay
        overlayConfig?.switchOn = swOverlay.isChecked
        // For the overlay, value is fixed at 1 and the chosen color is carried in data.
        overlayConfig?.value = 1
        overlayConfig?.data = overlayColor
        gameConfig?.overlay = overlayConfig

        // save
        val store = GameConfigStore.getInstance()
        // gameConfig is assigned in onCreate before any caller can run, so the !! holds after
        // onCreate.
        store.saveGameConfig(gamePk, gameConfig!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every destroy persists the current screen state, including leaving via back or the up
        // arrow.
        saveConfig()
        Toast.makeText(this, getString(R.string.config_save_success), Toast.LENGTH_SHORT).show()
    }

    // quay lai
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        // android.R.id.home is the toolbar up arrow enabled in onCreate.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // Request codes 1 and 2 match the brightness and overlay dialogs' startActivityForResult
    // calls.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The switch shows whether the permission is actually granted; setting it also
                // re-runs the swBrightness listener.
                swBrightness.isChecked = Settings.System.canWrite(this)
                if (swBrightness.isChecked) {
                    sbBrightness.visibility = View.VISIBLE
                    val curBrightnessValue = Settings.System.getInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                    )
                    sbBrightness.progress = curBrightnessValue
                }
            }
        } else if (requestCode == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Same pattern for the overlay: the switch follows the real permission, and on
                // grant the color group is shown and a color selected.
                swOverlay.isChecked = Settings.canDrawOverlays(this)
                if (swOverlay.isChecked) {
                    grColors.visibility = View.VISIBLE
                    selectColor()
                }
            }
        }
    }
}
