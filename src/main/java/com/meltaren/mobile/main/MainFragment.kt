/*
 * Shows the streams of one category as a list or grid, filtered by a search query, and opens the
 * live player when a row is tapped. onViewCreated sets the column count and attaches the adapter,
 * then starts the first search. Later query callbacks store the new query and search again. Each
 * search cancels the previous subscription to Cache.searchStreams before starting a new one, and
 * the view's destruction cancels the last one.
 */
package com.meltaren.mobile.main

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
import android.widget.TextView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Stream
import com.meltaren.mobile.Searchable
import com.meltaren.mobile.live.MobileLiveActivity

import io.reactivex.disposables.Disposable

import net.idik.lib.slimadapter.SlimAdapter

class MainFragment : Fragment(), Searchable {
    private var disposable: Disposable? = null
    /**
     * Falls back to -1 when the fragment has no arguments or no "category" key. Only create() sets
     * this key, and the value is widened to Long for the search.
     */
    private val category by lazy { arguments?.getInt("category", -1) ?: -1 }
    private var numOfColumns = 1
    /**
     * Starts empty, so the first search from onViewCreated runs with an empty query.
     */
    private var query = ""

    companion object {
        fun create(category: Int): MainFragment {
            return MainFragment().apply { arguments = Bundle().apply { putInt("category", category) } }
        }
    }

    /**
     * Built on first access and attached to the RecyclerView through view!!, so it must first be
     * touched after onCreateView has returned a view, as onViewCreated does. Each row shows "num -
     * name", so num 5 and name News give "5 - News".
     */
    private val adapter by lazy {
        SlimAdapter.create()
            .register<Stream>(R.layout.channel_item_mobile) { data, injector ->

                injector.text(R.id.txtChannelName, String.format("%s - %s", data.num, data.name))
                    .with<TextView>(R.id.txtCurrentProgram) {
                        // Looked up again every time a row is bound. A null result sets the text
                        // to null, which leaves the program line blank.
                        val epg = Cache.findCurrent(data.name, data.epgChannelId)
                        it.text = epg?.title
                    }
                    .with<ImageView>(R.id.imgIcon) { imgView ->
                        Glide.with(context!!).load(data.streamIcon).into(imgView)
                    }
                    .clicked(R.id.channel_item) {
                        // The player receives only the ids of the stream and its category as
                        // extras.
                        val intent = Intent(context, MobileLiveActivity::class.java)
                        intent.putExtra("stream", data.streamId)
                        intent.putExtra("category", data.categoryId)
                        context?.let { it.startActivity(intent) }
                    }
            }
            .attachTo(view!!.findViewById<RecyclerView>(R.id.recyclerView))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any orientation other than portrait, such as landscape, gives 2 columns; portrait gives
        // 1.
        numOfColumns = if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT)
            2
        else
            1
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, numOfColumns)
        // A view made again gets the adapter too, not only the first one.
        adapter.attachTo(view.findViewById(R.id.recyclerView))
        updateData()
    }

    /**
     * Handles an orientation change that does not recreate the view by replacing the layout
     * manager. A null config leaves the layout unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        newConfig?.let {
            numOfColumns = if (it.orientation != Configuration.ORIENTATION_PORTRAIT)
                2
            else
                1

            view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, numOfColumns)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onQuerySubmit(query: String) {
        this.query = query
        updateData()
    }

    override fun onQueryChange(query: String) {
        this.query = query
        updateData()
    }

    private fun updateData() {
        // Cancelling first stops a slower result for an older query from overwriting the list
        // after a newer query's results arrive.
        disposable?.dispose()
        disposable = Cache.searchStreams(query, category.toLong()).subscribe({
            adapter.updateData(it)
        }, {
            // Errors are only printed, and the list keeps its previous data.
            it.printStackTrace()
        })

    }

    override fun onDestroyView() {
        // After this, no search result reaches the adapter for a view that is gone.
        disposable?.dispose()
        super.onDestroyView()
    }
}
