/*
 * Shows a grid of movie streams for one category, filtered by a search text. When the view is
 * created, the column count is set from the screen orientation, the lazily built adapter is
 * attached, and the first query is run. Each search callback stores the new text and calls
 * updateData. updateData cancels any earlier subscription first, so that only the newest query can
 * fill the grid. Tapping a card opens MoviePlayerActivity with that stream's id.
 */
package com.meltaren.mobile.movie

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Stream
import com.meltaren.mobile.Searchable

import io.reactivex.disposables.Disposable

import net.idik.lib.slimadapter.SlimAdapter

class MovieFragment : Fragment(), Searchable {
    companion object {
        /**
         * Puts the category into the arguments under "category", which is the key the category
         * property reads back.
         */
        fun create(category: Int) = MovieFragment().apply { arguments = Bundle().apply { putInt("category", category) } }
    }

    private var disposable: Disposable? = null

    /**
     * Read once on first use; it is -1 when there are no arguments or no such key, and that -1 is
     * passed on to the search.
     */
    private val category by lazy { arguments?.getInt("category", -1) ?: -1 }
    /**
     * The grid has 3 columns in portrait and 5 in any other orientation.
     */
    private var numOfColumns = 3
    private var query = ""

    /**
     * Built on first access, and that first access attaches it to the RecyclerView of the current
     * view through view!!, so it must not be touched before a view exists.
     */
    private val adapter by lazy {
        SlimAdapter.create()
            .register<Stream>(R.layout.movie_card) { data, injector ->
                injector
                    .text(R.id.txtTitle, data.name)
                    .with<ImageView>(R.id.imgPoster) { view ->
                        Glide
                            .with(context!!)
                            .load(data.streamIcon)
                            .into(view)
                    }
                    .clicked(R.id.movie_card) {
                        // The id goes under "stream", which is the extra MoviePlayerActivity reads
                        // to find the stream in Cache.
                        val intent = Intent(context, MoviePlayerActivity::class.java)
                        intent.putExtra("stream", data.streamId)

                        context?.startActivity(intent)
                    }
            }
            .attachTo(view!!.findViewById<RecyclerView>(R.id.recyclerView))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_movie, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The column count has to be worked out before the layout manager below is built with it.
        numOfColumns = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 5

        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(context, numOfColumns)
        // A view made again gets the adapter too, not only the first one.
        adapter.attachTo(view.findViewById(R.id.recyclerView))

        updateData()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration keeps the previous column count, but the grid is still rebuilt with
        // it.
        newConfig?.let {
            numOfColumns = if (it.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 5
        }

        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(context, numOfColumns)

        super.onConfigurationChanged(newConfig)
    }

    override fun onQuerySubmit(query: String) {
        this.query = query
        updateData()
    }

    /**
     * Every change to the text runs a new search, not only a submit.
     */
    override fun onQueryChange(query: String) {
        this.query = query

        updateData()
    }

    private fun updateData() {
        // Disposing here stops an older, slower result from replacing the grid after a newer query
        // has run.
        disposable?.dispose()
        disposable = Cache
            .searchMovies(query, category.toLong())
            .subscribe({ results ->
                adapter.updateData(results)
            }, { e ->
                e.printStackTrace()
            })
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }
}
