/*
 * Shows a list of Game entries in a RecyclerView and reports row taps and uninstall taps to one
 * listener given to the constructor. setGames replaces the whole list and redraws every row.
 * onCreateViewHolder inflates a row and onBindViewHolder passes the game at that position to the
 * holder's bind, which fills the title, size and icon and attaches both click handlers.
 */
package com.gartelix.gamebooster.boostersgames.ui.game_manager

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gartelix.gamebooster.boostersgames.R
import com.gartelix.gamebooster.boostersgames.model.Game
import com.gartelix.gamebooster.boostersgames.ui.game_manager.GameAdapter.Companion.OnGameActionListener

class GameAdapter(
    private val context: Context,
    private val listener: OnGameActionListener
) : RecyclerView.Adapter<GameAdapter.Companion.GameViewHolder>() {
    companion object {
        /**
         * The four child views are looked up once when the holder is created, so each later bind
         * only sets values on them.
         */
        class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val iconView: ImageView = view.findViewById(R.id.ivGameIcon)
            private val titleView: TextView = view.findViewById(R.id.tvGameTitle)
            private val sizeView: TextView = view.findViewById(R.id.tvGameSize)
            private val uninstallButton: TextView = view.findViewById(R.id.btnUninstall)

            fun bind(context: Context, game: Game, listener: OnGameActionListener) {
                titleView.text = game.appName
                sizeView.text = game.size
                // appIcon is parsed as a Uri and Glide loads it into the icon view for this row.
                Glide.with(context).load(Uri.parse(game.appIcon)).into(iconView)
                // The handlers are set again on every bind, so a recycled row reports the game it
                // now shows and not the one it showed before.
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        listener.onItemClick(game)
                    }
                })
                uninstallButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        listener.onDelete(game)
                    }
                })
            }
        }

        interface OnGameActionListener {
            fun onDelete(game: Game)
            fun onItemClick(game: Game)
        }
    }

    /**
     * Starts empty, so getItemCount returns 0 until setGames is called.
     */
    private var games: MutableList<Game> = ArrayList()

    override fun onBindViewHolder(viewHolder: GameViewHolder, position: Int) {
        val game: Game = games[position]
        viewHolder.bind(context, game, listener)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GameViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_game_manager, viewGroup, false)
        return GameViewHolder(view)
    }

    override fun getItemCount(): Int {
        return games.size
    }

    /**
     * The adapter keeps a reference to the passed list and does not copy it. No diff is computed,
     * so every visible row is rebound.
     */
    fun setGames(games: MutableList<Game>) {
        this.games = games
        notifyDataSetChanged()
    }
}
