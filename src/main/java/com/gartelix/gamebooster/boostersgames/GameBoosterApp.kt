package com.gartelix.gamebooster.boostersgames

import android.app.Application
import com.gartelix.gamebooster.boostersgames.model.GameConfigStore
import com.gartelix.gamebooster.boostersgames.model.GameListStore

/**
 * Gives the stores their context before any screen or service uses them; a notification can
 * open BoostActivity or a service without MainActivity.
 */
class GameBoosterApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity, service or receiver is created, so both stores hold a context
        // by their first use.
        GameListStore.getInstance().setContext(this)
        GameConfigStore.getInstance().setContext(this)
    }
}
