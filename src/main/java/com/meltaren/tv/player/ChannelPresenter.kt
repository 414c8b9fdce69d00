/*
 * Binds live channel items to cards for a Leanback row, one card per channel. Each card shows the
 * number and name, the current programme title looked up from the cache, and the channel icon
 * loaded with Glide. Cards are made focusable so remote-control navigation can move across them.
 */
package com.meltaren.tv.player

import android.support.v17.leanback.widget.Presenter
import android.view.LayoutInflater
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Stream

import kotlinx.android.synthetic.main.channel_item.view.*

class ChannelPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.channel_item, parent, false)
        // Focusable in both modes so the card can take focus from the D-pad as well as from touch.
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val stream = item as Stream
        viewHolder?.view?.let {
            // A stream that is not loaded yet is forced to load before its fields are read.
            if (stream.isLoaded == false) {
                stream.load()
            }
            // For example, num 5 and name "News" give "5-News".
            it.txtChannelName.text = String.format("%s-%s", stream.num, stream.name)
            // Cleared first because views are reused, so a card with no current programme would
            // otherwise keep the previous channel's title.
            it.txtCurrentProgram.text = ""
            val epg = Cache.findCurrent(stream.name, stream.epgChannelId)
            if (epg != null) {
                it.txtCurrentProgram.text = epg.title
            }

            Glide.with(it)
                .load(stream.streamIcon)
                .into(it.imgChannelIcon)
        }
    }

    // Nothing is released here, so the bound image and texts stay in the view until it is bound
    // again.
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
    }

}
