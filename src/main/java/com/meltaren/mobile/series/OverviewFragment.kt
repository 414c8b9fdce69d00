/*
 * Shows one series' title, cover, plot, genre, director, release date and cast, all taken from
 * Cache by the id that create() puts in the fragment's arguments. onCreateView inflates the layout
 * and onViewCreated fills it, so the lookup runs again each time the view is made. If Cache has no
 * series for the id, every text is set to null.
 */
package com.meltaren.mobile.series

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Series

class OverviewFragment : Fragment() {

    private var selectedSeries: Series? = null
    /**
     * Set by create() in the fragment's arguments, so a fragment the system makes again keeps it;
     * -1 when the fragment is built any other way.
     */
    private val seriesId: Int by lazy { arguments?.getInt("series", -1) ?: -1 }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInfo()
    }

    /**
     * This runs only from onViewCreated, after the view is set, so the view!! reads hold. Each
     * field is read with ?., so a null lookup leaves the texts empty instead of throwing.
     */
    private fun setupInfo() {
        selectedSeries = Cache.getSeries(seriesId)

        view!!.findViewById<TextView>(R.id.txtTitle).text = selectedSeries?.name
        Glide.with(this).load(selectedSeries?.cover).into(view!!.findViewById<ImageView>(R.id.imgPoster))
        view!!.findViewById<TextView>(R.id.txtDescription).text = selectedSeries?.plot
        view!!.findViewById<TextView>(R.id.txtGenres).text = selectedSeries?.genre
        view!!.findViewById<TextView>(R.id.txtDirectedBy).text = selectedSeries?.director
        view!!.findViewById<TextView>(R.id.txtYear).text = selectedSeries?.releaseDate
        view!!.findViewById<TextView>(R.id.txtStarring).text = selectedSeries?.cast
    }

    companion object {
        /**
         * Use this rather than the bare constructor, or seriesId reads -1.
         */
        fun create(series: Int): OverviewFragment {
            val fragment = OverviewFragment()
            fragment.arguments = Bundle().apply { putInt("series", series) }
            return fragment
        }
    }
}
