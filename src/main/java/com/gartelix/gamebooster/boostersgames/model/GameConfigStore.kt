/*
 * Persists per-game GameConfig objects as Gson JSON in the default shared preferences, keyed by
 * package name. A single shared instance holds the Context, so setContext must run before any save
 * or load.
 */
package com.gartelix.gamebooster.boostersgames.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.gartelix.gamebooster.boostersgames.model.config.GameConfig

// Stores each game's configuration as JSON under the game's package name.
class GameConfigStore {

    companion object {
        private val instance = GameConfigStore()
        fun getInstance():GameConfigStore {
            return instance
        }
    }

    /**
     * Shared by every caller through the singleton instance.
     */
    private var mContext : Context? = null
    fun setContext(context: Context?) {
        this.mContext = context
    }

    /**
     * A null package name makes this a silent no-op.
     */
    fun saveGameConfig(packageGame: String?, gameConfig: GameConfig) {
        if (packageGame != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
            val editor = preferences.edit()
            editor.putString(packageGame,Gson().toJson(gameConfig))
            editor.apply()
        }
    }

    /**
     * Returns null when no JSON has been stored under this package.
     */
    fun loadGameConfig(packageGame: String): GameConfig? {
        val preferences = mContext.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val data = preferences.getString(packageGame, null)
        if (data != null) {
            return Gson().fromJson(data, GameConfig::class.java)
        }

        return null
    }

}
