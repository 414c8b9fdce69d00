/*
 * Fills a series details card entirely from the Series item, with no network request. The title,
 * release date, plot, genre, cast and director are copied into their TextViews, and the cover is
 * loaded into the poster with Glide. onCreateViewHolder inflates the card, and onUnbindViewHolder
 * does nothing.
 */
package com.meltaren.tv.details

import android.content.Context
import android.hardware.display.DisplayManager
import android.support.v17.leanback.widget.Presenter
import android.util.DisplayMetrics
import android.view.Display
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.data.Series

class SeriesDetailPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val context = parent?.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.series_details_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val view = viewHolder?.view

        view?.let {
            // Items that are not a Series leave the card untouched.
            if (item is Series) {
                val displayManager =
                    view.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                val displayMetrics = DisplayMetrics()
                displayManager.getDisplay(Display.DEFAULT_DISPLAY).getMetrics(displayMetrics)
                // Only the width is stretched to the default display's pixel width, so the card
                // spans the screen while its height stays as the layout defines it. The movie
                // card, by contrast, also takes the screen height.
                view.layoutParams.width = displayMetrics.widthPixels
                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                val txtReleaseDate = view.findViewById<TextView>(R.id.txtYear)
                val txtPlot = view.findViewById<TextView>(R.id.txtDescription)
                val txtGenre = view.findViewById<TextView>(R.id.txtGenres)
                val txtCast = view.findViewById<TextView>(R.id.txtStarring)
                val txtDirector = view.findViewById<TextView>(R.id.txtDirectedBy)
                val imgPoster = view.findViewById<ImageView>(R.id.imgPoster)

                txtTitle.text = item.name

                // Glide ties the load to the view, and loading into the same ImageView on a rebind
                // replaces the earlier request for that view.
                Glide.with(view).load(item.cover).into(imgPoster)

                txtReleaseDate.text = item.releaseDate
                txtPlot.text = item.plot
                txtGenre.text = item.genre
                txtCast.text = item.cast
                txtDirector.text = item.director
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

    }

}
