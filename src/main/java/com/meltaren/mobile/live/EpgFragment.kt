/*
 * Shows the programme guide for one stream as a scrolling list and scrolls to the programme airing
 * now. A stream id is set through create or updateStream, and updateData loads it only while a
 * view exists. onViewCreated wires the list to the lazily built adapter and loads the first time.
 * Each load replaces the earlier subscription to Cache.getAll, and onDestroyView disposes it and
 * calls Cache.release.
 */
package com.meltaren.mobile.live

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.formatToPattern
import com.meltaren.common.gone
import com.meltaren.common.isVisible
import com.meltaren.common.visible
import com.meltaren.data.Epg
import io.reactivex.disposables.Disposable
import net.idik.lib.slimadapter.SlimAdapter

class EpgFragment: Fragment() {
    /**
     * Binding hides llSummary every time a row is filled, so a recycled row always starts
     * collapsed even if an earlier item had been expanded.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .register<Epg>(R.layout.epg_item, { data, injector ->
                    injector.text(R.id.txtTitle, data.title)
                            .text(R.id.txtTime,
                                    "${data.startTimestamp.formatToPattern("hh:mm a")} - ${data.stopTimestamp.formatToPattern("hh:mm a")}")
                            .text(R.id.txtSummary, data.description)
                            .gone(R.id.llSummary)
                            .clicked(R.id.epg_item, { clicked ->
                                // Toggle the summary of the tapped item
                                clicked?.findViewById<ViewGroup>(R.id.llSummary)
                                        ?.takeIf {
                                            // takeIf is used only for this side effect; its
                                            // predicate always returns true.
                                            if(it.isVisible()){
                                                it.gone()
                                            } else {
                                                it.visible()
                                            }
                                            true
                                        }
                            })
                })
    }
    /**
     * Stays -1 until create or updateStream assigns an id.
     */
    private var streamId:Int = -1
    /**
     * Without a view this only records the id, and onViewCreated loads it later.
     */
    fun updateStream(stream:Int){
        streamId = stream
        updateData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.recyclerview, container, false)

    /**
     * True only from onViewCreated until onDestroyView, and it gates updateData.
     */
    private var isCreated = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCreated = true
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView)
                .layoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Loads whatever id was set before the view existed.
        updateData()
    }

    /**
     * The one live load; keeping it lets a newer load or view teardown cancel the older one.
     */
    private var disposable: Disposable? = null
    private fun updateData(){
        if(!isCreated){
            return
        }
        // Stops an earlier stream's result from arriving after, and overwriting, the newer list.
        disposable?.dispose()
        disposable = Cache.getAll(streamId)
                .subscribe({
                    adapter.updateData(it)
                    // indexOfFirst gives -1 when no item reports isCurrent.
                    val index = it.indexOfFirst { it.isCurrent() }
                    // Scroll to the program currently airing once the list has been laid out,
                    // if the page still has its view then
                    view!!.findViewById<RecyclerView>(R.id.recyclerView)
                            .takeIf {
                                // The 200 ms delay gives the list time to lay out the new data,
                                // and the view is looked up again with a safe call when the delay
                                // ends.
                                it.postDelayed({
                                    view?.findViewById<RecyclerView>(R.id.recyclerView)
                                            ?.scrollToPosition(index)
                                }, 200)
                            }
                }, {
                    // Load errors are only printed, and the list keeps its previous contents.
                    it.printStackTrace()
                })
    }

    override fun onDestroyView() {
        isCreated = false
        disposable?.dispose()
        Cache.release()
        super.onDestroyView()
    }

    companion object {
        /**
         * Sets the id directly on the new instance, so onViewCreated loads it as soon as the view
         * exists.
         */
        fun create(streamId:Int): EpgFragment{
            val f = EpgFragment()
            f.streamId = streamId
            return f
        }
    }
}
