/*
 * Shows a home screen with a four-column grid of games, a RAM usage gauge, the device temperature
 * and an auto-boost switch that starts or stops NotificationService. GameViewModel feeds three
 * observed streams: the full game list (kept in games for the add-game dialog), the filtered list
 * (drawn by renderGames and saved to GameListStore) and a version string compared with
 * selectedGame. RamBooster scan results arrive through scanListener, which is attached in onResume
 * and cleared in onPause. A Timer started in each onResume requests a new scan and refreshes the
 * battery temperature every 20 seconds. onCreate must run before onViewCreated, because it sets
 * viewModel and the sensor fields that the later steps read.
 */
package com.gartelix.gamebooster.boostersgames.ui.home

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.customListAdapter
import com.afollestad.materialdialogs.list.getRecyclerView
import com.gartelix.gamebooster.boostersgames.NotificationService
import com.gartelix.gamebooster.boostersgames.R
import com.gartelix.gamebooster.boostersgames.model.Game
import com.gartelix.gamebooster.boostersgames.model.GameListStore
import com.gartelix.gamebooster.boostersgames.ui.boost.BoostActivity
import com.gartelix.gamebooster.boostersgames.ui.config.ConfigActivity
import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ram.speed.booster.RamBooster
import com.ram.speed.booster.listeners.ScanListener
import com.ram.speed.booster.model.ProcessInfo

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

/**
 * Implements SensorEventListener so that ambient temperature readings arrive in onSensorChanged,
 * but only when onResume has registered it because the device has that sensor.
 */
class HomeFragment : Fragment(), SensorEventListener {
    private lateinit var  viewModel : GameViewModel
    private lateinit var adapter : GameListAdapter
    private lateinit var recyclerView : RecyclerView
    private lateinit var swipeRefresh : SwipeRefreshLayout
    private lateinit var tempText : TextView
    private lateinit var boostButton : TextView
    private lateinit var autoBoostSwitch : androidx.appcompat.widget.SwitchCompat
    private lateinit var arcProgress : ArcProgress
    private lateinit var floatingButton : FloatingActionButton
    private lateinit var statusText : TextView
    private lateinit var ramBooster : RamBooster
    private lateinit var timer : Timer
    private lateinit var sensorManager : SensorManager
    private lateinit var tempSensor : Sensor
    /**
     * Holds mebibytes, not bytes, and is the denominator of the RAM percentage computed in
     * scanListener; it stays 0 when readTotalMemory fails.
     */
    private  var totalMemory : Long = 0

    private  lateinit var  batteryReceiver : BatInfoReceiver
    private lateinit var scanListener : ScanListener
    /**
     * Subtracted from every RAM percentage. Starting a boost sets it to 5, so a device at 72% used
     * shows 67 on the gauge from then on.
     */
    private var progressOffset = 0
    /**
     * Set on each tap in the grid; messageObserver and onActivityResult read it later to know
     * which package to open.
     */
    var selectedGame : Game?  = null
    /**
     * Incremented once per 500 ms tick of the scanning thread in onViewCreated, not once per
     * second.
     */
    var scanSeconds = 0
    /**
     * Ends the scanning loop; it is set when the status text is found hidden or when renderGames
     * gets an empty list.
     */
    var listEmpty = false
    private var hasTempSensor = false
    /**
     * Latest list from getGames(); it stays empty until the first emission, and then the add-game
     * dialog opens with no entries.
     */
    private var games : List<Game> =  ArrayList()
    override fun onSensorChanged(event: SensorEvent?) {
        // Reacts only to ambient temperature events and shows values[0], which Android reports in
        // degrees Celsius; exceptions such as getString failing after detach are printed and
        // dropped.
        if (tempText != null && event != null) {
            try{
                val sensor = event.sensor
                if (sensor != null) {
                    if (sensor.type == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                        tempText.text = getString(R.string.device_temp, event.values[0].toString())
                    }
                }
            }catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?{

        return inflater.inflate(R.layout.list_game_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs the fragment to be attached; the application context keeps RamBooster from holding
        // the activity.
        val appContext = context!!.applicationContext

        ramBooster =  RamBooster(appContext)
        // totalMem is in bytes, so dividing by 1048576 gives MiB, for example 4294967296 becomes
        // 4096.
        totalMemory = readTotalMemory()/1048576
        tempText =  view.findViewById(R.id.tvDeviceTemp)
        recyclerView = view.findViewById(R.id.rcvListGame)
        arcProgress = view.findViewById(R.id.arc_progress)
        boostButton = view.findViewById(R.id.btnBooster)
        autoBoostSwitch = view.findViewById(R.id.swAutoBoost)
        swipeRefresh = view.findViewById(R.id.swRf)
        floatingButton = view.findViewById(R.id.floatingActionButton)
        statusText =  view.findViewById(R.id.tvStatus)

        // Pull-to-refresh asks only for apps flagged as games; renderGames turns the spinner off
        // when the list arrives.
        swipeRefresh.setOnRefreshListener {
            viewModel.loadFilteredGames(ApplicationInfo.FLAG_IS_GAME)
        }

        // The choice is saved before the service is started or stopped, so the value read back
        // below matches the service state.
        autoBoostSwitch.setOnCheckedChangeListener { _, isChecked ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean("turn_on_notification", isChecked).apply()

            if (isChecked){
               // set show notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context!!, Intent(context, NotificationService::class.java))
                } else {
                    context?.startService(Intent(context, NotificationService::class.java))
                }
            }else{
                context?.stopService(Intent(context, NotificationService::class.java))
            }

        }
        // This runs after the listener is attached, so if the stored value (true by default)
        // differs from the switch's current state, the listener fires and starts or stops the
        // service during view creation.
        autoBoostSwitch.isChecked = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("turn_on_notification", true)

        floatingButton.setOnClickListener {

            // Declared lateinit because the click listener below refers to the dialog before it is
            // built further down; clicks can only arrive after show().
            lateinit var gameDialog : MaterialDialog
            val listener = object : GameListAdapter.Companion.OnGameClickListener {
                override fun onGameClick(game: Game) {
                    try {
                        // Here adapter means the fragment's grid adapter, since the local adapter
                        // is declared later. Duplicates are detected by package name and get a
                        // toast, while a new game goes into both the grid and GameListStore.
                        if (!adapter.hasGame(game.appPackage)){
                            adapter.addGame(game)
                            GameListStore.getInstance().addGame(game)
                            gameDialog.dismiss()

                            // check empty
                            if (adapter.itemCount >0){
                                statusText.visibility = View.GONE
                            }
                        }else{
                            Toast.makeText(context, getString(R.string.toast_game_exist_in_list), Toast.LENGTH_SHORT).show()
                        }

                    }catch (e : Exception){
                        e.printStackTrace()
                    }
                }
            }

            // This local adapter lists every known game for picking, and it shadows the field for
            // the rest of this lambda.
            val adapter = GameListAdapter(context!!, listener)
            if (games.isNotEmpty()){
                adapter.setGames(games as ArrayList<Game>)
            }else{
                // This fills games through the gamesObserver, so it only affects the next time
                // the dialog is opened.
                viewModel.loadGames()
            }

            gameDialog  =  MaterialDialog(context!!)
            gameDialog.customListAdapter(adapter)
            gameDialog.show()
            val listGv =  gameDialog.getRecyclerView()
            // The layout manager is set after show() on the RecyclerView taken from the dialog,
            // giving the picker four columns as well.
            listGv.layoutManager =  GridLayoutManager(context!!, 4)
        }

        //end dialog
        recyclerView.layoutManager =  GridLayoutManager(context, 4)
        val gamesListener = object : GameListAdapter.Companion.OnGameClickListener {
            override fun onGameClick(game: Game) {
                //dialog play
                val playDialog = MaterialDialog(context!!).customView(R.layout.dialog_play_game)

                // Recorded before any button is pressed, because the update check and the boost
                // result come back later and act on this game.
                selectedGame =  game
                playDialog.let {
                    val  view = it.getCustomView()
                         val  btnPlay =  view.findViewById<View>(R.id.btnBoostPlay)
                         val  btnConfig =  view.findViewById<View>(R.id.btnBoostConfig)
                         val  btnUpdate =  view.findViewById<View>(R.id.btnBoostUpdate)
                         val  btnRemove =  view.findViewById<View>(R.id.btnBoostRemove)

                    btnPlay.setOnClickListener {
                        try{
                            progressOffset =  5
                            val intent =  Intent(context, BoostActivity::class.java)
                            intent.putExtra("game_pk", game.appPackage)
                            intent.putExtra("game_title", game.appName)

                            // Request code 3 is the one onActivityResult handles, by launching the
                            // game when the result is RESULT_OK; code 5 for ConfigActivity has no
                            // handler there.
                            startActivityForResult(intent, 3)
                            playDialog.dismiss()
                        }catch (e : Exception){

                        }
                    }

                    btnConfig.setOnClickListener {
                        try {
                            val intent =  Intent(context, ConfigActivity::class.java)
                            intent.putExtra("game_pk", game.appPackage)
                            intent.putExtra("game_title", game.appName)

                            startActivityForResult(intent, 5)
                            playDialog.dismiss()
                        }catch (e : Exception){

                        }
                    }

                    btnUpdate.setOnClickListener {
                            Toast.makeText(context, getString(R.string.checking_version), Toast.LENGTH_SHORT).show()
                            // The answer comes back asynchronously through messageObserver, which
                            // compares it with selectedGame.
                            viewModel.loadMessage(game.appPackage)
                        playDialog.dismiss()
                    }

                    btnRemove.setOnClickListener {
                        try {
                            // The game is removed from the grid first, and the status text is
                            // shown once the grid is empty. If the adapter throws, the store stays
                            // unchanged and the dialog stays open.
                            adapter.removeGame(game)
                            // check empty
                            if (adapter.itemCount == 0){
                                statusText.visibility =  View.VISIBLE
                            }
                           GameListStore.getInstance().removeGame(game)
                            playDialog.dismiss()
                        }catch (e : Exception){

                        }
                    }
                }
                playDialog.show()
            }
        }

        adapter = GameListAdapter(context!!, gamesListener)
        recyclerView.adapter =  adapter

        // Any difference between the reported string and selectedGame's version, including a null
        // selectedGame, counts as an update. The market: link is tried first, and if no app can
        // open it the web store URL is used.
        val messageObserver =  Observer<String>{
            if (it != selectedGame?.version){
                Toast.makeText(context, getString(R.string.have_new_update), Toast.LENGTH_SHORT).show()
                try{
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + selectedGame?.appPackage)))
                }catch (e : Exception){
                    e.printStackTrace()
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + selectedGame?.appPackage)))
                }

            }else{
                Toast.makeText(context, getString(R.string.no_update), Toast.LENGTH_SHORT).show()
            }
        }

        // Only caches the list; the add-game dialog reads it when it is next opened.
        val gamesObserver  =  Observer<List<Game>>{
            games =  it
        }

        val filteredGamesObserver = Observer<List<Game>> {
            renderGames(it)
        }
        // The observers are tied to the fragment's own lifecycle, so they stay registered for as
        // long as the fragment exists.
        viewModel.getMessage().observe(this, messageObserver)
        viewModel.getGames().observe(this, gamesObserver)
        viewModel.getFilteredGames().observe(this, filteredGamesObserver)
        // The first load fills games for the add-game dialog; the grid itself is filled through
        // getFilteredGames.
        viewModel.loadGames()

        // ram booster
        arcProgress.max =  100

        scanListener =  object : ScanListener {
            override fun onScanCompleted(availableRam: Long, totalRam: Long, processes: MutableList<ProcessInfo>?) {
                activity?.runOnUiThread {
                    // With availableRam 1024 and totalMemory 4096: 1024*100/4096 = 25, 100-25 =
                    // 75, and 75-5 = 70 after a boost, which is yellow. Integer division drops
                    // fractions.
                    val progress =   (100 - (availableRam.toInt() * 100 / totalMemory)).toInt() - progressOffset
                    updateArcColor(progress)
                    arcProgress.progress = progress
                }
            }
            override fun onScanStarted() {
            }
        }
        // This first scan reports through whatever listener RamBooster holds; onResume attaches
        // scanListener right after view creation.
        ramBooster.startScan(true)

        boostButton.setOnClickListener {
            progressOffset =  5
            startActivity(Intent(context, BoostActivity::class.java))
        }

        // The receiver is registered only when there is no ambient sensor, and onDetach
        // unregisters it under the same condition, so the two calls stay paired.
        batteryReceiver =  BatInfoReceiver()
        if (!hasTempSensor && context != null){
            context?.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }

        // Every 500 ms the worker updates the "scanning" text with the tick count until listEmpty
        // is true. After that it shows the empty-list message only if the grid still has no items.
        thread {
            while (!listEmpty){
                Thread.sleep(500)
                scanSeconds += 1

                // run on ui
                activity?.runOnUiThread {
                    statusText.text = String.format(getString(R.string.scanning_game), scanSeconds.toString())
                    if (statusText.visibility == View.GONE){
                        listEmpty =  true
                    }
                }
            }

            activity?.runOnUiThread {
                try {
                    if (adapter.itemCount == 0) {
                        statusText.text =  getString(R.string.list_game_empty)
                        statusText.visibility =  View.VISIBLE
                    }
                }catch (e : Exception){

                }
            }
        }

        // On a first run (intro not skipped) the list loads here; otherwise onResume starts the
        // load with the refresh spinner.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_intro_skip", false)){
            viewModel.loadFilteredGames(ApplicationInfo.FLAG_IS_GAME)
        }
    }

    /**
     * Copies the items into a new ArrayList, saves it and hands it to the grid. An empty list also
     * sets listEmpty to stop the scanning thread. Any exception turns the status text into a
     * tap-to-retry prompt.
     */
    private fun renderGames(items : List<Game>){
        try{
            swipeRefresh.isRefreshing =  false
            val list =  ArrayList<Game>()
            list.addAll(items)
            GameListStore.getInstance().saveGames(list)
            adapter.setGames(list)
            adapter.notifyDataSetChanged()

            // check empty
            if (adapter.itemCount == 0){
                listEmpty =  true
                statusText.text =  getString(R.string.list_game_empty)
                statusText.visibility =  View.VISIBLE
            }else{
                statusText.visibility =  View.GONE
            }

        }catch (e : Exception){
            statusText.text = getString(R.string.get_list_game)
            statusText.visibility =  View.VISIBLE
            statusText.setOnClickListener {
                viewModel.loadFilteredGames(ApplicationInfo.FLAG_IS_GAME)
            }
        }
    }

    /**
     * Returns total RAM in bytes, or 0 on any failure, including a null context, where the cast to
     * ActivityManager throws.
     */
    fun readTotalMemory() : Long{
        // memory
        try {
            val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(info)
            return  info.totalMem
        }catch (e : Exception){
            return  0
        }
    }

    /**
     * First run after 3 s, then every 20 s. A new Timer is made on each resume because onPause
     * cancels the old one, and a cancelled Timer cannot take new tasks.
     */
    fun startTempPolling(){
        timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                    activity?.runOnUiThread {
                        if (!hasTempSensor) {
                            tempText.text = getString(R.string.device_temp, batteryReceiver.getTemperature().toString())
                        }
                    }
                // Re-attaches the scan listener if none is set, then asks for another scan.
                if (RamBooster.getScanListener() == null){
                    ramBooster.setScanListener(scanListener)
                }
                ramBooster.startScan(true)
            }
        }, 3000, 20000)
    }

    /**
     * Above 80 is red, 51 to 80 is yellow, and everything else, including negative values after
     * the offset, is green. The color is 0 when the fragment is detached.
     */
    private fun updateArcColor(progress : Int){
        if (progress > 80){
            val color = context?.let { ContextCompat.getColor(it, R.color.color_red) } ?: 0
            arcProgress.textColor = color
            arcProgress.setFinishedStrokeColor(color)
        }else if (progress > 50){
            val color = context?.let { ContextCompat.getColor(it, R.color.color_yellow) } ?: 0
            arcProgress.textColor = color
            arcProgress.setFinishedStrokeColor(color)
        }else{
            val color = context?.let { ContextCompat.getColor(it, R.color.color_green) } ?: 0
            arcProgress.textColor = color
            arcProgress.setFinishedStrokeColor(color)
        }
    }

    /**
     * Only a successful boost (request 3) opens the game, through its launch intent; packages
     * without a launcher entry are skipped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ( requestCode == 3 && resultCode == Activity.RESULT_OK) {
            try {
                selectedGame?.apply {
                    activity?.packageManager?.getLaunchIntentForPackage(appPackage)?.let {
                        startActivity(it)
                    }
                }
            }catch (e : Exception){
                e.printStackTrace()
            }
        }
    }
    /**
     * Reattaches the scan listener and restarts polling each time the screen returns. The list is
     * reloaded only if no refresh is already running and the intro was skipped.
     */
    override fun onResume() {
        super.onResume()
        ramBooster.setScanListener(scanListener)
        startTempPolling()

        // load list game
        if (!swipeRefresh.isRefreshing){
            val introSkipped =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_intro_skip", false)
            if (introSkipped){
                swipeRefresh.isRefreshing = true
                viewModel.loadFilteredGames(ApplicationInfo.FLAG_IS_GAME)
            }
        }
        if (hasTempSensor){
            sensorManager.registerListener(this, tempSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }
    /**
     * Undoes onResume so that no scan results, timer ticks or sensor events reach a paused
     * fragment.
     */
    override fun onPause() {
        super.onPause()
        ramBooster.setScanListener(null)
        timer.cancel()
        if (hasTempSensor){
            sensorManager.unregisterListener(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    /**
     * tempSensor is assigned only when the sensor exists; every later use is guarded by
     * hasTempSensor, so the uninitialized lateinit is never read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Get an instance of the SensorManager
        sensorManager =  activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
            tempSensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
            hasTempSensor = true
        }
        viewModel = ViewModelProviders.of(this).get(GameViewModel::class.java)
    }

    /**
     * Unregisters the battery receiver under the same condition used when registering it, then
     * clears the view model; any exception is swallowed.
     */
    override fun onDetach() {
        super.onDetach()
        try{
            if (!hasTempSensor && context != null){
                context?.unregisterReceiver(batteryReceiver)
            }
            viewModel.clear()
        }catch (e : Exception){

        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
