package com.gartelix.gamebooster.boostersgames

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartelix.gamebooster.boostersgames.apps.AppScanner
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storestub.StoreServer
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

/** Device state for the tests and the start example: installed apps, memory, battery, waiting. */
object TestDevice {
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Daemon threads keep leftover work from holding the JVM open; the cast gives access to
     * activeCount.
     */
    private val backgroundWork = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } } as ThreadPoolExecutor

    init {
        // No test reaches the real store: until a test starts its own, lookups go to an empty stand-in.
        AppScanner.storeUrl = StoreServer().start().url
        // The app's background work runs on a pool the tests can watch, see finishBackgroundWork.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(backgroundWork) }
    }

    /** Lets a test's scans end and deliver, so none writes to the games store of the next test. */
    fun finishBackgroundWork() {
        // The result is ignored, so after 10 seconds teardown goes on even if work is still
        // running.
        waitFor { backgroundWork.activeCount == 0 }
        // Finished work may have posted results to the main thread; this delivers them now.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Installs an app with a launcher activity and a 3 MiB base APK. */
    fun installApp(pk: String, label: String, game: Boolean = false, system: Boolean = false, version: String = "1.0") {
        // 3 × 1048576 = 3,145,728 zero bytes, so the app's reported size is exactly 3 MB.
        val apk = File.createTempFile(pk, ".apk").apply { deleteOnExit(); writeBytes(ByteArray(3 * 1048576)) }
        val info = PackageInfo().apply {
            packageName = pk
            versionName = version
            applicationInfo = ApplicationInfo().apply {
                packageName = pk
                nonLocalizedLabel = label
                sourceDir = apk.path
                // The two flags are independent bits, so an app can be both a game and a system
                // app.
                flags = (if (game) ApplicationInfo.FLAG_IS_GAME else 0) or (if (system) ApplicationInfo.FLAG_SYSTEM else 0)
            }
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(info)
        val main = ComponentName(pk, "$pk.Main")
        pm.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter is what makes the app show up among launchable apps.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Points the app at [store] and gives the device a flagged game, one the store calls a game, one it doesn't, and memory. */
    fun setUpSampleDevice(store: StoreServer) {
        AppScanner.storeUrl = store.url
        store.listings["com.example.puzzle"] = StoreServer.Listing("/store/apps/category/GAME_PUZZLE", "2.1")
        store.listings["com.example.notes"] = StoreServer.Listing("/store/apps/category/PRODUCTIVITY", "1.0")
        installApp("com.example.racer", "Racer", game = true)
        installApp("com.example.puzzle", "Puzzle")
        installApp("com.example.notes", "Notes")
        setMemory(availMiB = 1536, totalMiB = 4096)
    }

    fun setMemory(availMiB: Long, totalMiB: Long) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // 1536 MiB × 1048576 = 1,610,612,736 bytes.
            availMem = availMiB * 1048576
            totalMem = totalMiB * 1048576
        })
    }

    /** A sticky battery broadcast; the temperature is in tenths of a degree. */
    fun setBatteryTemperature(tenths: Int) {
        // Being sticky, the broadcast also reaches receivers registered after it was sent.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
    }

    /** The titles a list of games shows, in order. */
    fun titles(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map {
        // Throws if an item has no view holder, for example when it was never laid out.
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvGameTitle).text.toString()
    }

    /** Runs the main looper while background work goes on, until [done] holds or the time is up. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 50 ms, running due tasks, before checking the
            // condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            // Real time passes here so that background threads can make progress between checks.
            Thread.sleep(50)
        }
        // A timeout gives false rather than throwing; callers decide what to do with it.
        return false
    }
}
