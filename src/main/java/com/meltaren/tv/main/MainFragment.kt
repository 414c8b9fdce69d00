/*
 * Hosts the app's main browse screen with four header pages: Live TV, Movies, TV Shows and
 * Options. onCreate styles the headers and title, wires the search orb, and registers MainFactory
 * to build each page from its header id. It then builds the header rows, installs CTitleView and
 * starts a data sync through Cache. Last, it may show an account-expiry reminder and a reminder
 * about today's PPV events. The sync finishes on the main thread and starts EpgService when the
 * stored update time is stale; onDestroy disposes it.
 */
package com.meltaren.tv.main

import android.content.Intent
import android.os.Bundle
import android.support.v17.leanback.app.BrowseSupportFragment
import android.support.v17.leanback.widget.ArrayObjectAdapter
import android.support.v17.leanback.widget.HeaderItem
import android.support.v17.leanback.widget.ListRowPresenter
import android.support.v17.leanback.widget.PageRow
import android.support.v17.leanback.widget.Row
import android.support.v4.app.Fragment

import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.addTo
import com.meltaren.common.Utils
import com.meltaren.epg.EpgService
import com.meltaren.tv.main.live.ContentRowsFragment
import com.meltaren.tv.main.options.OptionsFragment
import com.meltaren.tv.reminders.ExpirationReminderDialog
import com.meltaren.tv.reminders.PPVReminder
import com.meltaren.tv.search.SearchFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class MainFragment : BrowseSupportFragment() {

    /**
     * Holds the four PageRows; it is created on first use, inside setupHeaders.
     */
    private val rowsAdapter by lazy { ArrayObjectAdapter(ListRowPresenter()) }

    /**
     * Collects the sync subscription so onDestroy can cancel it.
     */
    private var disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets Back, pressed while a page's content has focus, return focus to the header list.
        isHeadersTransitionOnBackEnabled = true

        setHeadersState(BrowseSupportFragment.HEADERS_ENABLED)

        brandColor = resources.getColor(R.color.colorAccent)

        badgeDrawable = resources.getDrawable(R.drawable.logo)

        title = getString(R.string.app_name)

        searchAffordanceColor = resources.getColor(R.color.colorPrimaryDark)
        setOnSearchClickedListener {
            // Hides this fragment instead of replacing it and records the step on the back stack,
            // so Back removes SearchFragment and shows this screen again.
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.hide(this@MainFragment)?.add(R.id.content, SearchFragment())?.commit()
        }

        // Every PageRow, whatever its header, gets its page from MainFactory.
        mainFragmentRegistry.registerFragment(PageRow::class.java, MainFactory())

        setupHeaders()

        titleView = CTitleView(context)

        startEntranceTransition()

        syncData()

        val userInfo = Utils.getUserInfo()
        // expDate is in seconds and is scaled to milliseconds. A value of 0 or less skips the
        // check. An expiry two days away, or one already past, gives a difference under three days
        // and shows the dialog.
        if (userInfo.expDate > 0 && userInfo.expDate * 1000 - System.currentTimeMillis() < TimeUnit.DAYS.toMillis(3)) {
            ExpirationReminderDialog().show(fragmentManager, null)
        }

        if (Cache.getTodaysPPVEventsCount() > 0) {
            PPVReminder().show(fragmentManager, null)
        }
    }

    private fun syncData() {
        // Runs the sync on an io thread and delivers the result on the main thread. Errors are
        // printed, and the empty error handler in subscribe keeps them from reaching RxJava's
        // global error handler.
        Cache.syncData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { it.printStackTrace() }
                .doOnComplete {
                    // The EPG refresh starts only when the last update is over six hours old. For
                    // example, an update at 08:00 triggers it once a sync completes after 14:00.
                    if (Utils.getUpdateTime() + TimeUnit.HOURS.toMillis(6) < System.currentTimeMillis()) {
                        context?.startService(Intent(context, EpgService::class.java))
                    }
                }
                .subscribe( {}, {})
                .addTo(disposable)
    }

    fun setupHeaders() {
        // Cleared so that calling this again rebuilds the four headers rather than adding
        // duplicates.
        rowsAdapter.clear()

        rowsAdapter.add(PageRow(HeaderItem(1L, "Live TV")))
        rowsAdapter.add(PageRow(HeaderItem(2L, "Movies")))
        rowsAdapter.add(PageRow(HeaderItem(3L, "TV Shows")))
        // Ids 1 to 4 must match the checks in MainFactory.
        rowsAdapter.add(PageRow(HeaderItem(4L, "Options")))

        // Setting the adapter is what makes the headers appear; MainFactory then builds the page
        // for the selected row.
        adapter = rowsAdapter
    }

    class MainFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(row: Any?): Fragment {
            val pageRow = row as Row
            // An unknown header id falls back to a ContentRowsFragment built without a Type.
            var fragment: Fragment = ContentRowsFragment()

            // Ids 1 to 3 map to the live, movie and series content pages, and id 4 maps to the
            // options page.
            if (pageRow.headerItem.id == 1L) {
                fragment = ContentRowsFragment.create(Type.LIVE)
            } else if (pageRow.headerItem.id == 4L) {
                fragment = OptionsFragment()
            } else if (pageRow.headerItem.id == 2L) {
                fragment = ContentRowsFragment.create(Type.MOVIES)
            } else if (pageRow.headerItem.id == 3L) {
                fragment = ContentRowsFragment.create(Type.SERIES)
            }
            return fragment
        }
    }

    override fun onDestroy() {
        // Cancels a sync still in flight, started once in onCreate, so its completion callback does
        // not run after the fragment is gone; a view destroyed and made again keeps it running.
        disposable.dispose()
        super.onDestroy()
    }

}
