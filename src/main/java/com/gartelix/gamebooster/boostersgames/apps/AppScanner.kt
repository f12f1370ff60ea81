/*
 * Lists user-installed packages as Game entries and reads app details from a store web page.
 * listApps builds each Game and uses formatSize for the APK size. fetchGenre and fetchAppDetail
 * build the same details URL from storeUrl and a package name, so changing storeUrl changes where
 * both read from. All members live in the companion object and share no state except storeUrl.
 */
package com.gartelix.gamebooster.boostersgames.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.gartelix.gamebooster.boostersgames.model.Game
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup

class AppScanner {
    companion object {
        /** The app store's address that fetchGenre and fetchAppDetail read details pages from. */
        var storeUrl = "https://play.google.com"

        /**
         * If any exception is thrown, the scan stops and the method returns the apps collected so
         * far, so a failure can give a partial list.
         */
        fun listApps(context: Context,flag:Int): ArrayList<Game> {
            val listOfApp: ArrayList<Game> = ArrayList()
            try {
                val pm = context.packageManager

                val packs = pm.getInstalledPackages(0)
                for (i in packs.indices) {
                    val app = packs[i]
                    val packageName = app.packageName
                    val path: String =
                        Uri.parse("android.resource://$packageName/" + app.applicationInfo.icon).toString()
                    val name = app.applicationInfo.loadLabel(pm).toString()
                    val sizeBytes = File(app.applicationInfo.sourceDir).length()
                    val size = formatSize(sizeBytes)
                    val appInfo = pm.getApplicationInfo(packageName, 0)


                    // Keeps a package only if it is neither a system app nor an updated system
                    // app, so preinstalled apps that have updates are dropped too.
                    if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && ((appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
                        // code for user installed apps

                        val isGame = (flag == ApplicationInfo.FLAG_IS_GAME && ((appInfo.flags and flag) >= flag))
                        val version=app.versionName?:""
                        // isGame is true only when the caller passes FLAG_IS_GAME and the app's
                        // flags contain it; any other flag value gives false for every app.
                        val game = Game(name,packageName,path,size,isGame,version)

                        listOfApp.add(game)
                    }

                }
                Log.e("sizeAA", listOfApp.size.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return listOfApp
        }

        /**
         * Picks the largest 1024-based unit that is not above the size. For 1536 bytes,
         * log10(1536)/log10(1024) ≈ 1.06 truncates to 1, and 1536/1024 gives "1.5 KB". Zero or
         * negative sizes return "0", and any exception returns "0 MB".
         */
        fun formatSize(size: Long): String {

            try {
                if (size <= 0) return "0"
                val units = arrayOf("B", "KB", "MB", "GB", "TB")

                // Calculate digit groups (0 = Bytes, 1 = KB, 2 = MB, 3 = GB, 4 = TB)
                val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
                // The pattern keeps at most one fractional digit and groups thousands, so 1023
                // bytes shows as "1,023 B".
                return DecimalFormat("#,##0.#").format(
                        size / 1024.0.pow(digitGroups.toDouble())
                ) + " " + units[digitGroups]
            } catch (e: Exception)
            {
                return "0 MB"
            }


        }

        fun fetchGenre(packageName: String): String {
            try {
                // Returns the absolute href of the first genre link on the page, or an empty
                // string when the page has none.
                return Jsoup.connect("$storeUrl/store/apps/details?id=$packageName")
                        .get()
                        .select("a[itemprop=genre]")
                        .attr("abs:href")
            } catch (e: Exception) {
                Log.e("DOc", e.toString())

                // Only an HttpStatusException carrying status 404 maps to "not found"; every other exception
                // becomes "error".
                if ((e is HttpStatusException && e.statusCode == 404)) return "not found"
                return "error"
            }

        }
        fun fetchAppDetail(pk: String): String {

            try {
                // Waits up to 30 seconds, then takes the text of the eighth element matching the
                // nested class selector. A page with fewer than eight matches throws, so the
                // method returns "error".
                return Jsoup.connect("$storeUrl/store/apps/details?id=$pk").timeout(30000)
                    .get().select(".hAyfc .htlgb").get(7).text()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("DOc", e.toString())
                if ((e is HttpStatusException && e.statusCode == 404)) return "not found"
                return "error"
            }

        }


        fun isAppInstalled(
            packageName: String,context: Context
        ): Boolean {
            val pm: PackageManager = context.packageManager
            // getPackageInfo throws NameNotFoundException for a missing package, which becomes
            // false; other exceptions propagate.
            return try {
                pm.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
