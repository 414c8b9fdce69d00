/*
 * Shows the streams of one category as a scrolling list and keeps the selected stream scrolled
 * into view. Data comes from an Rx subscription to Cache.getStreamsInCategory, started only once
 * the view exists and disposed when it is destroyed. Each row click is forwarded to the
 * channelSelected callback supplied by the hosting activity.
 */
package com.meltaren.mobile.live

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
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
import io.reactivex.disposables.Disposable
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class RelatedFragment : Fragment() {

    companion object {
        /**
         * Values go into fields rather than a Bundle, so they live only on this instance.
         */
        fun create(streamId: Int,category: Long): RelatedFragment {
            RelatedFragment().apply {
                this.streamId = streamId
                this.category =category
                return this
            }
        }
    }

    var streamId: Int = -1
    var channelSelected: ((streamId: Int) -> Unit)? = null
    private var category: Long = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recyclerview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).let {
            it.adapter = adapter
            // Set before updateData, which returns early while the flag is false.
            isCreated = true
            it.layoutManager = LinearLayoutManager(context)
            updateData()
        }
    }

    fun setSelection(stream: Int) {
        this.streamId = stream
        // The list is captured now, and the 500 ms delay gives the RecyclerView time to lay out
        // before scrolling. The position is searched in that captured list, matching only Stream
        // items by streamId.
        val list = adapter.data
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.postDelayed({
            val position = list.indexOfFirst { it is Stream && it.streamId == streamId }
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(position)
        }, 500)

    }

    private var disposable: Disposable? = null
    private var isCreated: Boolean = false

    private fun updateData() {
        if (!isCreated)
            return
        // Drops any earlier subscription so an older result cannot replace newer data.
        disposable?.dispose()
        disposable = Cache.getStreamsInCategory(category).subscribe({
            adapter.updateData(it)
            // Reapplies the selection once rows exist, since a selection made before the data
            // arrived found nothing to scroll to.
            setSelection(streamId)
        }, {
            it.printStackTrace()
        })
    }

    override fun onDestroyView() {
        // Makes later updateData calls no-ops until the view is created again.
        isCreated = false
        disposable?.dispose()
        super.onDestroyView()
    }

    private val adapter: SlimAdapter by lazy {
        // Each Stream row shows "num - name", the current programme title looked up in Cache by
        // name and EPG channel id, and the stream icon loaded through Glide.
        SlimAdapter.create().register(R.layout.channel_item_mobile, SlimInjector<Stream> { item, injector ->
            injector.text(R.id.txtChannelName, "${item.num} - ${item.name}")
                    .with(R.id.txtCurrentProgram, IViewInjector.Action {
                        (it as TextView).text = Cache.findCurrent(item.name, item.epgChannelId)?.title
                    })
                    .with(R.id.imgIcon, IViewInjector.Action {
                        // context!! throws if a row is bound while the fragment is detached.
                        Glide.with(context!!).load(item.streamIcon).into(it as ImageView)
                    })
                    .clicked(R.id.channel_item) {
                        // Nothing happens if the host never set the callback.
                        channelSelected?.invoke(item.streamId)
                    }
        })
    }
}
