/*
 * Checks the boost screen. runBoost opens BoostActivity from a given intent, confirms it cannot be
 * left while boosting, and waits for it to finish on its own with the completed text shown. The
 * tests then check what follows: the complete screen after a plain boost, or a result and, if
 * switched on, game mode when boosting for a game. The last test covers the complete screen's
 * rating card and buttons. Background work still running is ended after each test.
 */
package com.gartelix.gamebooster.boostersgames

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import com.gartelix.gamebooster.boostersgames.model.GameConfigStore
import com.gartelix.gamebooster.boostersgames.model.config.GameConfig
import com.gartelix.gamebooster.boostersgames.ui.CompleteActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BoostTest {
    @After
    fun tearDown() = TestDevice.finishBackgroundWork()

    private fun runBoost(intent: Intent): BoostActivity {
        val boost = Robolectric.buildActivity(BoostActivity::class.java, intent).setup().get()
        // Back during the boost must not close the screen; the next assert shows it was ignored.
        boost.onBackPressed()
        assertFalse(boost.isFinishing)
        // The boost finishes the activity itself; waitFor yields false if that does not happen
        // within its limit of 20.
        assertTrue(TestDevice.waitFor(20) { boost.isFinishing })
        assertEquals(boost.getString(R.string.boost_complete), boost.findViewById<TextView>(R.id.tvBoosting).text)
        return boost
    }

    @Test
    fun boostCleansAndOpensTheCompleteScreen() {
        TestDevice.setMemory(availMiB = 1536, totalMiB = 4096)
        val am = TestDevice.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // One running process is registered so the cleaner has a package to act on.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("com.example.racer", 42, arrayOf("com.example.racer"))))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnBooster).performClick()
        val boost = runBoost(shadowOf(home).nextStartedActivity)

        // The shadow records the package last passed to killBackgroundProcesses, so this shows the
        // boost killed the running game's process.
        assertEquals("com.example.racer", shadowOf(am).backgroundPackage)
        assertEquals(CompleteActivity::class.java.name, shadowOf(boost).nextStartedActivity.component!!.className)
    }

    @Test
    fun boostForAGameReturnsOkAndStartsGameModeOnlyWhenSwitchedOn() {
        TestDevice.setMemory(availMiB = 1536, totalMiB = 4096)
        val app = shadowOf(TestDevice.context as android.app.Application)
        val forGame = Intent(TestDevice.context, BoostActivity::class.java).putExtra("game_pk", "com.example.racer")
        // With switchAll off, the boost only reports RESULT_OK: no complete screen opens and no
        // game mode service starts.
        GameConfigStore.getInstance().saveGameConfig("com.example.racer", GameConfig(mSwitchAll = false))
        var boost = runBoost(forGame)
        assertEquals(Activity.RESULT_OK, shadowOf(boost).resultCode)
        assertNull(shadowOf(boost).nextStartedActivity)
        assertNull(app.nextStartedService)

        // The same intent with switchAll on starts RunConfigService, passing the game's package
        // on.
        GameConfigStore.getInstance().saveGameConfig("com.example.racer", GameConfig(mSwitchAll = true))
        boost = runBoost(forGame)
        val service = app.nextStartedService
        assertEquals(RunConfigService::class.java.name, service.component!!.className)
        assertEquals("com.example.racer", service.getStringExtra("game_pk"))
    }

    @Test
    fun completeScreenRatingAndClosing() {
        var complete = Robolectric.buildActivity(CompleteActivity::class.java).setup().get()
        complete.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        // A rating of 3 only thanks the user; no store page opens.
        assertEquals(complete.getString(R.string.thanks), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(complete).nextStartedActivity)
        complete.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        // A rating of 5 opens the store page and saves "rated", so the card is not offered again.
        assertEquals("market://details?id=com.gosm.gamebooster", shadowOf(complete).nextStartedActivity.dataString)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(complete).getBoolean("rated", false))
        complete.findViewById<View>(R.id.btnDone).performClick()
        assertTrue(complete.isFinishing)

        complete = Robolectric.buildActivity(CompleteActivity::class.java).setup().get()
        // A second complete screen reads "rated" and hides the rating card.
        assertEquals(View.GONE, complete.findViewById<View>(R.id.cardViewRate).visibility)
        complete.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(complete.isFinishing)
    }
}
