/*
 * Holds one setting's on/off switch, an integer level and a text payload.
 */
package com.gartelix.gamebooster.boostersgames.model.config

data class FeatureConfig(var switchOn : Boolean = false, var value: Int = 0, var data : String = "")
