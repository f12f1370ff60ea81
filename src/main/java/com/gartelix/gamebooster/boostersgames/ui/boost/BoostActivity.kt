/*
 * Runs a one-shot memory boost screen. It starts three view animations and asks RamBooster to
 * scan, and the scan callback starts the clean. After the clean it plays a text animation and
 * closes itself. A launch carrying "game_pk" may also start RunConfigService and returns RESULT_OK
 * instead of opening CompleteActivity.
 */
package com.gartelix.gamebooster.boostersgames.ui.boost

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.gartelix.gamebooster.boostersgames.R
import com.gartelix.gamebooster.boostersgames.RunConfigService
import com.gartelix.gamebooster.boostersgames.model.GameConfigStore
import com.gartelix.gamebooster.boostersgames.ui.CompleteActivity
import com.ram.speed.booster.RamBooster
import com.ram.speed.booster.listeners.CleanListener
import com.ram.speed.booster.listeners.ScanListener
import com.ram.speed.booster.model.ProcessInfo

class BoostActivity : AppCompatActivity() {

    private lateinit var ramBooster: RamBooster
    private lateinit var rainImage: ImageView
    private lateinit var rocketImage: ImageView
    private lateinit var flameImage: ImageView
    private lateinit var boostingText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boost)
        rainImage = findViewById(R.id.ivRain)
        rocketImage = findViewById(R.id.ivRocket)
        flameImage = findViewById(R.id.imageView3)
        boostingText = findViewById(R.id.tvBoosting)
        // Each image gets its own animation resource, and all three start as soon as the layout is
        // inflated.
        val rainAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.boost_rain_anim)
        val rocketAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.boost_rain_anim1)
        val flameAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.boost_rain_anim2)
        rainImage.startAnimation(rainAnim)
        rocketImage.startAnimation(rocketAnim)
        flameImage.startAnimation(flameAnim)

        ramBooster = RamBooster(this)
        // Start cleaning as soon as the scan has finished
        val scanListener = object : ScanListener {
            // Cleaning is chained here, so it runs only after a scan completes; the scan results
            // themselves are not used.
            override fun onScanCompleted(freeSpace: Long, delPackageSize: Long, removePackageList: MutableList<ProcessInfo>?) {
                runOnUiThread {
                    ramBooster.startClean()
                }
            }

            override fun onScanStarted() {
            }

        }
        // The same "game_pk" extra later decides how the screen finishes.
        if (intent.hasExtra("game_pk")) {
            val gamePackage = intent.getStringExtra("game_pk")
            val config = GameConfigStore.getInstance().loadGameConfig(gamePackage)
            // A missing config and a false switchAll are treated alike, and no service is started.
            if (config?.switchAll == true) {
                val serviceIntent = Intent(this, RunConfigService::class.java)
                serviceIntent.putExtra("game_pk", gamePackage)
                // From Android O on, the service is started as a foreground service; older
                // versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, serviceIntent)
                } else {
                    startService(serviceIntent)
                }
            }
        }

        // After cleaning, animate the status text and then leave the screen
        val cleanListener = object : CleanListener {
            override fun onCleanCompleted(freeSpace: Long, delPackageSize: Long) {
                runOnUiThread {

                    // After the clean it waits 2000 ms, then moves the status text 290 px up while
                    // scaling it to 1.2. When that animation ends it swaps the text and waits
                    // another 2000 ms before leaving.
                    Handler().postDelayed({
                        val listener = object: Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                boostingText.text = getString(R.string.boost_complete)
                                Handler().postDelayed({
                                    Toast.makeText(this@BoostActivity, "Boosted", Toast.LENGTH_SHORT).show()
                                    // A caller that passed a game package gets RESULT_OK back, and
                                    // a plain launch moves on to CompleteActivity.
                                    if (intent.hasExtra("game_pk")) {
                                        this@BoostActivity.setResult(Activity.RESULT_OK)
                                    } else {
                                        startActivity(Intent(this@BoostActivity, CompleteActivity::class.java))
                                    }
                                    finish()
                                }, 2000)
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }

                        }
                        boostingText.animate().translationY(-290F)
                            .scaleX(1.2f)
                            .scaleY(1.2f)
                            .setListener(listener)
                            .start()
                    }, 2000)
                }
            }

            override fun onCleanStarted() {
            }

        }

        // Both listeners are registered before startScan is called.
        ramBooster.setDebug(true)
        ramBooster.setScanListener(scanListener)
        ramBooster.setCleanListener(cleanListener)
        ramBooster.startScan(true)
    }

    /**
     * Passes null for both listeners set in onCreate, so they no longer reference this destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        ramBooster.setScanListener(null)
        ramBooster.setCleanListener(null)
    }

    /**
     * Ignores back without calling super, so the screen ends only through finish in the completion
     * path.
     */
    override fun onBackPressed() {
        return
    }
}
