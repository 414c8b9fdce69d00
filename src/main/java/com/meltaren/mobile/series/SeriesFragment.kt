/*
 * Shows a grid of series cards for one category and reruns the search whenever the query changes.
 * The Searchable callbacks store the query and call updateData, which asks Cache.searchSeries for
 * that query and category and hands the result to the adapter. Tapping a card opens
 * SeriesPlayerActivity with that series id.
 */
package com.meltaren.mobile.series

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
import com.meltaren.data.Series
import com.meltaren.mobile.Searchable
import io.reactivex.disposables.Disposable
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class SeriesFragment: Fragment(), Searchable {

    companion object {
        fun create(category: Int): SeriesFragment {
            val f = SeriesFragment()
            // Kept in the arguments, so a fragment the system makes again has it too.
            f.arguments = Bundle().apply { putInt("category", category) }
            return f
        }
    }

    private var query = ""
    /**
     * Falls back to -1 when there are no arguments or no category key; create always sets it.
     */
    private val category by lazy { arguments?.getInt("category", -1) ?: -1 }
    private var numOfColumns = 3

    /**
     * Built once, on first use, and that first use needs the view to exist, since recyclerView
     * reads view!!.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create().register<Series>(R.layout.movie_card) { data, injector ->
            injector.text(R.id.txtTitle, data.name)
                    .with<ImageView>(R.id.imgPoster, IViewInjector.Action { view ->
                        Glide.with(context!!).load(data.cover).into(view)
                    })
                    .clicked(R.id.movie_card) {
                        // SeriesPlayerActivity reads this extra with getIntExtra, defaulting to
                        // -1.
                        val intent = Intent(context, SeriesPlayerActivity::class.java)
                        intent.putExtra("series", data.seriesId)
                        context?.startActivity(intent)
                    }
        }.attachTo(recyclerView)
    }
    /**
     * Looked up on every access, so it returns the recycler view of the current view, not one
     * already destroyed.
     */
    private val recyclerView: RecyclerView
        get() = view!!.findViewById(R.id.recyclerView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_movie, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Three columns in portrait, five in landscape or any other orientation.
        numOfColumns = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 5
        recyclerView.setLayoutManager(GridLayoutManager(context, numOfColumns))
        // A view made again gets the adapter too, not only the first one.
        adapter.attachTo(recyclerView)
        updateData()
    }

    override fun onQuerySubmit(query: String) {
        this.query = query
        updateData()
    }

    override fun onQueryChange(query: String) {
        this.query = query
        updateData()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration keeps the previous column count, but the grid is still rebuilt.
        newConfig?.let {
            numOfColumns = if (it.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 5
        }
        recyclerView.setLayoutManager(GridLayoutManager(context, numOfColumns))
        super.onConfigurationChanged(newConfig)
    }

    private var disposable: Disposable? = null
    private fun updateData() {
        // Disposing the previous search first keeps a slower, older result from replacing a newer
        // one.
        disposable?.dispose()
        disposable = Cache.searchSeries(query, category.toLong()).subscribe({
            adapter.updateData(it)
        }, {
            it.printStackTrace()
        })
    }

    override fun onDestroyView() {
        // Stops a pending search so its result is not delivered after the view is gone.
        disposable?.dispose()
        super.onDestroyView()
    }
}
