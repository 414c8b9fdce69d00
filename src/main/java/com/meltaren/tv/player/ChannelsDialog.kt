/*
 * Builds a Leanback rows screen of live channels, with one row per category and one card per
 * stream. setData first adds a row for each category from the cache. It then loads each category's
 * streams into that row's adapter. Click handling in onCreate hands the chosen stream id to
 * onItemSelected. setSelection finds a stream's row and column through the same category-keyed
 * adapters and moves focus there.
 */
package com.meltaren.tv.player

import android.os.Bundle
import android.support.v17.leanback.app.RowsSupportFragment
import android.support.v17.leanback.widget.ArrayObjectAdapter
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener
import android.support.v17.leanback.widget.HeaderItem
import android.support.v17.leanback.widget.ListRow
import android.support.v17.leanback.widget.ListRowPresenter
import android.support.v17.leanback.widget.Presenter
import android.support.v17.leanback.widget.RowPresenter

import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.tryWithCatch
import com.meltaren.data.Stream
import com.meltaren.tv.GlideBackgroundManager

class ChannelsDialog : RowsSupportFragment() {
    /**
     * Keyed by category id. mutableMapOf keeps insertion order, which matches the order rows are
     * added to mainAdapter, so a key's index equals its row index.
     */
    private var rowAdapters: MutableMap<Int, ArrayObjectAdapter> = mutableMapOf()
    var onItemSelected: ((Int) -> Unit)? = null
    private val mainAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the fragment to be attached, since context is force-unwrapped.
        GlideBackgroundManager.updateBackground(context!!, R.drawable.movie_bg)
        setOnItemViewClickedListener(object : BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Any?
            ) {
                // Clicks outside ListRow rows are ignored.
                if (row !is ListRow) {
                    return
                }

                if (item is Stream) {
                    onItemSelected?.invoke(item.streamId)
                }
            }
        })
        setData()
    }

    fun setSelection(id: Int) {
        // A lookup failure here is wrapped by tryWithCatch.
        tryWithCatch {
            var streamRowPosition = 0
            var streamPosition = 0
            val stream = Cache.getStream(id)
            // An unknown stream id leaves both positions at 0, which selects the first card of the
            // first row.
            if (stream != null) {
                streamRowPosition = rowAdapters.keys.indexOf(stream.categoryId.toInt())
                streamPosition = rowAdapters[stream.categoryId.toInt()]?.indexOf(stream) ?: 0
            }
            setSelectedPosition(
                streamRowPosition,
                false,
                ListRowPresenter.SelectItemViewHolderTask(
                    streamPosition
                )
            )
        }
    }


    fun setData() {
        Cache.getLiveCategories()
            .doOnNext { data ->
                data?.forEach {
                    // The key check stops duplicate rows if the categories are emitted again or
                    // setData runs more than once.
                    if (!rowAdapters.containsKey(it.categoryId)) {
                        rowAdapters[it.categoryId] = ArrayObjectAdapter(ChannelPresenter())
                        mainAdapter.add(
                            ListRow(
                                it.categoryId.toLong(),
                                HeaderItem(it.categoryId.toLong(), it.categoryName), rowAdapters[it.categoryId]
                            )
                        )
                    }
                }
            }.flatMapIterable { it }
            .flatMap { category ->
                Cache.getStreamsInCategory(category.categoryId.toLong())
                    .doOnNext {
                        if (it != null) {
                            // Each row's items are replaced wholesale, since no diff callback is
                            // passed.
                            rowAdapters[category.categoryId]?.setItems(it, null)
                        }
                    }
            }
            .subscribe({
                // Runs once per category's stream list, so the root adapter is assigned again on
                // every emission.
                adapter = mainAdapter
            }, {
                it.printStackTrace()
            })
    }
}
