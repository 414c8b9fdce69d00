/*
 * Shows a list of channels in a RecyclerView, using the same card layout and binding logic as the
 * Leanback presenter. It also reports clicks as stream ids through itemClickListener. Data comes
 * from a RealmResults set with updateData, and findPosition maps a stream back to its index in
 * that data.
 */
package com.meltaren.tv.player

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Stream

import io.realm.RealmResults

import kotlinx.android.synthetic.main.channel_item.view.*

class ChannelsAdapter() : RecyclerView.Adapter<ChannelsAdapter.VH>() {
    // Null until updateData is called; item count and binding treat null as an empty list.
    private var data: RealmResults<Stream>? = null
    var itemClickListener: ((streamId: Int) -> Unit)? = null

    // Only swaps the reference; the adapter is not told to refresh here, so the caller must
    // trigger any redraw.
    fun updateData(list: RealmResults<Stream>) {
        this.data = list
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Fills one card and wires its click to the bound stream.
         */
        fun setData(stream: Stream) {
            itemView.let {
                if (stream.isLoaded == false) {
                    stream.load()
                }
                it.txtChannelName.text = String.format("%s-%s", stream.num, stream.name)
                it.txtCurrentProgram.text = ""
                val epg = Cache.findCurrent(stream.name, stream.epgChannelId)
                if (epg != null) {
                    it.txtCurrentProgram.text = epg.title
                }

                Glide.with(it)
                    .load(stream.streamIcon)
                    .into(it.imgChannelIcon)
                // The listener is replaced on every bind, so a reused view reports the id of the
                // stream it currently shows.
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        itemClickListener?.invoke(stream.streamId)
                    }
                })
            }
        }
    }

    // Returns -1 when the stream is not in the loaded data, 0 when no data is loaded yet
    fun findPosition(stream: Stream?): Int {
        if (data != null) {
            // Linear scan that returns the first matching streamId. A null stream never matches,
            // so it yields -1.
            data?.forEachIndexed { index, element ->
                if (stream != null && element.streamId == stream.streamId) {
                    return index
                }
            }
            return -1
        }
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.channel_item, parent, false)
        val lp = v.layoutParams
        // Each card is a third of the parent's width minus 20 px. For example, a 1920 px parent
        // gives 620 px cards.
        lp.width = ((parent.width) / 3) - 20
        v.layoutParams = lp
        return VH(v)
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A null data set or null element skips binding and leaves the view as it was.
        data?.get(position)?.run {
            holder.setData(this)
        }
    }
}
