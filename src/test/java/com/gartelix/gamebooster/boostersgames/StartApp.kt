/*
 * Starts the app from MainActivity on a device with three sample apps, set memory and a battery
 * reading. It waits for the home screen's background work, prints what the screen shows and saves
 * a 1080x1920 screenshot.
 */
package com.gartelix.gamebooster.boostersgames

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.github.lzyzsd.circleprogress.ArcProgress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import storestub.StoreServer
import java.io.File

/**
 * The README's start example (not part of `mvn test`): starts the app from its launcher activity
 * on a Robolectric device with a few apps, memory figures and a battery temperature, prints what
 * the home screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val store = StoreServer().start()
        TestDevice.setUpSampleDevice(store)
        // 367 tenths means 36.7 degrees.
        TestDevice.setBatteryTemperature(367)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val temp = activity.findViewById<TextView>(R.id.tvDeviceTemp)
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        // Runs the main looper for at most 15 seconds until the temperature is filled in and the
        // status line hidden. The result isn't checked, so after a timeout it still prints
        // whatever is shown.
        TestDevice.waitFor(15) { temp.text.isNotEmpty() && status.visibility == View.GONE }
        // The store stops only after the wait, since the sample apps are looked up in it.
        store.stop()

        val games = TestDevice.titles(activity.findViewById(R.id.rcvListGame))
        println("RAM used:    ${activity.findViewById<ArcProgress>(R.id.arc_progress).progress}%")
        println("Temperature: ${temp.text}")
        println("Status:      ${if (status.visibility == View.VISIBLE) status.text else "(hidden)"}")
        println("Games:       $games")

        val root = activity.window.decorView
        // The decor view is measured and laid out at the screenshot size first, so it has a size
        // to draw at.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot:  target/home.png")
    }
}
