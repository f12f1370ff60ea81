// Stand-in for the outside RAM booster library (not served by any registry here); see README.
package com.ram.speed.booster.model

/** A running app process that a clean would stop. */
data class ProcessInfo(val processName: String, val pid: Int, val packages: List<String>)
