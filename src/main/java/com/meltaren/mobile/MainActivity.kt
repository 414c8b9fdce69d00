/*
 * Hosts the main screen: a navigation drawer picks a section (live, movies or series) or opens a
 * tool, a toolbar spinner lists that section's categories, and picking a category swaps a matching
 * fragment into the content area. setupMenu loads the three category lists from Cache, starts a
 * data sync and schedules a second one an hour later, and may start the EPG service. The drawer
 * handler and the spinner listener share itemSelected, mainAdapter and the three lists, and these
 * must agree. The search box forwards its text to whichever content fragment implements
 * Searchable.
 */
package com.meltaren.mobile

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.Utils
import com.meltaren.common.gone
import com.meltaren.common.visible
import com.meltaren.data.Category
import com.meltaren.epg.EpgService
import com.meltaren.mobile.main.MainFragment
import com.meltaren.mobile.movie.MovieFragment
import com.meltaren.mobile.options.AccountInfoDialogMobile
import com.meltaren.mobile.options.DeviceInfoDialogMobile
import com.meltaren.mobile.options.ParentalLockMobile
import com.meltaren.mobile.reminders.ExpirationReminder
import com.meltaren.mobile.reminders.PPVReminder
import com.meltaren.mobile.series.SeriesFragment
import com.meltaren.mobile.speedtest.SpeedTestActivityMobile

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


    /**
     * Holds the first sync run by setupMenu; onDestroy disposes it along with the other two.
     */
    private var syncDisposable: Disposable? = null
    /**
     * Holds the delayed sync: Observable.timer emits once, so this runs one more sync an hour
     * after setupMenu, not one every hour.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Holds the chain that fills the three category lists.
     */
    private var dataDisposable: Disposable? = null

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        // Only section items record the choice, so dialogs, speed test, logout and EPG update
        // leave the current section and its spinner list as they were.
        if (item.groupId == R.id.nav_menu)
            itemSelected = item.itemId

        when (item.itemId) {
            R.id.nav_live -> {
                // The spinner's positions index the list chosen by itemSelected in its listener,
                // so mainAdapter must hold that same list; itemSelected is set above before the
                // adapter is refilled here. The adapter is detached, refilled and attached again.
                findViewById<AppCompatSpinner>(R.id.spnCategories).run {
                    adapter = null
                    mainAdapter.clear()
                    mainAdapter.addAll(liveList)
                    mainAdapter.notifyDataSetChanged()
                    adapter = mainAdapter
                }
            }
            R.id.nav_movies -> {
                findViewById<AppCompatSpinner>(R.id.spnCategories).run {
                    adapter = null
                    mainAdapter.clear()
                    mainAdapter.addAll(moviesList)
                    mainAdapter.notifyDataSetChanged()
                    adapter = mainAdapter
                }
            }
            R.id.nav_tv_shows -> {
                findViewById<AppCompatSpinner>(R.id.spnCategories).run {
                    adapter = null
                    mainAdapter.clear()
                    mainAdapter.addAll(seriesList)
                    mainAdapter.notifyDataSetChanged()
                    adapter = mainAdapter
                }

            }
            R.id.nav_account_info -> {
                AccountInfoDialogMobile().show(supportFragmentManager, null)
            }
            R.id.nav_device_info -> {
                DeviceInfoDialogMobile().show(supportFragmentManager, null)
            }
            R.id.nav_speed_test -> {
                startActivity(Intent(this@MainActivity, SpeedTestActivityMobile::class.java))
            }
            R.id.nav_logout -> {
                // Clears the cached session, then closes this screen.
                Cache.logout()
                finish()
            }
            R.id.nav_force_update -> {
                Toast.makeText(this@MainActivity, "Epg update started", Toast.LENGTH_LONG).show()
                startService(Intent(this@MainActivity, EpgService::class.java))
            }
            R.id.nav_parental_lock -> {
                ParentalLockMobile().show(supportFragmentManager, null)
            }
        }

        return true
    }

    /**
     * The closed spinner shows each category name with its icon; the dropdown rows show the name
     * with the icon hidden.
     */
    inner class MainSpinnerAdapter(context: Context) : ArrayAdapter<Category>(
        context,
        com.meltaren.R.layout.main_item
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(parent?.context).inflate(
                com.meltaren.R.layout.main_item,
                parent, false
            )
            view?.apply {
                findViewById<TextView>(com.meltaren.R.id.txtTitle).text =
                    getItem(position).categoryName
                findViewById<ImageView>(com.meltaren.R.id.imgIcon).visible()
            }
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(parent?.context).inflate(
                com.meltaren.R.layout.main_item,
                parent, false
            )

            view?.apply {
                findViewById<TextView>(com.meltaren.R.id.txtTitle).text =
                    getItem(position).categoryName

                findViewById<ImageView>(com.meltaren.R.id.imgIcon).gone()
            }

            return view
        }
    }

    /**
     * Starts on the live section, which matches the list that setupMenu first loads into
     * mainAdapter.
     */
    private var itemSelected = R.id.nav_live

    /**
     * Created on first use, which is in onCreate when the spinner gets its adapter.
     */
    private val mainAdapter by lazy {
        MainSpinnerAdapter(this)
    }

    /**
     * The category lists are filled by setupMenu, and the spinner listener indexes them by
     * position.
     */
    private val liveList: MutableList<Category> = mutableListOf()
    private val moviesList: ArrayList<Category> = arrayListOf()
    private val seriesList: ArrayList<Category> = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val userInfo = Utils.getUserInfo()
        // expDate is compared in seconds, hence the times 1000. For example, if it falls two days
        // from now, the gap is under the three-day limit and the reminder shows. A value of 0 or
        // less skips the check.
        if (userInfo.expDate > 0 && (userInfo.expDate * 1000) - System.currentTimeMillis() < TimeUnit.DAYS.toMillis(
                3
            )
        ) {
            ExpirationReminder().show(supportFragmentManager, null)
        }
        // The PPV reminder shows on any day when Cache counts at least one pay-per-view event.
        if (Cache.getTodaysPPVEventsCount() > 0) {
            PPVReminder().show(supportFragmentManager, null)
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<AppCompatSpinner>(R.id.spnCategories).run {
            adapter = mainAdapter
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // position indexes the list for the current section, so a position past that
                    // list's end would throw. The non-null assertion holds because currentFragment
                    // was set on the line just before.
                    when (itemSelected) {
                        R.id.nav_live -> {
                            currentFragment =
                                MainFragment.create(liveList[position].categoryId)
                            supportFragmentManager?.beginTransaction()
                                ?.replace(
                                    R.id.content,
                                    currentFragment!!
                                )
                                ?.commit()
                        }
                        R.id.nav_movies -> {
                            currentFragment =
                                MovieFragment.create(moviesList[position].categoryId)
                            supportFragmentManager?.beginTransaction()
                                ?.replace(
                                    R.id.content,
                                    currentFragment!!
                                )
                                ?.commit()
                        }
                        R.id.nav_tv_shows -> {
                            currentFragment =
                                SeriesFragment.create(seriesList[position].categoryId)
                            supportFragmentManager?.beginTransaction()
                                ?.replace(
                                    R.id.content,
                                    currentFragment!!
                                )
                                ?.commit()
                        }
                    }
                }

            }
        }

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // Syncs the toggle's icon with the drawer's current open or closed state.
        toggle.syncState()
        setupMenu()
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each change is sent on the fly to the fragment now in R.id.content; fragments that
            // do not implement Searchable ignore the search box.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val fragment = supportFragmentManager.findFragmentById(R.id.content)
                if (fragment is Searchable) {
                    fragment.onQueryChange(s.toString())
                }
            }
        })
        // Returning true consumes every editor action, so the submitted query goes only to the
        // Searchable fragment.
        findViewById<EditText>(R.id.etSearch).setOnEditorActionListener { v, actionId, event ->
            val fragment = supportFragmentManager.findFragmentById(R.id.content)
            if (fragment is Searchable) {
                fragment.onQuerySubmit(findViewById<EditText>(R.id.etSearch).text.toString())
            }
            true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Set only by the spinner listener, to the fragment it has just created.
     */
    private var currentFragment: Fragment? = null

    private fun setupMenu() {
        // Disposing any earlier subscription first means that calling setupMenu again replaces the
        // syncs instead of doubling them.
        syncDisposable?.dispose()
        syncDisposable = Cache.syncData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                //Let's force update the epg data. We'll force refresh after 6 hours since the last update
                if (Utils.getUpdateTime() + TimeUnit.HOURS.toMillis(6) < System.currentTimeMillis())
                    startService(Intent(this@MainActivity, EpgService::class.java))
            }
            .subscribe({

            }, {
                it.printStackTrace()
            })

        timerDisposable?.dispose()
        timerDisposable = Observable.timer(1, TimeUnit.HOURS)
            .switchMap {
                Cache.syncData()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                // The same six-hour check is applied after the delayed sync completes.
                if (Utils.getUpdateTime() + TimeUnit.HOURS.toMillis(6) < System.currentTimeMillis())
                    startService(Intent(this@MainActivity, EpgService::class.java))
            }
            .subscribe({

            }, {
                it.printStackTrace()
            })
        dataDisposable?.dispose()
        // The three loads are chained: live categories first, which also refill mainAdapter, then
        // movies, then series. Each later load begins only after the one before it emits, and a
        // failure at any stage stops the rest and is only printed.
        dataDisposable =
            Cache.getLiveCategories()
                .doOnNext {
                    liveList.clear()
                    liveList.addAll(it)
                    mainAdapter.clear()
                    mainAdapter.addAll(liveList)
                    mainAdapter.notifyDataSetChanged()
                }
                .flatMap {
                    Cache.getMoviesCategories().doOnNext {
                        moviesList.clear()
                        moviesList.addAll(it)
                    }
                }
                .flatMap {
                    Cache.getSeriesCategories().doOnNext {
                        seriesList.clear()
                        seriesList.addAll(it)
                    }
                }
                .subscribe({

                }, {
                    it.printStackTrace()
                })


    }

    override fun onBackPressed() {
        // An open drawer takes the back press, so a second press is needed to leave the screen.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }

    }

    override fun onDestroy() {
        // All three subscriptions are disposed so that no callback runs against this activity
        // after it is destroyed.
        syncDisposable?.dispose()
        timerDisposable?.dispose()
        dataDisposable?.dispose()
        super.onDestroy()
    }
}
