/*
 * Shows series as leanback rows, one row per category. onCreate sets the background, installs a
 * click handler that opens the details screen, and then calls setData. setData chains two Cache
 * streams. Each category list rebuilds mainAdapter with an empty row adapter per category, stored
 * in rowAdapters by categoryId. Each category's series list then fills that row. The subscription
 * is kept in disposable and released in onDestroy.
 */
package com.meltaren.tv.series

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
import com.meltaren.common.Utils
import com.meltaren.data.Series
import com.meltaren.data.UserInfo
import com.meltaren.tv.GlideBackgroundManager
import com.meltaren.tv.details.SeriesDetailsFragment
import com.meltaren.tv.main.ContentCardPresenter
import com.meltaren.tv.main.Type

import io.reactivex.disposables.Disposable

class SeriesRowsFragment : RowsSupportFragment() {
    private val user: UserInfo by lazy { Utils.getUserInfo() }

    /**
     * Keys are category ids. Each category emission replaces the entry, so later series lists go
     * to the adapter of the current row.
     */
    var rowAdapters: MutableMap<Int, ArrayObjectAdapter> = mutableMapOf()
    /**
     * Created on first use; holds one ListRow per category.
     */
    private val mainAdapter: ArrayObjectAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter())
    }
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context!! needs the fragment to be attached, which holds during onCreate.
        GlideBackgroundManager.updateBackground(context!!, R.drawable.movie_bg)
        onItemViewClickedListener = object : BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(
                    itemViewHolder: Presenter.ViewHolder?,
                    item: Any?,
                    rowViewHolder: RowPresenter.ViewHolder?,
                    row: Any?
            ) {
                // Only Series cards navigate; the Pair "more" card does nothing on click.
                if (item is Series) {
                    // Handling clicks
                    activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, SeriesDetailsFragment.create(item.seriesId))?.commit()
                }
            }
        }

        setData()
    }

    //
    // Asynchronously populate fragment data
    //
    fun setData() {
        disposable = Cache.getSeriesCategories()
                .doOnNext { t ->
                    if (t != null) {
                        // Clearing first keeps a repeated category emission from adding duplicate
                        // rows.
                        mainAdapter.clear()
                        t.forEach {
                            // The card presenter of the browse pages: it draws series and the
                            // "more" card.
                            rowAdapters[it.categoryId] = ArrayObjectAdapter(
                                    ContentCardPresenter()
                            )
                            // The header id is the category id widened to Long, with the category
                            // name as the header text.
                            mainAdapter.add(ListRow(HeaderItem(it.categoryId.toLong(), it.categoryName), rowAdapters[it.categoryId]))
                        }
                    }
                }
                .flatMapIterable { t -> t }
                .flatMap { category ->
                    Cache.getSeriesInCategory(category.categoryId.toLong())
                            .doOnNext { t ->
                                if (t != null) {
                                    // A row shows at most 20 series plus a card with the count left
                                    // over, e.g. 35 series give 20 cards and "15 Items More".
                                    if (t.size > 20) {
                                        // setItems with a null callback replaces the row's whole
                                        // content. The extra count card is therefore appended only
                                        // once per emission, even if the same list arrives again.
                                        rowAdapters[category.categoryId]?.setItems(t.subList(0, 20), null)
                                        rowAdapters[category.categoryId]?.add(Pair(Type.SERIES, t.size - 20))
                                    } else {
                                        rowAdapters[category.categoryId]?.setItems(t, null)
                                    }
                                }
                            }
                }
                .subscribe(
                        {
                            // Runs for each series list emitted. The first one attaches
                            // mainAdapter, and later ones reassign the same adapter.
                            this.adapter = mainAdapter
                        },
                        {
                            // After an error the stream stops, so rows not yet filled stay empty.
                            it.printStackTrace()
                        }
                )
    }

    override fun onDestroy() {
        // The rows load once, from onCreate: they stop when the fragment goes.
        disposable?.dispose()
        // Disposing before super stops the Cache callbacks from writing into adapters of a
        // destroyed fragment.
        super.onDestroy()
    }
}
