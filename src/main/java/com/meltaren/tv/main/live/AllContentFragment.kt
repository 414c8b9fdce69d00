/*
 * Shows every item of one category in a five-column grid and opens a player or a details screen
 * when an item is clicked. createFragment puts the category id and name in the arguments, and the
 * lazy properties read them back. onCreate sets up the presenter, the adapter, the background and
 * the click listener, then calls setData. setData picks a series or a stream query from Cache by
 * the category type and fills the shared adapter. onDestroyView cancels that subscription and
 * calls Cache.release.
 */
package com.meltaren.tv.main.live

import android.content.Intent
import android.os.Bundle
import android.support.v17.leanback.app.VerticalGridSupportFragment
import android.support.v17.leanback.widget.ArrayObjectAdapter
import android.support.v17.leanback.widget.OnItemViewClickedListener
import android.support.v17.leanback.widget.Presenter
import android.support.v17.leanback.widget.Row
import android.support.v17.leanback.widget.RowPresenter
import android.support.v17.leanback.widget.VerticalGridPresenter

import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Series
import com.meltaren.data.Stream
import com.meltaren.tv.GlideBackgroundManager
import com.meltaren.tv.details.MovieDetailsFragment
import com.meltaren.tv.details.SeriesDetailsFragment
import com.meltaren.tv.main.ContentCardPresenter
import com.meltaren.tv.player.LivePlayerActivity

import io.reactivex.disposables.Disposable

class AllContentFragment : VerticalGridSupportFragment() {
    /**
     * With no arguments the id is 0 and the name is empty.
     */
    private val category: Int by lazy { arguments?.getInt("category") ?: 0 }
    /**
     * Holds the single subscription from setData so onDestroyView can cancel it.
     */
    private var disposable: Disposable? = null
    /**
     * The same adapter instance is handed to the grid in onCreate and filled later by setData.
     */
    private val adapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(ContentCardPresenter()) }
    private val categoryName: String by lazy { arguments?.getString("name") ?: "" }

    companion object {
        /**
         * Values go in the arguments, so onCreate reads them when it loads the grid, also in a
         * fragment the system makes again.
         */
        fun createFragment(categoryId: Int, categoryName: String): AllContentFragment {
            return AllContentFragment().also {
                it.arguments = Bundle().apply { putInt("category", categoryId); putString("name", categoryName) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val gridPresenter = VerticalGridPresenter()
        gridPresenter.setNumberOfColumns(5)
        setGridPresenter(gridPresenter)
        setAdapter(adapter)
        GlideBackgroundManager.updateBackground(context!!,R.drawable.movie_bg)
        // Paired with startEntranceTransition in the success callbacks; if loading fails or the
        // category type is null, the transition is never started.
        prepareEntranceTransition()
        setOnItemViewClickedListener(object : OnItemViewClickedListener{
            override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
            ) {
                when(item) {
                    is Stream -> {
                        // Only streams whose type is exactly "live" go straight to the player,
                        // keyed by stream id; every other stream opens movie details.
                        if (item.streamType == "live") {
                            val intent = Intent(context, LivePlayerActivity::class.java)
                            intent.putExtra("stream", item.streamId)
                            startActivity(intent)
                        } else {
                            // Hides this fragment instead of replacing it, so the loaded grid is
                            // kept and popping the back stack shows it again.
                            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                                ?.hide(this@AllContentFragment)?.add(R.id.content, MovieDetailsFragment.create(item.streamId))
                                ?.commit()
                        }
                    }
                    is Series -> {
                        activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                            ?.hide(this@AllContentFragment)?.add(R.id.content, SeriesDetailsFragment.create(item.seriesId))
                            ?.commit()
                    }
                }
            }
        })
        setData()
    }

    fun setData() {
        // When the category type is null nothing loads and disposable stays null.
        Cache.getCategoryType(category.toLong())?.let {
            // "series" selects the series query; any other type, for example "live" or "movie",
            // lists streams.
            disposable = when(it) {
                "series" -> {
                    Cache.getSeriesInCategory(category.toLong())
                        .subscribe({
                            // The title is set only after data arrives, so a failed load leaves it
                            // unset.
                            title = categoryName
                            // setItems replaces all items; the null callback means no item-by-item
                            // diff.
                            adapter.setItems(it, null)
                            startEntranceTransition()
                        }, {
                            it.printStackTrace()
                        })
                }
                else -> {
                    Cache.getStreamsInCategory(category.toLong())
                        .subscribe({
                            title = categoryName
                            adapter.setItems(it, null)
                            startEntranceTransition()
                        }, {
                            it.printStackTrace()
                        })
                }
            }
        }
    }

    override fun onDestroyView() {
        // Disposing first stops later callbacks from writing to the adapter after the view is
        // gone.
        disposable?.dispose()
        Cache.release()
        super.onDestroyView()
    }
}
