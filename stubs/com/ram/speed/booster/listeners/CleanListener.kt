// Stand-in for the outside RAM booster library (not served by any registry here); see README.
package com.ram.speed.booster.listeners

interface CleanListener {
    fun onCleanStarted()

    /** Free and total RAM in MiB after the clean. */
    fun onCleanCompleted(freeSpace: Long, delPackageSize: Long)
}
