/*
 * Checks that the launcher activity starts and builds its home views, with memory figures set for
 * the RAM gauge.
 */
package com.gartelix.gamebooster.boostersgames

import android.os.Looper
import android.widget.TextView
import com.github.lzyzsd.circleprogress.ArcProgress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Waits for scans started here to end, so none writes into the next test's games store.
     */
    @After
    fun tearDown() = TestDevice.finishBackgroundWork()

    @Test
    fun launcherOpensHomeWithItsViews() {
        TestDevice.setMemory(availMiB = 1536, totalMiB = 4096)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks posted to the main looper during start before the views are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.findViewById<ArcProgress>(R.id.arc_progress))
        // A max of 100 makes the gauge's progress a percentage.
        assertEquals(100, activity.findViewById<ArcProgress>(R.id.arc_progress).max)
        assertNotNull(activity.findViewById<TextView>(R.id.tvStatus).text)
    }
}
