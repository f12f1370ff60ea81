/*
 * Shows games in a RecyclerView, one row per game with its name and an icon loaded by Glide from a
 * URI string, and passes taps back through OnGameClickListener. The adapter owns the list, and
 * setGames, addGame and removeGame each change it and send the matching change notification. Row
 * types are chosen by getItemViewType, which reports 1 for every position, so each row is built as
 * a game row.
 */
package com.gartelix.gamebooster.boostersgames.ui.home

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

class GameListAdapter(
    private var context: Context,
    private var listener: OnGameClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var games: ArrayList<Game> = ArrayList()

    companion object {
        interface OnGameClickListener {
            fun onGameClick(app: Game)
        }

        class GameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(R.id.ivGameIcon)
            private val title: TextView = itemView.findViewById(R.id.tvGameTitle)

            fun bind(ctx:Context,game: Game, listener: OnGameClickListener) {
                title.text = game.appName

                // appIcon is parsed as a URI string and given to Glide, which loads it into the
                // row's icon asynchronously.
                val iconPath = Uri.parse(game.appIcon)

                Glide.with(ctx)
                    .load(iconPath)
                    .into(icon)

                // Each bind replaces the click listener, so a recycled row reports the game it now
                // shows.
                itemView.setOnClickListener { listener.onGameClick(game) }
            }
        }

        class AddMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val button: TextView = itemView.findViewById(R.id.btnAddMore)
        }
    }

    fun setGames(value: ArrayList<Game>) {
        // The caller's list is kept by reference, so later addGame and removeGame calls change
        // that same list.
        games = value
        notifyDataSetChanged()
    }

    fun addGame(game: Game) {
        games.add(game)
        // Runs after the add, so itemCount - 1 is the new last row; with two games before, it
        // notifies index 2.
        notifyItemInserted(itemCount - 1)
    }

    /**
     * Linear search by package name; an empty list returns false.
     */
    fun hasGame(pk: String): Boolean {
        for (game in games) {
            if (game.appPackage == pk) {
                return true
            }
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 builds the add-more row and any other value builds a game row.
        return if (viewType == 0) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_add_more, parent, false)
            AddMoreViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)
            GameViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The position indexes games directly, which holds because every row is a game row.
        if (holder is GameViewHolder) {
            val game = games[position]
            holder.bind(context,game, listener)
        } else if (holder is AddMoreViewHolder) {
            holder.button.setOnClickListener(NoOpClickListener)
        }
    }

    override fun getItemCount(): Int {
        return games.size
    }

    fun removeGame(game: Game) {
        // Only the first row with a matching package is removed; break ends the loop right after
        // removeAt, before the shifted indices are read.
        for (index in games.indices) {
            if (games[index].appPackage == game.appPackage) {
                games.removeAt(index)
                notifyItemRemoved(index)
                break
            }
        }
    }

    /**
     * Shared click listener that ignores taps; it is set on the add-more button.
     */
    object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Do nothing
        }
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }
}
