/*
 * Shows the game manager screen with its toolbar installed as the action bar. The bar is titled
 * from a string resource and shows an up arrow that closes the screen, and other code opens it
 * through Launcher.launch.
 */
package com.gartelix.gamebooster.boostersgames.ui.game_manager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.gartelix.gamebooster.boostersgames.R

class GameManagerActivity : AppCompatActivity() {

    companion object Launcher {
        /**
         * Builds an explicit intent for this activity and starts it from the given context.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, GameManagerActivity::class.java))
        }
    }

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_manager)
        toolbar = findViewById(R.id.tbGameManager)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(getString(R.string.game_manager))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow finishes the activity, but the item is still passed to super and that result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
