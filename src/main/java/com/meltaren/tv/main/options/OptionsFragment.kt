/*
 * Builds the options screen as one leanback row of seven OptionCard items and handles clicks on
 * them by card id. onCreate sets the background, installs the click listener and builds the cards,
 * reading the stored user info and the device name for two of the subtitles. It then hands the
 * single-row adapter to the fragment. A click opens an activity, shows the account or device
 * dialog, starts the EPG service, or logs out and closes the activity.
 */
package com.meltaren.tv.main.options

import android.content.Intent
import android.os.Bundle
import android.support.v17.leanback.app.RowsSupportFragment
import android.support.v17.leanback.widget.ArrayObjectAdapter
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener
import android.support.v17.leanback.widget.HeaderItem
import android.support.v17.leanback.widget.ListRow
import android.support.v17.leanback.widget.ListRowPresenter
import android.support.v17.leanback.widget.Presenter
import android.support.v17.leanback.widget.RowPresenter
import android.widget.Toast
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.Utils
import com.meltaren.epg.EpgService
import com.meltaren.tv.GlideBackgroundManager
import com.meltaren.tv.ParentalLockActivity
import com.meltaren.tv.epg.EpgActivity
import com.meltaren.tv.main.speedtest.SpeedTestActivity
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod

class OptionsFragment : RowsSupportFragment() {

    /**
     * This is the outer adapter of rows; ListRowPresenter draws each ListRow together with its
     * header.
     */
    private val rowsAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(ListRowPresenter()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // context!! depends on the fragment being attached when onCreate runs.
        GlideBackgroundManager.updateBackground(context!!, R.drawable.movie_bg)

        onItemViewClickedListener = object: BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Any?) {
                when (item) {
                    is OptionCard -> {
                        // The ids match the values given to the cards built below; a card with any
                        // other id does nothing when clicked.
                        when (item.id) {
                            1 -> {
                                context?.startActivity(Intent(context, EpgActivity::class.java))
                            }
                            2 -> {
                                AccountInfoDialog().show(fragmentManager, null)
                            }
                            3 -> {
                                DeviceInfoDialog().show(fragmentManager, null)
                            }
                            4 -> {
                                // The toast appears as soon as the service is requested, not when
                                // the update finishes.
                                Toast.makeText(context, "EPG update started", Toast.LENGTH_LONG).show()
                                context?.startService(Intent(context, EpgService::class.java))
                            }
                            5 -> {
                                context?.startActivity(Intent(context, SpeedTestActivity::class.java))
                            }
                            6 -> {
                                // Logout calls Cache.logout, resets the saved EPG update time to 0
                                // and then finishes the hosting activity.
                                Cache.logout()
                                Utils.saveEpgUpdateTime(0)
                                activity?.finish()
                            }
                            7 -> {
                                context?.startActivity(Intent(context, ParentalLockActivity::class.java))

                            }
                        }
                    }

                }
            }
        }



        // The user info is read once here, so the Account Info subtitle keeps the status from when
        // the fragment was created until it is recreated.
        val userInfo = Utils.getUserInfo()

        val options = ArrayObjectAdapter(OptionCardPresenter())
        options.add(OptionCard(
                1,
                "Program Guide",
                "Upcoming Programs",
                R.drawable.ic_epg_24dp
        ))
        options.add(OptionCard(
                2,
                "Account Info",
                userInfo.status,
                R.drawable.ic_account_circle_black_24dp
        ))
        options.add(OptionCard(
                3,
                "Device Info",
                EasyDeviceMod(context).device,
                R.drawable.ic_info_black_24dp
        ))
        // With an empty subtitle the card shows only its title.
        options.add(OptionCard(
                4,
                "Force Update EPG",
                "",
                R.drawable.ic_update
        ))
        options.add(OptionCard(
                5,
                "Speed Test",
                "Test Network Speed",
                R.drawable.ic_speed_meter
        ))
        // Cards are added in display order, not id order: Parental Lock (7) comes before Logout
        // (6), so Logout stays last.
        options.add(OptionCard(
                7,
                "Parental Lock",
                "Parental Lock Settings",
                R.drawable.ic_lock_black_24dp
        ))

        options.add(OptionCard(
                6,
                "Logout",
                "Logout And Exit",
                R.drawable.ic_power_settings_new_black_24dp
        ))

        rowsAdapter.add(ListRow(HeaderItem("Options"), options))


        // Assigning adapter is what lets RowsSupportFragment display the row.
        adapter = rowsAdapter

    }

}
