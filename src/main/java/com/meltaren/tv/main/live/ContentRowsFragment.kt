/*
 * Shows the live channels, movies or series as one row per category, fills each row from Cache,
 * and opens a player or a details page on click. onCreate first restores the saved row and item
 * positions from the bundle shared on TvMainActivity, then installs the click and selection
 * listeners, and then calls setData. setData adds a row for each category as categories arrive and
 * fills each row once that category's contents load. onPause writes the positions back, and
 * onDestroyView disposes the subscription and releases Cache.
 */
package com.meltaren.tv.main.live

import android.content.Intent
import android.os.Bundle
import android.support.v17.leanback.app.RowsSupportFragment
import android.support.v17.leanback.widget.ArrayObjectAdapter
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener
import android.support.v17.leanback.widget.BaseOnItemViewSelectedListener
import android.support.v17.leanback.widget.HeaderItem
import android.support.v17.leanback.widget.ListRow
import android.support.v17.leanback.widget.ListRowPresenter
import android.support.v17.leanback.widget.Presenter
import android.support.v17.leanback.widget.RowPresenter

import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Series
import com.meltaren.data.Stream
import com.meltaren.tv.GlideBackgroundManager
import com.meltaren.tv.TvMainActivity
import com.meltaren.tv.details.MovieDetailsFragment
import com.meltaren.tv.details.SeriesDetailsFragment
import com.meltaren.tv.main.ContentCardPresenter
import com.meltaren.tv.main.Type
import com.meltaren.tv.player.LivePlayerActivity

import io.reactivex.disposables.Disposable
import io.realm.RealmObject

class ContentRowsFragment: RowsSupportFragment() {

    /**
     * Keyed by category id, which is also the ListRow id and header id, so the selection listener
     * can find a row's adapter from the row alone.
     */
    var rowAdapters = mutableMapOf<Int, ArrayObjectAdapter>()
    private val mainAdapter: ArrayObjectAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter())
    }

    /**
     * Falls back to LIVE when the argument is missing or not a Type.
     */
    val type by lazy { arguments?.getSerializable("type") as? Type ?: Type.LIVE }

    companion object {
        /**
         * type goes in the arguments, so a page the system makes again keeps it; onCreate uses it
         * for the saved-state keys and for choosing what to load.
         */
        fun create(type: Type): ContentRowsFragment {
            val fragment = ContentRowsFragment()
            fragment.arguments = Bundle().apply { putSerializable("type", type) }
            return fragment
        }
    }

    override fun onPause() {
        // Keys are prefixed with the type name, such as "MOVIES-category", so each type keeps its
        // own position in the shared bundle.
        TvMainActivity.mySavedInstanceState.putInt(type.name + "-category", selectedCategory)
        TvMainActivity.mySavedInstanceState.putInt(type.name + "-channel", selectedChannel)
        super.onPause()
    }

    override fun onDestroyView() {
        // Disposing first stops later emissions from touching adapters after the view is gone.
        disposable?.dispose()
        Cache.release()
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no saved value, 0 selects the first row and its first item.
        selectedCategory = TvMainActivity.mySavedInstanceState.getInt(type.name + "-category", 0)
        selectedChannel = TvMainActivity.mySavedInstanceState.getInt(type.name + "-channel", 0)

        GlideBackgroundManager.updateBackground(context!!, R.drawable.movie_bg)

        onItemViewClickedListener = object: BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Any?) {
                if(row !is ListRow) return
                when (item) {
                    is Pair<*, *> -> {
                        // The Pair is the "more" card that setData appends, holding the type and
                        // the count of hidden items. Clicking it opens AllContentFragment for that
                        // row's category id and name. The parent is hidden and the transaction is
                        // added to the back stack, so Back returns here.
                        if(item.first !is Type || item.second !is Int) return
                        activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.hide(parentFragment!!)?.add(R.id.content,
                                AllContentFragment.createFragment(row.headerItem.id.toInt(), row.headerItem.name))?.commit()
                    }
                    is Stream -> {
                        // Only streams of type "live" start the player, with the stream id as the
                        // extra. Any other Stream opens movie details.
                        if(item.streamType == "live") {
                            val intent = Intent(context, LivePlayerActivity::class.java)
                            intent.putExtra("stream", item.streamId)
                            startActivity(intent)
                        } else
                            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.hide(parentFragment!!)?.add(R.id.content, MovieDetailsFragment.create(item.streamId))?.commit()
                    }
                    is Series -> activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.hide(parentFragment!!)?.add(R.id.content, SeriesDetailsFragment.create(item.seriesId))?.commit()
                }
            }
        }

        onItemViewSelectedListener = object: BaseOnItemViewSelectedListener<Any> {
            override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Any?) {
                // selectedPosition is the row index. The item index comes from that row's adapter,
                // and 0 is used only when no adapter is stored for the row id.
                selectedCategory = selectedPosition
                selectedChannel = rowAdapters[(row as ListRow).id.toInt()]?.indexOf(item) ?: 0
            }
        }

        setData()
    }

    private var selectedCategory: Int = 0
    private var selectedChannel: Int = 0

    private var disposable: Disposable? = null

    fun setData() {
        // LIVE passes false to getLiveCategories. MOVIES loads movie categories, and any other
        // type loads series categories.
        disposable = (when(type) {
            Type.LIVE -> Cache.getLiveCategories(false)
            Type.MOVIES -> Cache.getMoviesCategories()
            else -> Cache.getSeriesCategories()
            })
                .doOnNext { categories ->
                    categories?.let {
                        // A category already in rowAdapters is skipped, so a repeated emission
                        // adds no duplicate row.
                        it.forEach { category ->
                            if(!rowAdapters.containsKey(category.categoryId)) {
                                rowAdapters[category.categoryId] = ArrayObjectAdapter(ContentCardPresenter())
                                mainAdapter.add(ListRow(category.categoryId.toLong(), HeaderItem(category.categoryId.toLong(), category.categoryName), rowAdapters[category.categoryId]))
                            }
                        }
                    }
                }
                .flatMapIterable { it }
                .flatMap {
                    // Each category loads its own contents: series for SERIES, streams for the
                    // other types.
                    category -> (if(type == Type.SERIES) Cache.getSeriesInCategory(category.categoryId.toLong()) else Cache.getStreamsInCategory(category.categoryId.toLong()))
                        .doOnNext { contents: List<RealmObject>? ->
                            contents?.let {
                                // Rows show at most 20 items; the rest is summarised by a "more" card
                                if (it.size > 20) {
                                    rowAdapters[category.categoryId]?.setItems(it.subList(0, 20), null)
                                    // With 35 items, for example, the row shows the first 20 and
                                    // then Pair(type, 15).
                                    rowAdapters[category.categoryId]?.add(Pair(type, it.size - 20))
                                } else rowAdapters[category.categoryId]?.setItems(it, null)
                            }
                        }
                }
                .subscribe(
                        {
                            // This runs for every content emission, so the adapter is set and the
                            // saved row and item are selected again, without smooth scrolling,
                            // each time a category loads.
                            adapter = mainAdapter
                            setSelectedPosition(selectedCategory, false, ListRowPresenter.SelectItemViewHolderTask(selectedChannel).apply { isSmoothScroll = false })
                        },
                        {
                            // Errors are only printed, and rows keep whatever they held before.
                            it.printStackTrace()
                        }
                )
    }
}
