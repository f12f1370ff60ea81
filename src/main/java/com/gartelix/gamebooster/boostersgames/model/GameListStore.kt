/*
 * Reads and writes the saved game list and a list of excluded package names, both as Gson JSON
 * strings in the default shared preferences. One shared instance holds the Context, which
 * setContext must supply first. The add and remove methods each reload the stored list, change it
 * in memory and write the whole list back. Entries are matched by appPackage rather than by object
 * equality.
 */
package com.gartelix.gamebooster.boostersgames.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// Keeps the game list and the excluded package names as JSON in the default shared preferences.
class GameListStore {

    companion object {
        private val instance = GameListStore()
        fun getInstance():GameListStore {
            return instance
        }
    }


    private var mContext : Context? = null
    fun setContext(context: Context?) {
        this.mContext = context
    }

    /**
     * Yields an empty list when nothing has been saved yet.
     */
    fun loadGames(): ArrayList<Game> {
        val json = PreferenceManager.getDefaultSharedPreferences(mContext).getString("list_game_more", null)
        return if (json != null) {
            val type = object : TypeToken<ArrayList<Game>>() {}.type
            Gson().fromJson<ArrayList<Game>>(json, type)
        } else {
            ArrayList()
        }
    }

    fun saveGames(listGame: ArrayList<Game>) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().apply {
            putString("list_game_more", Gson().toJson(listGame))
            apply()
        }
    }

    /**
     * Stores the string as given; loadNotGames falls back to an empty list if it does not parse.
     */
    fun saveNotGameJson(json: String) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().apply {
            putString("list_not_game", json)
            apply()
        }
    }

    /**
     * Skips the write when an entry with the same appPackage already exists, so adding the same
     * package twice leaves one entry.
     */
    fun addGame(game: Game) {

        val json = PreferenceManager.getDefaultSharedPreferences(mContext).getString("list_game_more", "[]")
        val type = object : TypeToken<ArrayList<Game>>() {}.type
        val games = Gson().fromJson<ArrayList<Game>>(json, type)

        var exists = false
        for (g in games){
            if(g.appPackage.equals(game.appPackage)){
                exists = true
                break
            }
        }
        if(!exists){
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().apply {
                games.add(game)
                putString("list_game_more", Gson().toJson(games))
                apply()
            }
        }


    }

    /**
     * Any parse failure, such as a malformed string from saveNotGameJson, returns an empty list
     * instead of throwing.
     */
    fun loadNotGames(): ArrayList<String> {
        return try{
            val json = PreferenceManager.getDefaultSharedPreferences(mContext).getString("list_not_game", "[]")
            val type = object : TypeToken<ArrayList<String>>() {}.type
            Gson().fromJson<ArrayList<String>>(json, type)
        }catch (e:Exception){
            ArrayList()
        }
    }

    /**
     * Appends without removing duplicates: stored [a] plus [a, b] saves [a, a, b].
     */
    fun addNotGames(packages: ArrayList<String>) {
        val notGames = ArrayList<String>()
        if(loadNotGames().size>0){
            notGames.addAll(loadNotGames())
            notGames.addAll(packages)
        }else{
            notGames.addAll(packages)
        }
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().apply {
            putString("list_not_game", Gson().toJson(notGames))
            apply()
        }
    }

    fun removeGame(game: Game) {

        val json = PreferenceManager.getDefaultSharedPreferences(mContext).getString("list_game_more", "[]")
        val type = object : TypeToken<ArrayList<Game>>() {}.type
        val games = Gson().fromJson<ArrayList<Game>>(json, type)

        var isRemoved = false
        var index = 0
        for (g in games){
            if(g.appPackage.equals(game.appPackage)){
                // Breaking right after removeAt matters, since continuing the for-each over the
                // modified list would throw ConcurrentModificationException; only the first match
                // is removed.
                games.removeAt(index)
                isRemoved = true
                break
            }
            index++
        }
        if(isRemoved){
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().apply {
                putString("list_game_more", Gson().toJson(games))
                apply()
            }
        }


    }

}
