/*
 * Shows one cached stream as a single-row details screen and starts playback from it. create
 * stores the id in the arguments. onCreate looks the stream up in Cache, wraps it in a one-item
 * adapter inside a ListRow, and sets the background from its icon. It then wires the presenter's
 * watch-now button to open MoviePlayerActivity with the same id, and Cache.release runs when the
 * fragment is destroyed.
 */
package com.meltaren.tv.details

import android.content.Intent
import android.os.Bundle
import android.support.v17.leanback.app.RowsSupportFragment
import android.support.v17.leanback.widget.ArrayObjectAdapter
import android.support.v17.leanback.widget.ListRow
import android.support.v17.leanback.widget.ListRowPresenter
import android.view.View

import com.meltaren.api.Cache
import com.meltaren.tv.GlideBackgroundManager
import com.meltaren.tv.player.MoviePlayerActivity

class MovieDetailsFragment : RowsSupportFragment() {

    /**
     * The id create puts in the arguments, so a fragment the system makes again keeps it; -1
     * without one.
     */
    private val streamId by lazy { arguments?.getInt("stream", -1) ?: -1 }

    private val rowAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter())
    }
    val presenter = MovieDetailsPresenter()
    private val movieDetailAdapter by lazy {
        ArrayObjectAdapter(presenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The id is -1 when no argument was given, and the result of getStream goes straight into
        // the adapter and the background call even when it is null.
        val stream = Cache.getStream(streamId)

        movieDetailAdapter.add(stream)
        val row = ListRow(movieDetailAdapter)

        rowAdapter.add(row)

        GlideBackgroundManager.updateBackground(context!!, stream?.streamIcon)

        adapter = rowAdapter

        // The presenter reads this listener only when the button is clicked, so setting it after
        // the adapter is assigned still takes effect.
        presenter.setOnWatchNowClickListener(View.OnClickListener {
            val watchNowIntent = Intent(context, MoviePlayerActivity::class.java)
            // The player receives the id under the same "stream" key that create uses for the
            // arguments.
            watchNowIntent.putExtra("stream", streamId)
            startActivity(watchNowIntent)
        })

    }

    override fun onDestroy() {
        Cache.release()
        super.onDestroy()
    }

    companion object {
        fun create(streamId: Int): MovieDetailsFragment {
            val fragment = MovieDetailsFragment()
            fragment.arguments = Bundle().apply { putInt("stream", streamId) }
            return fragment
        }
    }
}
