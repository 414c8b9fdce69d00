/*
 * Shows a TV details screen for one series: a top row with the series from Cache, then one row of
 * episodes per season, loaded from the server. onCreate sets the click handler, the background and
 * the detail row, installs rowAdapter, and then calls setData. setData requests the series info on
 * an io thread and fills the rows on the main thread. seasonAdapters ties each season number to
 * its row, so a repeated load refills that row instead of adding another. Clicking an episode
 * opens the player with the episode's stream link and title.
 */
package com.meltaren.tv.details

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

import com.meltaren.api.Cache
import com.meltaren.api.SeriesInfo
import com.meltaren.api.XCodesAdapter
import com.meltaren.common.Utils
import com.meltaren.data.Episode
import com.meltaren.data.ServerInfo
import com.meltaren.data.UserInfo
import com.meltaren.tv.GlideBackgroundManager
import com.meltaren.tv.player.SeriesPlayerActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SeriesDetailsFragment : RowsSupportFragment() {
    /**
     * Without arguments or without the "series" key, the id falls back to -1, and that value is
     * still used for the cache lookup and the request.
     */
    private val seriesId: Int by lazy { arguments?.getInt("series", -1) ?: -1 }
    private val user: UserInfo by lazy { Utils.getUserInfo() }
    private val server: ServerInfo by lazy { Utils.getServerInfo() }
    private val rowAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(ListRowPresenter()) }
    val presenter: SeriesDetailPresenter = SeriesDetailPresenter()
    private val seriesDetailAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(presenter) }
    /**
     * Keyed by season number, and written only in setData, where each entry is made together with
     * its row, so a season never gets a second row.
     */
    private var seasonAdapters: MutableMap<Int, ArrayObjectAdapter> = LinkedHashMap()

    companion object {
        fun create(id: Int): SeriesDetailsFragment {
            val fragment = SeriesDetailsFragment()
            // The id is held in the arguments, so a fragment the system makes again keeps it;
            // without one it is -1.
            fragment.arguments = Bundle().apply { putInt("series", id) }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onItemViewClickedListener = object : BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Any?
            ) {
                // Only Episode items react, so clicks on the series item in the detail row do
                // nothing.
                if (item is Episode) {
                    val intent = Intent(context, SeriesPlayerActivity::class.java)
                    intent.putExtra("series", item.channelUrl(user, server))
                    intent.putExtra("title", item.title)
                    startActivity(intent)
                }
            }
        }
        // The result is treated as nullable: the detail row is added even when no series is found,
        // and a null cover is then passed for the background.
        val series = Cache.getSeries(seriesId)
        GlideBackgroundManager.updateBackground(context!!, series?.cover)
        seriesDetailAdapter.add(series)
        rowAdapter.add(ListRow(seriesDetailAdapter))
        // The adapter is installed before the request starts, so season rows added later appear
        // under the detail row already on screen.
        adapter = rowAdapter
        setData()
    }

    private fun setData() {
        XCodesAdapter.create(user.username, user.password).getSeriesInfo(seriesId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<SeriesInfo> { series ->
                series?.let {
                    // Seasons come out in the numeric order of their keys (2 before 10), and each
                    // new season's row is added after the detail row, so rows follow that order.
                    for ((season, episodes) in series.episodes.toSortedMap(compareBy { it.toInt() })) {
                        // A season key that is not a number throws, in the sort above.
                        val seasonNumber = season.toInt()
                        // The first time a season is seen, its adapter is stored and its row is
                        // appended; after that, only the items change.
                        if (!seasonAdapters.containsKey(seasonNumber)) {
                            seasonAdapters[seasonNumber] = ArrayObjectAdapter(EpisodePresenter())
                            rowAdapter.add(
                                ListRow(
                                    HeaderItem(seasonNumber.toLong(), "Season ${seasonNumber}"),
                                    seasonAdapters[seasonNumber]
                                )
                            )
                        }
                        // setItems replaces the row's whole contents with the episodes sorted by
                        // title, so a second load gives fresh contents rather than duplicates.
                        seasonAdapters[seasonNumber]?.setItems(episodes.sortedBy { it.title }, null)
                    }
                }
            }, Consumer<Throwable> { it.printStackTrace() })
    }

    override fun onDestroy() {
        Cache.release()
        super.onDestroy()
    }
}
