/*
 * Binds Episode items into episode cards for a Leanback row. onCreateViewHolder inflates the card
 * layout once per holder, and onBindViewHolder writes the title plus, when the episode carries
 * info, its duration and plot.
 */
package com.meltaren.tv.details

import android.support.v17.leanback.widget.Presenter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.meltaren.R
import com.meltaren.data.Episode

class EpisodePresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val context = parent?.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.episode_card, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.view?.setOnFocusChangeListener { _, _ ->
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val view = viewHolder?.view
        view?.let {
            // Items that are not an Episode leave the card untouched, so a reused card keeps
            // whatever text it last showed.
            if (item is Episode) {
                view.findViewById<TextView>(R.id.txtTitle).text = item.title
                // Cleared first because cards are reused: with no info, only the title shows.
                view.findViewById<TextView>(R.id.txtRunningTime).text = ""
                view.findViewById<TextView>(R.id.txtPlot).text = ""
                // Duration and plot come from the same info object, so they are either both filled
                // or both left blank.
                item.info?.let {
                    view.findViewById<TextView>(R.id.txtRunningTime).text = it.duration
                    view.findViewById<TextView>(R.id.txtPlot).text = it.plot
                }
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

    }
}
