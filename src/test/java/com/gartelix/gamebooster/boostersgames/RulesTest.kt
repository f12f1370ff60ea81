/*
 * Checks AppScanner and GameListStore rules under Robolectric without opening any screen. It
 * covers store lookups against a local StoreServer, readable byte sizes, and the saved games and
 * not-games lists. The lookup test points AppScanner.storeUrl at its own server before any call,
 * so starting, configuring, querying and stopping must happen in that order.
 */
package com.gartelix.gamebooster.boostersgames

import com.gartelix.gamebooster.boostersgames.apps.AppScanner
import com.gartelix.gamebooster.boostersgames.model.Game
import com.gartelix.gamebooster.boostersgames.model.GameListStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storestub.StoreServer

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun storeLookups() {
        val store = StoreServer().start()
        // The stub answers this package with 200 and any other id with a 404 page.
        store.listings["com.example.puzzle"] = StoreServer.Listing("/store/apps/category/GAME_PUZZLE", "2.1")
        AppScanner.storeUrl = store.url
        // The genre is the category link resolved against the store address.
        assertEquals("${store.url}/store/apps/category/GAME_PUZZLE", AppScanner.fetchGenre("com.example.puzzle"))
        assertEquals("2.1", AppScanner.fetchAppDetail("com.example.puzzle"))
        assertEquals("not found", AppScanner.fetchGenre("com.example.unknown"))
        assertEquals("not found", AppScanner.fetchAppDetail("com.example.unknown"))
        store.stop()
        // With the server stopped the connection itself fails, which is reported as "error", not
        // "not found".
        assertEquals("error", AppScanner.fetchGenre("com.example.puzzle"))
        assertEquals("error", AppScanner.fetchAppDetail("com.example.puzzle"))
    }

    @Test
    fun formatSize() {
        // Zero and negative sizes give "0". Below 1024 the bytes are comma-grouped. Above that
        // there is at most one decimal, dropped when zero: 1536/1024 = 1.5 KB,
        // 2469606195/1073741824 ≈ 2.3 GB.
        assertEquals("0", AppScanner.formatSize(0))
        assertEquals("0", AppScanner.formatSize(-5))
        assertEquals("1,023 B", AppScanner.formatSize(1023))
        assertEquals("1.5 KB", AppScanner.formatSize(1536))
        assertEquals("3 MB", AppScanner.formatSize(3L * 1048576))
        assertEquals("2.3 GB", AppScanner.formatSize(2469606195L))
    }

    @Test
    fun gameListStoreRules() {
        val store = GameListStore.getInstance()
        assertEquals(emptyList<Game>(), store.loadGames())
        store.addGame(Game("Racer", "com.example.racer"))
        // A second game with a stored package is ignored, keeping the first name.
        store.addGame(Game("Racer again", "com.example.racer"))
        store.addGame(Game("Puzzle", "com.example.puzzle"))
        assertEquals(listOf("Racer", "Puzzle"), store.loadGames().map { it.appName })

        // Removal matches on the package alone, so an unknown package changes nothing.
        store.removeGame(Game(appPackage = "com.example.unknown"))
        store.removeGame(Game(appPackage = "com.example.racer"))
        assertEquals(listOf("Puzzle"), store.loadGames().map { it.appName })

        store.addNotGames(arrayListOf("com.example.notes"))
        store.addNotGames(arrayListOf("com.example.mail"))
        assertEquals(listOf("com.example.notes", "com.example.mail"), store.loadNotGames())
        // Stored text that isn't JSON makes loadNotGames give an empty list.
        store.saveNotGameJson("not json")
        assertEquals(emptyList<String>(), store.loadNotGames())
    }
}
