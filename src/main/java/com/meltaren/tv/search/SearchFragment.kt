/*
 * Provides a Leanback search screen that runs each typed or submitted query against three Cache
 * searches and shows the results in three fixed rows: live channels, movies and TV shows. onCreate
 * builds the rows once and routes clicks: live streams open the player activity, while other
 * streams and series open a details fragment on the back stack. Each search subscription joins one
 * CompositeDisposable, which onDestroyView clears. The search box's focus is copied onto the
 * hosting TvMainActivity.
 */
package com.meltaren.tv.search

import android.content.Intent
import android.os.Bundle
import android.support.v17.leanback.app.SearchSupportFragment
import android.support.v17.leanback.widget.ArrayObjectAdapter
import android.support.v17.leanback.widget.HeaderItem
import android.support.v17.leanback.widget.ListRow
import android.support.v17.leanback.widget.ListRowPresenter
import android.support.v17.leanback.widget.ObjectAdapter
import android.support.v17.leanback.widget.OnItemViewClickedListener
import android.support.v17.leanback.widget.Presenter
import android.support.v17.leanback.widget.Row
import android.support.v17.leanback.widget.RowPresenter
import android.support.v17.leanback.widget.SearchEditText
import android.view.View

import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.addTo
import com.meltaren.data.Series
import com.meltaren.data.Stream
import com.meltaren.tv.GlideBackgroundManager
import com.meltaren.tv.TvMainActivity
import com.meltaren.tv.details.MovieDetailsFragment
import com.meltaren.tv.details.SeriesDetailsFragment
import com.meltaren.tv.main.ContentCardPresenter
import com.meltaren.tv.player.LivePlayerActivity
import com.meltaren.tv.series.SeriesCardPresenter

import io.reactivex.disposables.CompositeDisposable

class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * Holds three ListRows whose child adapters are the fields below; a search replaces only the
     * child adapters' items, so row order and headers never change.
     */
    private val rowsAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(ListRowPresenter()) }
    private val channelAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(ContentCardPresenter()) }
    private val movieAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(ContentCardPresenter()) }
    private val seriesAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(SeriesCardPresenter()) }
    /**
     * Collects every search subscription so onDestroyView can drop them together.
     */
    private var compositeDisposable = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering this fragment makes Leanback call getResultsAdapter and the query callbacks
        // below.
        setSearchResultProvider(this)
        setSpeechRecognitionCallback { }
        rowsAdapter.add(ListRow(HeaderItem("Live Channels"), channelAdapter))
        rowsAdapter.add(ListRow(HeaderItem("Movies"), movieAdapter))
        rowsAdapter.add(ListRow(HeaderItem("TV Shows"), seriesAdapter))

        GlideBackgroundManager.updateBackground(context!!, R.drawable.movie_bg)

        setOnItemViewClickedListener(object : OnItemViewClickedListener {
            override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                                       rowViewHolder: RowPresenter.ViewHolder?,
                                       row: Row?) {
                when (item) {
                    is Stream -> {
                        // Only a streamType of exactly "live" opens the player with the stream id;
                        // any other value, null included, goes to the movie details path.
                        if (item.streamType == "live") {
                            val intent = Intent(context, LivePlayerActivity::class.java)
                            intent.putExtra("stream", item.streamId)
                            startActivity(intent)
                        } else {
                            // The search fragment is hidden rather than replaced, and the
                            // transaction is on the back stack, so Back removes the details
                            // fragment and shows the search again with its results still in place.
                            // A null activity skips the whole chain.
                            activity?.supportFragmentManager?.beginTransaction()
                                    ?.addToBackStack(null)
                                    ?.hide(this@SearchFragment)?.add(R.id.content, MovieDetailsFragment.create(item.streamId))
                                    ?.commit()
                        }
                    }
                    is Series -> {
                        activity?.supportFragmentManager?.beginTransaction()
                                ?.addToBackStack(null)
                                ?.hide(this@SearchFragment)?.add(R.id.content, SeriesDetailsFragment.create(item.seriesId))
                                ?.commit()
                    }
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps TvMainActivity.searchFocused equal to whether the search text field currently has
        // focus.
        view.findViewById<SearchEditText>(R.id.lb_search_text_editor)
                .setOnFocusChangeListener { _, hasFocus -> (activity as TvMainActivity).searchFocused = hasFocus }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        startSearch(query)
        return true
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return rowsAdapter
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        // Each text change runs the same full search as a submit.
        startSearch(newQuery)
        return true
    }


    fun startSearch(query: String?) {
        // Only an exactly empty query clears the rows; a null query is not caught here and is
        // passed on to the Cache calls.
        if (query == "") {
            seriesAdapter.clear()
            channelAdapter.clear()
            movieAdapter.clear()
            return
        }

        // The three searches are subscribed separately, so each row updates on its own when its
        // result arrives.
        Cache.searchStreams(query)
                .subscribe({
                    // Passing null as the diff callback makes setItems replace the row's whole
                    // list.
                    channelAdapter.setItems(it,null)
                }, {
                    // On error the failure is only printed, and the row keeps whatever items it
                    // had before.
                    it.printStackTrace()
                }).addTo(compositeDisposable)

        Cache.searchMovies(query)
                .subscribe({
                    movieAdapter.setItems(it,null)
                }, {
                    it.printStackTrace()
                }).addTo(compositeDisposable)

        Cache.searchSeries(query)
                .subscribe({
                    seriesAdapter.setItems(it,null)
                }, {
                    it.printStackTrace()
                }).addTo(compositeDisposable)
    }

    override fun onDestroyView() {
        // Clearing stops pending searches from writing to the adapters after the view is gone;
        // unlike a disposed one, a cleared CompositeDisposable takes the next view's searches.
        compositeDisposable.clear()
        Cache.release()
        super.onDestroyView()
    }
}
