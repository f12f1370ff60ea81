/*
 * Describes one app entry by name, package, icon, size, flag and version.
 */
package com.gartelix.gamebooster.boostersgames.model

data class Game(val appName: String = "",  val appPackage: String = "" , val appIcon: String="" ,val size:String = "0 MB", val flagGame : Boolean = false, val version:String = "0"  )
