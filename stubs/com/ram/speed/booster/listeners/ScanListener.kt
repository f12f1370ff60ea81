// Stand-in for the outside RAM booster library (not served by any registry here); see README.
package com.ram.speed.booster.listeners

import com.ram.speed.booster.model.ProcessInfo

interface ScanListener {
    fun onScanStarted()

    /** Free and total RAM in MiB, and the processes a clean would stop. */
    fun onScanCompleted(freeSpace: Long, delPackageSize: Long, removePackageList: MutableList<ProcessInfo>?)
}
