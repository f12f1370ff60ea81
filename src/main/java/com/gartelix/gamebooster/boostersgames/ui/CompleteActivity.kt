/*
 * Shows a completion screen with a rain animation and an optional rating card; the close and done
 * buttons both just finish the activity. A "rated" flag in the default shared preferences links
 * the two parts: RatingListener sets it on any rating change, and onCreate reads it to hide the
 * card.
 */
package com.gartelix.gamebooster.boostersgames.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.gartelix.gamebooster.boostersgames.R

class CompleteActivity : AppCompatActivity() {
    lateinit var closeButton: ImageView
    lateinit var btnDone: View
    lateinit var rainImage: ImageView
    lateinit var ratingBar: RatingBar
    lateinit var viweFull: View
    lateinit var cardViewRate: View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete)
        closeButton = findViewById(R.id.btnClose)
        ratingBar = findViewById(R.id.ratingBar)
        viweFull = findViewById(R.id.viweFull)
        rainImage = findViewById(R.id.ivRain)
        cardViewRate = findViewById(R.id.cardViewRate)
        btnDone = findViewById(R.id.btnDone)
        ratingBar.onRatingBarChangeListener = RatingListener(this)

        val handler = Handler()
        handler.postDelayed({
        }, 2000)


        val rainAnim = AnimationUtils.loadAnimation(this, R.anim.boost_rain_anim)
        rainImage.startAnimation(rainAnim)
        closeButton.setOnClickListener {
            finish()
        }

        btnDone.setOnClickListener {
            finish()
        }

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Nothing in this class clears the flag, so once it is set, the card stays hidden on every
        // later launch.
        val rated = preferences.getBoolean("rated", false)

        if (rated) {
            cardViewRate.visibility = View.GONE
        }
    }

    override  fun onDestroy() {
        super.onDestroy()
    }

    private class RatingListener(private val activity: CompleteActivity) : RatingBar.OnRatingBarChangeListener {

        override  fun onRatingChanged(bar: RatingBar, rating: Float, fromUser: Boolean) {
            // A rating above 3, such as 4, opens the app's store details page; lower ratings only
            // show the thank-you toast. "rated" is saved in both cases, whether or not the change
            // came from the user.
            if (rating > 3) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gosm.gamebooster")))
                } catch (e: ActivityNotFoundException) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gosm.gamebooster")))
                }
            }

            Toast.makeText(activity, activity.getString(R.string.thanks), Toast.LENGTH_SHORT).show()

            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = preferences.edit()
            editor.putBoolean("rated", true)
            editor.apply()

        }
    }

    private class ActivityHolder(val activity: CompleteActivity)
}
