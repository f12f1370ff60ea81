/*
 * Checks the home screen against a sample device and a local store stub. The tests cover the RAM
 * gauge's value and colour bands, and the temperature taken from the battery or from an ambient
 * sensor. They also cover the game scan with its saved games and non-games, refresh after an
 * uninstall or a failed lookup, and the empty text. The rest add a game by hand and use the play
 * dialog's boost, settings, update and remove actions. startHome waits until the status text is
 * gone and treats that as the end of the first scan.
 */
package com.gartelix.gamebooster.boostersgames

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gartelix.gamebooster.boostersgames.apps.AppScanner
import com.gartelix.gamebooster.boostersgames.model.GameListStore
import com.gartelix.gamebooster.boostersgames.ui.boost.BoostActivity
import com.gartelix.gamebooster.boostersgames.ui.config.ConfigActivity
import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import storestub.StoreServer

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Each test instance starts its own stub, stopped in tearDown;
     * failedLookupIsLeftForTheNextScan stops it early.
     */
    private val store = StoreServer().start()

    @Before
    fun setUp() {
        TestDevice.setUpSampleDevice(store)
    }

    @After
    fun tearDown() {
        TestDevice.finishBackgroundWork()
        store.stop()
    }

    private fun startHome(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The status text hides once the list has loaded, so tests act on a finished scan.
        assertTrue(TestDevice.waitFor { activity.findViewById<View>(R.id.tvStatus).visibility == View.GONE })
        return activity
    }

    private fun grid(activity: Activity) = TestDevice.titles(activity.findViewById(R.id.rcvListGame))

    private fun storedGames() = GameListStore.getInstance().loadGames().map { it.appName }

    @Test
    fun ramGaugeShowsUsedPercentInItsColourBand() {
        // Used percent to colour: up to 50 is green, 51 to 80 yellow, above 80 red; the pairs sit
        // on both sides of each edge.
        val bands = mapOf(50L to R.color.color_green, 51L to R.color.color_yellow, 80L to R.color.color_yellow, 81L to R.color.color_red)
        for ((used, colour) in bands) {
            // With 100 MiB in total, availMiB = 100 - used makes the used percent equal to used;
            // for example, 19 free gives 81, which is red.
            TestDevice.setMemory(availMiB = 100 - used, totalMiB = 100)
            val arc = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<ArcProgress>(R.id.arc_progress)
            assertTrue(TestDevice.waitFor { arc.progress == used.toInt() })
            assertEquals(ContextCompat.getColor(arc.context, colour), arc.finishedStrokeColor)
        }
    }

    @Test
    fun temperatureComesFromTheBatteryWithoutASensor() {
        // The battery reports 367, which the screen shows as 36°C, so the tenths are dropped
        // rather than rounded up to 37.
        TestDevice.setBatteryTemperature(367)
        val temp = startHome().findViewById<TextView>(R.id.tvDeviceTemp)
        assertTrue(TestDevice.waitFor { temp.text.isNotEmpty() })
        assertEquals("36°C", temp.text.toString())
    }

    @Test
    fun temperatureComesFromTheAmbientSensor() {
        val sensorManager = TestDevice.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE)
        shadowOf(sensorManager).addSensor(sensor)
        TestDevice.setBatteryTemperature(367)
        val temp = startHome().findViewById<TextView>(R.id.tvDeviceTemp)
        // A sensor reading replaces the text at once, with one decimal kept.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(41.5f)).build())
        assertEquals("41.5°C", temp.text.toString())
        // Waits over 3.5 seconds and drains pending work, then checks that the battery's 36°C has
        // not overwritten the sensor value.
        Thread.sleep(3500)
        TestDevice.waitFor(1) { false }
        assertEquals("41.5°C", temp.text.toString())
    }

    @Test
    fun findsTheGamesAndRefreshes() {
        // A system app marked as a game must not appear in the grid.
        TestDevice.installApp("com.android.sysgame", "System game", game = true, system = true)
        val activity = startHome()
        // The grid and the saved games hold the same two sample games in the same order.
        assertEquals(listOf("Racer", "Puzzle"), grid(activity))
        assertEquals(listOf("Racer", "Puzzle"), storedGames())
        // the app itself is a user app too: the store doesn't know it (404), so it is no game
        assertEquals(listOf(TestDevice.context.packageName, "com.example.notes"), GameListStore.getInstance().loadNotGames())

        // pull to refresh: a known non-game is not looked up again, an uninstalled game drops out
        store.listings["com.example.notes"] = StoreServer.Listing("/store/apps/category/GAME_CARD", "1.0")
        shadowOf(TestDevice.context.packageManager).deletePackage("com.example.puzzle")
        pullToRefresh(activity)
        assertEquals(listOf("Racer"), grid(activity))
    }

    private fun pullToRefresh(activity: Activity) {
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swRf)
        // SwipeRefreshLayout calls its listener only for a user's pull, not for setRefreshing, so
        // the private listener field is read and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The screen clears the refreshing state when the scan ends, which the wait uses as its
        // signal.
        assertTrue(TestDevice.waitFor { !refresh.isRefreshing })
    }

    @Test
    fun failedLookupIsLeftForTheNextScan() {
        // With the store down every lookup fails, yet Racer still shows, so it is found without
        // the store.
        store.stop()
        val activity = startHome()
        assertEquals(listOf("Racer"), grid(activity))
        // Failed lookups are not saved as non-games, so the next scan asks about those apps again.
        assertEquals(emptyList<String>(), GameListStore.getInstance().loadNotGames())

        val storeBack = StoreServer().start()
        storeBack.listings.putAll(store.listings)
        // Points the scanner at the new server's address, since the old server is gone.
        AppScanner.storeUrl = storeBack.url
        pullToRefresh(activity)
        // Stopping it straight after the refresh is fine, because pullToRefresh waited for the
        // scan to end.
        storeBack.stop()
        assertEquals(listOf("Racer", "Puzzle"), grid(activity))
    }

    @Test
    fun emptyListShowsTheEmptyText() {
        // Without Puzzle's listing and with both sample games removed, no game remains to show.
        store.listings.remove("com.example.puzzle")
        for (pk in listOf("com.example.racer", "com.example.puzzle")) shadowOf(TestDevice.context.packageManager).deletePackage(pk)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        assertTrue(TestDevice.waitFor { status.text == activity.getString(R.string.list_game_empty) })
        assertEquals(View.VISIBLE, status.visibility)
    }

    private fun openDialogList(activity: Activity): RecyclerView {
        activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.md_recyclerview_content)
        // Lets the dialog's list load before it is read.
        TestDevice.waitFor(1) { false }
        return list
    }

    @Test
    fun addsAGameByHand() {
        val activity = startHome()
        val list = openDialogList(activity)
        // The dialog lists every user app, this app included, so position 3 is Notes.
        assertEquals(listOf("Game Booster", "Racer", "Puzzle", "Notes"), TestDevice.titles(list))
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        TestDevice.waitFor(1) { false }
        // Notes is added at the end of the grid and saved as well.
        assertEquals(listOf("Racer", "Puzzle", "Notes"), grid(activity))
        assertEquals(listOf("Racer", "Puzzle", "Notes"), storedGames())

        openDialogList(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Racer is already listed, so it is refused with a toast and the grid stays at three.
        assertEquals(activity.getString(R.string.toast_game_exist_in_list), ShadowToast.getTextOfLatestToast())
        assertEquals(3, grid(activity).size)
    }

    /**
     * Opens the play dialog for the grid entry at position and returns its view for button
     * lookups.
     */
    private fun playDialog(activity: Activity, position: Int): View {
        activity.findViewById<RecyclerView>(R.id.rcvListGame).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestDevice.waitFor(1) { false }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun playDialogActions() {
        val activity = startHome()
        val shadow = shadowOf(activity)

        playDialog(activity, 1).findViewById<View>(R.id.btnBoostPlay).performClick()
        val boost = shadow.nextStartedActivityForResult
        assertEquals(BoostActivity::class.java.name, boost.intent.component!!.className)
        assertEquals("com.example.puzzle", boost.intent.getStringExtra("game_pk"))
        // RESULT_OK from the boost screen makes home launch the game.
        shadow.receiveResult(boost.intent, Activity.RESULT_OK, null)
        assertEquals("com.example.puzzle", shadow.nextStartedActivity.component!!.packageName)

        playDialog(activity, 1).findViewById<View>(R.id.btnBoostConfig).performClick()
        val config = shadow.nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, config.component!!.className)
        // The settings screen receives the game's title.
        assertEquals("Puzzle", config.getStringExtra("game_title"))

        // the store has 2.1, the device 1.0: an update, and the store page opens
        playDialog(activity, 1).findViewById<View>(R.id.btnBoostUpdate).performClick()
        assertTrue(TestDevice.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.have_new_update) })
        val page = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("market://details?id=com.example.puzzle", page.dataString)

        // The listing now matches the installed version.
        store.listings["com.example.puzzle"] = StoreServer.Listing("/store/apps/category/GAME_PUZZLE", "1.0")
        playDialog(activity, 1).findViewById<View>(R.id.btnBoostUpdate).performClick()
        assertTrue(TestDevice.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.no_update) })

        playDialog(activity, 1).findViewById<View>(R.id.btnBoostRemove).performClick()
        // Lets the removal finish; the game then leaves both the grid and the saved list.
        TestDevice.waitFor(1) { false }
        assertEquals(listOf("Racer"), grid(activity))
        assertEquals(listOf("Racer"), storedGames())
    }
}
