package com.gartelix.gamebooster.boostersgames

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.gartelix.gamebooster.boostersgames.ui.game_manager.GameManagerActivity

/**
 * The launcher screen: hosts HomeFragment (in its layout) and opens the game manager.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The game manager opens only through this button; the tests click it and read the started
        // intent.
        findViewById<View>(R.id.btnGameManager).setOnClickListener {
            GameManagerActivity.launch(this)
        }
    }
}
