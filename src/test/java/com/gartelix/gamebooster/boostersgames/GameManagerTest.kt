/*
 * Checks the game manager screen, reached through the home screen's button, against a sample
 * device and a local store stub. Each test builds its own StoreServer and device in setUp and
 * stops the server in tearDown. openManager drains the scans the screen starts, and waitForList
 * polls until the list shows the expected titles in order. The tests cover the filter spinner and
 * its saved choice, the empty text, and each app's boost, update check and uninstall actions,
 * including a screen recreated after rotation.
 */
package com.gartelix.gamebooster.boostersgames

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartelix.gamebooster.boostersgames.model.GameListStore
import com.gartelix.gamebooster.boostersgames.ui.boost.BoostActivity
import com.gartelix.gamebooster.boostersgames.ui.game_manager.GameManagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import storestub.StoreServer

@RunWith(RobolectricTestRunner::class)
class GameManagerTest {
    /**
     * Started when the test instance is built, so each test has its own server; tearDown stops it.
     */
    private val store = StoreServer().start()

    @Before
    fun setUp() {
        TestDevice.setUpSampleDevice(store)
        // An installed system app marked as a game; none of the lists below show it.
        TestDevice.installApp("com.android.sysgame", "System game", game = true, system = true)
    }

    @After
    fun tearDown() {
        TestDevice.finishBackgroundWork()
        store.stop()
    }

    /**
     * Goes through the home screen's button, so the manager gets the intent MainActivity builds.
     */
    private fun openManager(): ActivityController<GameManagerActivity> {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnGameManager).performClick()
        val controller = Robolectric.buildActivity(GameManagerActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // The scan at start and the one from the spinner's first selection end before the test acts.
        TestDevice.finishBackgroundWork()
        return controller
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rcvListApps)

    private fun waitForList(activity: Activity, titles: List<String>) {
        // Polls until both the item count and the titles match, since a scan may update the
        // adapter more than once; the assert then reports the mismatch if the wait ran out.
        TestDevice.waitFor { list(activity).adapter!!.itemCount == titles.size && TestDevice.titles(list(activity)) == titles }
        assertEquals(titles, TestDevice.titles(list(activity)))
    }

    @Test
    fun listsTheGamesOrAllAppsAsFiltered() {
        val manager = openManager().get()
        assertEquals(manager.getString(R.string.game_manager), manager.supportActionBar!!.title)
        waitForList(manager, listOf("Racer", "Puzzle"))
        // The count text is formatted from the number of listed games, here 2.
        assertEquals(manager.getString(R.string.found_app, "2"), manager.findViewById<TextView>(R.id.tvCountApps).text.toString())
        assertEquals("3 MB", list(manager).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvGameSize).text)
        // The scan also saves the games it found, in the same order.
        assertEquals(listOf("Racer", "Puzzle"), GameListStore.getInstance().loadGames().map { it.appName })

        // Position 0 lists every user app, this app included, but not the system game.
        manager.findViewById<Spinner>(R.id.spnFilters).setSelection(0)
        waitForList(manager, listOf("Game Booster", "Racer", "Puzzle", "Notes"))
        // The chosen filter is saved under "filters_list_app" as this value, and the reopened
        // screen below restores position 0 from it.
        assertEquals(0x00800000, PreferenceManager.getDefaultSharedPreferences(manager).getInt("filters_list_app", 0))
        // The toolbar's up item finishes the screen.
        shadowOf(manager).clickMenuItem(android.R.id.home)
        assertTrue(manager.isFinishing)

        val reopened = openManager().get()
        assertEquals(0, reopened.findViewById<Spinner>(R.id.spnFilters).selectedItemPosition)
        waitForList(reopened, listOf("Game Booster", "Racer", "Puzzle", "Notes"))
    }

    @Test
    fun emptyListShowsTheEmptyText() {
        // With no store listings and both sample games removed, the scan finds no game.
        store.listings.clear()
        for (pk in listOf("com.example.racer", "com.example.puzzle")) shadowOf(TestDevice.context.packageManager).deletePackage(pk)
        val manager = openManager().get()
        val status = manager.findViewById<TextView>(R.id.tvStatus)
        assertTrue(TestDevice.waitFor { status.visibility == View.VISIBLE })
        assertEquals(manager.getString(R.string.list_game_empty), status.text)
    }

    @Test
    fun boostsChecksAndUninstallsAnApp() {
        val controller = openManager()
        val manager = controller.get()
        val shadow = shadowOf(manager)
        waitForList(manager, listOf("Racer", "Puzzle"))
        // Opens the action dialog for the second row, Puzzle, lets it show, then taps the given
        // entry; entry 0 boosts and entry 1 checks for updates, as the asserts below show.
        fun choose(index: Int) {
            list(manager).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            TestDevice.waitFor(1) { false }
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.md_recyclerview_content)
                .findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        }

        choose(0)
        val boost = shadow.nextStartedActivityForResult
        assertEquals(BoostActivity::class.java.name, boost.intent.component!!.className)
        assertEquals("com.example.puzzle", boost.intent.getStringExtra("game_pk"))
        // RESULT_OK from the boost screen makes the manager launch the game itself.
        shadow.receiveResult(boost.intent, Activity.RESULT_OK, null)
        assertEquals("com.example.puzzle", shadow.nextStartedActivity.component!!.packageName)

        choose(1)
        // The stub offers a newer version, so the check shows the update toast and opens the store
        // page.
        assertTrue(TestDevice.waitFor { ShadowToast.getTextOfLatestToast() == manager.getString(R.string.have_new_update) })
        assertEquals("market://details?id=com.example.puzzle", shadow.nextStartedActivity.dataString)
        // The listing now has the installed version, so the next check finds no update.
        store.listings["com.example.puzzle"] = StoreServer.Listing("/store/apps/category/GAME_PUZZLE", "1.0")
        choose(1)
        assertTrue(TestDevice.waitFor { ShadowToast.getTextOfLatestToast() == manager.getString(R.string.no_update) })

        list(manager).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnUninstall).performClick()
        val uninstall = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.action)
        assertEquals("package:com.example.puzzle", uninstall.intent.dataString)
        // Robolectric does not carry out the delete intent, so the package is removed by hand
        // before the result arrives; the result then makes the list reload without Puzzle.
        shadowOf(manager.packageManager).deletePackage("com.example.puzzle")
        shadow.receiveResult(uninstall.intent, Activity.RESULT_OK, null)
        waitForList(manager, listOf("Racer"))

        // On rotation the last update reply reaches the new screen, where no game is picked yet.
        ShadowToast.reset()
        // Cleared so that only what the recreated screen does is seen below.
        shadow.clearNextStartedActivities()
        val rotated = controller.recreate().get()
        waitForList(rotated, listOf("Racer"))
        assertNull(shadowOf(rotated).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())
    }
}
