/*
 * Renders a Series item as an ImageCardView card. The title comes from the name, the content text
 * from the genre, and the cover image is loaded by Glide into a fixed 300 by 350 image area. Items
 * that are not Series leave the card unchanged, and unbinding does nothing.
 */
package com.meltaren.tv.series

import android.support.v17.leanback.widget.ImageCardView
import android.support.v17.leanback.widget.Presenter
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.meltaren.data.Series

//
// Custom view for visual representation of series data
//
class SeriesCardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        return Presenter.ViewHolder(ImageCardView(parent?.context))
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        when (item) {
            is Series -> {
                // The holder must be non-null and wrap an ImageCardView, which onCreateViewHolder
                // ensures; otherwise this cast throws.
                val view = viewHolder?.view as ImageCardView
                view.titleText = item.name
                view.contentText = item.genre
                view.setMainImageDimensions(300, 350)
                // Glide.with(view) ties the image request to the card's view lifecycle.
                Glide.with(view).load(item.cover).into(view.mainImageView)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {

    }
}
