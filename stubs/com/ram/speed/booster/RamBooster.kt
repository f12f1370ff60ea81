// Stand-in for the outside RAM booster library (not served by any registry here); see README.
// A scan reads the memory figures and the running app processes through ActivityManager; a clean
// kills the scanned apps' background processes. Listeners are called off the main thread.
package com.ram.speed.booster

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.ram.speed.booster.listeners.CleanListener
import com.ram.speed.booster.listeners.ScanListener
import com.ram.speed.booster.model.ProcessInfo
import kotlin.concurrent.thread

class RamBooster(context: Context) {
    companion object {
        // One scan listener for the whole process: a screen that sets null clears it for all.
        @Volatile
        private var scanListener: ScanListener? = null

        @JvmStatic
        fun getScanListener(): ScanListener? = scanListener
    }

    private val appContext = context.applicationContext
    private val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    @Volatile
    private var cleanListener: CleanListener? = null
    private var debug = false
    @Volatile
    private var scanned: List<ProcessInfo> = emptyList()

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setScanListener(listener: ScanListener?) {
        scanListener = listener
    }

    fun setCleanListener(listener: CleanListener?) {
        cleanListener = listener
    }

    /** Scans in the background; with [skipOwnApp] this app's processes are left out. */
    fun startScan(skipOwnApp: Boolean) {
        thread {
            scanListener?.onScanStarted()
            scanned = (activityManager.runningAppProcesses ?: emptyList())
                .filter { !skipOwnApp || it.processName != appContext.packageName }
                .map { ProcessInfo(it.processName, it.pid, it.pkgList?.toList() ?: listOf(it.processName)) }
            val memory = readMemory()
            if (debug) Log.d("RamBooster", "scan: ${scanned.size} processes, ${memory[0]}/${memory[1]} MiB free")
            scanListener?.onScanCompleted(memory[0], memory[1], scanned.toMutableList())
        }
    }

    fun startClean() {
        thread {
            cleanListener?.onCleanStarted()
            for (process in scanned) {
                process.packages.forEach { activityManager.killBackgroundProcesses(it) }
            }
            val memory = readMemory()
            if (debug) Log.d("RamBooster", "clean: ${scanned.size} processes, ${memory[0]} MiB free")
            cleanListener?.onCleanCompleted(memory[0], memory[1])
        }
    }

    private fun readMemory(): LongArray {
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        return longArrayOf(info.availMem / 1048576, info.totalMem / 1048576)
    }
}
