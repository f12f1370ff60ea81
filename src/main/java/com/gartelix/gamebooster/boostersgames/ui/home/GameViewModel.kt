/*
 * Scans installed apps off the main thread and publishes the results through LiveData: the full
 * app list, a detail string for one package, and a filtered list of games. The filtered path scans
 * apps, looks up a genre for each app that is not yet stored as a game or not-game, records the
 * outcome in GameListStore, and then keeps only games that are still installed. Every subscription
 * goes into one CompositeDisposable, which clear releases.
 */
package com.gartelix.gamebooster.boostersgames.ui.home

import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.gartelix.gamebooster.boostersgames.apps.AppScanner
import com.gartelix.gamebooster.boostersgames.model.Game
import com.gartelix.gamebooster.boostersgames.model.GameListStore
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GameViewModel(appContext: Application) : AndroidViewModel(appContext) {
    private val messageData: MutableLiveData<String> = MutableLiveData()
    private val gamesData: MutableLiveData<List<Game>> = MutableLiveData()
    private val filteredGamesData: MutableLiveData<List<Game>> = MutableLiveData()
    private val disposables = CompositeDisposable()

    fun getFilteredGames(): LiveData<List<Game>> {
        return filteredGamesData
    }

    fun getGames(): LiveData<List<Game>> {
        return gamesData
    }

    fun getMessage(): LiveData<String> {
        return messageData
    }

    /**
     * Errors are only printed, so gamesData keeps its previous value when a scan fails.
     */
    fun loadGames() {
        // defer makes listApps run when the chain is subscribed, on the io thread, instead of on
        // the caller's thread while the chain is built.
        disposables.add(Observable.defer {
            Observable.just(AppScanner.listApps(getApplication<Application>(), ApplicationInfo.FLAG_INSTALLED))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                gamesData.value = it
            }, {
                it.printStackTrace()
            })
        )
    }

    /**
     * Fetches the detail string for package pk in the same way and posts it to messageData on the
     * main thread.
     */
    fun loadMessage(pk: String) {
        disposables.add(Observable.defer {
            Observable.just(AppScanner.fetchAppDetail(pk)).subscribeOn(Schedulers.io())
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                messageData.value = it
            }, {
                it.printStackTrace()
            })
        )
    }

    fun loadFilteredGames(flag: Int) {
        // The first map replaces this with the scanned list, so the zip step matches results
        // against that same scan.
        var scannedApps = ArrayList<Game>()
        disposables.add(Observable.defer {
            Observable.just(AppScanner.listApps(getApplication<Application>(), flag))
                .subscribeOn(Schedulers.io())
        }.cache()
            .subscribeOn(Schedulers.io())
            .map { apps ->
                scannedApps = apps
                // Apps that are not yet classified become genre lookups, and flagged games are
                // stored at once inside mapToChecks.
                mapToChecks(apps)
            }
            .flatMap { checks ->
                if (checks.size > 0) {
                    // zip waits for every lookup and passes their results in list order to
                    // filterResults, and an error from any lookup ends the whole chain.
                    Observable.zip(checks) {
                        filterResults(it, scannedApps)
                    }
                } else {
                    // With nothing left to look up, the stored games are emitted unchanged.
                    Observable.just(
                        GameListStore.getInstance().loadGames()
                    )
                }
            }
            .map { games ->
                // keep only the games that are still installed
                val installedGames = ArrayList<Game>()
                // Each game is checked against the device again, so uninstalled games drop out of
                // the shown list, and this step leaves GameListStore untouched.
                for (game in games) {
                    if (AppScanner.isAppInstalled(game.appPackage, getApplication<Application>())) {
                        installedGames.add(game)
                    }
                }
                installedGames
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                filteredGamesData.value = it
            }, {
                it.printStackTrace()
            })
        )
    }

    /**
     * Returns one deferred genre lookup per scanned app that is in neither stored list and is not
     * flagged as a game; each emits "genre!package" for filterResults to split.
     */
    private fun mapToChecks(list: ArrayList<Game>): ArrayList<Observable<String>> {
        val result = ArrayList<Observable<String>>()

        val notGameApps = GameListStore.getInstance().loadNotGames()

        val games = GameListStore.getInstance().loadGames()

        val storedPackages = ArrayList<String>()

        for (game in games) {
            storedPackages.add(game.appPackage)
        }

        for (app in list) {
            if (!storedPackages.contains(app.appPackage) && !notGameApps.contains(app.appPackage)) {
                // Flagged apps are stored here as a side effect and need no lookup.
                if (app.flagGame) {
                    GameListStore.getInstance().addGame(app)
                } else {
                    // defer holds fetchGenre back until zip subscribes to this lookup.
                    result.add(Observable.defer {
                        Observable.just(AppScanner.fetchGenre(app.appPackage))
                    }.map {
                        "${it}!${app.appPackage}"
                    })
                }

            }
        }

        return result
    }

    /**
     * Each element of checkResults is a "category!package" string made by mapToChecks, in the order of the
     * zipped checks. A category containing GAME_ is added to the stored games; one containing
     * "error" is left out of both lists so it can be checked again on a later scan.
     */
    private fun filterResults(checkResults: Array<Any>, apps: ArrayList<Game>): ArrayList<Game> {
        val gameApps = GameListStore.getInstance().loadGames()
        val notGameApps = ArrayList<String>()
        for (o in checkResults) {
            // Element 1 is the package and element 0 the genre, so "GAME_PUZZLE!a.b" gives package
            // a.b and category GAME_PUZZLE.
            val pk = (o as String).split("!")[1]
            val category = o.split("!")[0]
            for (app in apps) {
                if (app.appPackage == pk) {
                    Log.e("pk",pk)
                    if (category.contains("GAME_")) {
                        // A scan running alongside may have stored this game already.
                        if (gameApps.none { it.appPackage == pk }) gameApps.add(app)
                        // break stops scanning apps once a game has matched its package.
                        break
                    } else if (!category.contains("error")) {
                        Log.e("add",category)
                        notGameApps.add(pk)
                    }
                }
            }
        }
        // The non-games found in this pass are added to those already known.
        GameListStore.getInstance().addNotGames(notGameApps)

        // Returns the loaded game list with this pass's new games appended.
        return gameApps
    }

    fun clear() {
        // clear disposes running loads but leaves the container usable, so later load calls still
        // work.
        disposables.clear()
    }
}
