/*
 * Bundles the master switch and optional per-feature settings saved for one game by
 * GameConfigStore.
 */
package com.gartelix.gamebooster.boostersgames.model.config

data class GameConfig (var mSwitchAll: Boolean=false,
                       var mWifi: FeatureConfig?=null,
                       var brightness: FeatureConfig?=null,
                       var ringtoneVolume: FeatureConfig?=null,
                       var mediaVolume: FeatureConfig?=null,
                       var overlay: FeatureConfig ?= null
){
    /**
     * switchAll and wifi only forward to mSwitchAll and mWifi and have no backing fields, so
     * Gson's JSON holds only the m-prefixed names.
     */
    var switchAll: Boolean
        get() = mSwitchAll
        set(value) { mSwitchAll = value }
    var wifi: FeatureConfig?
        get() = mWifi
        set(value) { mWifi = value }

    override fun toString(): String {
        return "GameConfig(mSwitchAll=$mSwitchAll, mWifi=$mWifi, brightness=$brightness, ringtoneVolume=$ringtoneVolume, mediaVolume=$mediaVolume, overlay=$overlay)"
    }
}
