/*
 * Stores the battery temperature from the latest broadcast and hands it out scaled down by ten.
 */
package com.gartelix.gamebooster.boostersgames.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

class BatInfoReceiver : BroadcastReceiver() {

    private var temperature = 0

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        }
    }

    fun getTemperature(): Int {
        // Integer division drops the remainder, so a stored 315 returns 31, and 0 before any
        // broadcast returns 0.
        return temperature / 10
    }
}
