/*
 * Lists apps with a filter saved in default shared preferences under "filters_list_app", holding
 * either FLAG_INSTALLED or FLAG_IS_GAME. Picking a spinner entry saves the filter and calls
 * loadApps, which asks GameViewModel for the full or the filtered list. Both LiveData lists feed
 * updateList, which fills the adapter, the count text and the status text. Tapping a row opens a
 * dialog that either starts BoostActivity for a result, then launches the game on RESULT_OK, or
 * asks the view model for a version string to compare with the chosen game's version. An uninstall
 * result reloads the list. viewModel is set only in onActivityCreated, so every load path depends
 * on that call having run.
 */
package com.gartelix.gamebooster.boostersgames.ui.game_manager

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.gartelix.gamebooster.boostersgames.R
import com.gartelix.gamebooster.boostersgames.model.Game
import com.gartelix.gamebooster.boostersgames.model.GameListStore
import com.gartelix.gamebooster.boostersgames.ui.boost.BoostActivity
import com.gartelix.gamebooster.boostersgames.ui.game_manager.GameAdapter.Companion.OnGameActionListener
import com.gartelix.gamebooster.boostersgames.ui.home.GameViewModel

class GameManagerFragment : Fragment() {
    companion object

    /**
     * Assigned in onActivityCreated. loadApps and the retry handler in updateList read it, so they
     * must not run before that.
     */
    private lateinit var viewModel: GameViewModel
    private lateinit var filterSpinner: Spinner
    private lateinit var appList: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var appCountView: TextView
    private lateinit var adapter: GameAdapter
    private lateinit var statusView: TextView
    /**
     * This is the game last picked in the row dialog. The update observer and the boost result
     * read it later, after the dialog has closed.
     */
    private var currentGame: Game? = null
    private var cache: HashMap<*, *>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.game_manager_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        filterSpinner = view.findViewById(R.id.spnFilters)
        appList = view.findViewById(R.id.rcvListApps)
        appCountView = view.findViewById(R.id.tvCountApps)
        statusView = view.findViewById(R.id.tvStatus)
        swipeRefresh = view.findViewById(R.id.swRf)
        // A pull-to-refresh reloads with whatever filter is saved, falling back to FLAG_IS_GAME when
        // nothing was stored yet.
        swipeRefresh.setOnRefreshListener {
            val filter = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME)
            loadApps(filter)
        }
        appList.layoutManager = LinearLayoutManager(context)
        appList.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        // context!! assumes the fragment is attached, which holds while its view is being created.
        // The handler gets the fragment so its callbacks can reach private state.
        adapter = GameAdapter(context!!, GameActionHandler(this))
        appList.adapter = adapter
        filterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 stores FLAG_INSTALLED and any other position stores FLAG_IS_GAME, so a
                // spinner with more than two entries would map every extra entry to the second
                // value.
                when (position) {
                    0 -> {
                        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        editor.putInt("filters_list_app", ApplicationInfo.FLAG_INSTALLED)
                        editor.apply()
                    }
                    else -> {
                        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        editor.putInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME)
                        editor.apply()
                    }
                }
                val filter = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME)
                loadApps(filter)
            }
        }
        // This puts the spinner back on the saved filter. FLAG_IS_GAME, which is also the default,
        // selects entry 1, and any other value selects entry 0. The listener is set before this,
        // so a selection it reports goes through the save-and-load path above.
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "filters_list_app",
                ApplicationInfo.FLAG_IS_GAME
            ) == ApplicationInfo.FLAG_IS_GAME
        ) {
            filterSpinner.setSelection(1)
        } else {
            filterSpinner.setSelection(0)
        }
    }

    /**
     * As a nested class in the same Kotlin class, it can read and write the fragment's private
     * currentGame and viewModel through the reference it holds.
     */
    private class GameActionHandler(
        private val fragment: GameManagerFragment
    ) : OnGameActionListener {
        override fun onItemClick(game: Game) {
            // The order of this list sets the index checked below: 0 is boost and play, 1 is check
            // update.
            val actions = listOf(
                fragment.getString(R.string.boost_and_play),
                fragment.getString(R.string.check_update)
            )
            MaterialDialog(fragment.context!!).show {
                listItems(items = actions) { dialog, index, text ->
                    fragment.currentGame = game
                    // currentGame is set before branching, so the boost result and the version
                    // reply both refer to the game tapped here.
                    when (index) {
                        0 -> {
                            val boostIntent = Intent(dialog.context, BoostActivity::class.java)
                            // The package is sent under "game_pk". Request code 3 is matched in
                            // onActivityResult to launch the game when the boost screen returns
                            // RESULT_OK.
                            boostIntent.putExtra("game_pk", game.appPackage)
                            fragment.startActivityForResult(boostIntent, 3)
                        }
                        1 -> {
                            Toast.makeText(
                                dialog.context,
                                fragment.getString(R.string.checking_version),
                                Toast.LENGTH_SHORT
                            ).show()
                            // The reply comes back through the getMessage observer, which compares
                            // it with currentGame's version.
                            fragment.viewModel.loadMessage(game.appPackage)
                        }
                    }
                }
            }
        }

        override fun onDelete(game: Game) {
            // The "package:" URI names the app for ACTION_DELETE. Request code 4 makes
            // onActivityResult reload the list.
            val packageURI = Uri.parse("package:" + game.appPackage)
            val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
            fragment.startActivityForResult(uninstallIntent, 4)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // and its LiveData are kept across configuration changes.
        viewModel = ViewModelProviders.of(this).get(GameViewModel::class.java)
        viewModel.getMessage().observe(this, Observer<String> {
            // A reply kept from before the screen was recreated has no picked game to compare with.
            if (currentGame == null) return@Observer
            // Any difference counts as an update, not only a higher version. For example, a reply
            // of "1.2" against a version of "1.1" opens the store, while "1.1" against "1.1" shows
            // no_update.
            if (it != currentGame?.version) {
                Toast.makeText(
                    context,
                    getString(R.string.have_new_update),
                    Toast.LENGTH_SHORT
                ).show()
                // The market: scheme is tried first. If no installed app handles it,
                // ActivityNotFoundException is thrown and the web store page is opened instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + currentGame?.appPackage)
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + currentGame?.appPackage)
                        )
                    )
                }
            } else
                Toast.makeText(context, getString(R.string.no_update), Toast.LENGTH_SHORT).show()
        })
        // Both observers call the same updateList, so the screen shows whichever list was emitted
        // last. A list of 5 games sets found_app with "5".
        viewModel.getFilteredGames().observe(this, Observer {
            appCountView.text = getString(R.string.found_app, it.size.toString())
            updateList(it)
        })

        viewModel.getGames().observe(this, Observer {
            appCountView.text = getString(R.string.found_app, it.size.toString())
            updateList(it)
        })
        // The first load uses the saved filter, or FLAG_IS_GAME when nothing is stored.
        loadApps(
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME)
        )
    }

    private fun loadApps(filter: Int) {
        // Only the FLAG_INSTALLED value loads the unfiltered list; every other stored value, including
        // the FLAG_IS_GAME default, is passed back to the view model as a filter.
        if (filter == ApplicationInfo.FLAG_INSTALLED) {
            viewModel.loadGames()
        } else {
            viewModel.loadFilteredGames(
                PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME)
            )
        }
    }

    private fun updateList(apps: List<Game>) {
        try {
            // Ends the pull-to-refresh indicator on every delivered list, whether or not a pull
            // started the load.
            swipeRefresh.isRefreshing = false
            // The adapter and the store get this new ArrayList rather than the list the view model
            // emitted.
            val list = ArrayList<Game>()
            list.addAll(apps)
            // Only the list loaded under the FLAG_IS_GAME filter is saved to the shared store; the
            // unfiltered list is never stored.
            if (PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME
            ) {
                GameListStore.getInstance().saveGames(list)
            }
            adapter.setGames(list)
            adapter.notifyDataSetChanged()
            // itemCount reads the list just set, so an empty result shows list_game_empty and any
            // other result hides the status view.
            if (adapter.itemCount == 0) {
                statusView.text = getString(R.string.list_game_empty)
                statusView.visibility = View.VISIBLE
            } else statusView.visibility = View.GONE
        } catch (e: java.lang.Exception) {
            // If any step above throws, the status text becomes a tap-to-retry message.
            statusView.text = getString(R.string.get_list_game)
            statusView.visibility = View.VISIBLE
            // Retrying always asks for the filtered list, even when the saved value is FLAG_INSTALLED.
            statusView.setOnClickListener {
                viewModel.loadFilteredGames(
                    PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME)
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Returned from the boost screen: launch the selected game
            3 -> when (resultCode) {
                // Only RESULT_OK launches the game; any other result from the boost screen does
                // nothing.
                RESULT_OK -> {
                    try {
                        // getLaunchIntentForPackage returns null for a package with no launcher
                        // entry, and then nothing is started.
                        if (currentGame != null) activity?.packageManager?.let { p ->
                            val intent: Intent? =
                                p.getLaunchIntentForPackage(currentGame?.appPackage)
                            if (intent != null) startActivity(intent)
                        }
                    } catch (e: Exception) {
                        // Failures while launching are only printed; the user sees nothing.
                        e.printStackTrace()
                    }
                }
            }
            // Returned from the uninstall dialog: reload the list
            4 -> {
                // The reload runs for every result code, so cancelling the uninstall dialog also
                // refreshes the list.
                val filter = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getInt("filters_list_app", ApplicationInfo.FLAG_IS_GAME)
                loadApps(filter)
            }
        }
    }

    fun clearCache() {
        // A null cache does nothing; otherwise its entries are removed.
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the view is torn down, so the map is emptied each time the fragment's view
        // goes away.
        clearCache()
    }
}
