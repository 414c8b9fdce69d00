/*
 * Fills an info page with a stream's name, icon and the programme airing now, taken from Cache.
 * The id is set through create or updateInfo(stream), and the private updateInfo redraws it only
 * while a view exists, including once in onViewCreated. setResolution writes its text straight to
 * the current view. Cache.release runs in onDestroy, not when the view is destroyed.
 */
package com.meltaren.mobile.live

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.formatToPattern

class InfoFragment: Fragment(){
    private var isCreated = false
    private var streamId:Int = -1
    /**
     * Does nothing while there is no view.
     */
    fun setResolution(resolution:String){
        view?.findViewById<TextView>(R.id.txtResolution)
                ?.takeIf {
                    it.text = resolution
                    true
                }

    }

    /**
     * Public entry point: records the id, then redraws only if a view is present.
     */
    fun updateInfo(stream:Int){
        streamId = stream
        updateInfo()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before updateInfo(), which returns early while it is false.
        isCreated = true
        updateInfo()
    }

    override fun onDestroyView() {
        // After this, updateInfo(stream) only records the id until a new view exists.
        isCreated = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        Cache.release()
        super.onDestroy()
    }

    private fun updateInfo(){
        if(!isCreated){
            return
        }
        // With no cached stream for the id, the fields keep whatever they last showed.
        val stream = Cache.getStream(streamId) ?: return
        view!!.findViewById<TextView>(R.id.txtChannelName)
                ?.takeIf {
                    it.text = stream.name
                    true
                }

        view!!.findViewById<ImageView>(R.id.imgIcon)
                ?.takeIf {
                    Glide.with(it.context).load(stream.streamIcon).into(it)
                    true
                }

        // Looks up the current programme by both the stream name and its EPG channel id.
        val current = Cache.findCurrent(stream.name, stream.epgChannelId)
        if (current != null) {
            view!!.findViewById<TextView>(R.id.txtCurrentProgram)
                    ?.takeIf {
                        // Shows the start time and title, for example "08:00 PM - News".
                        it.text = "${current.startTimestamp.formatToPattern("hh:mm a")} - ${current.title}"
                        true
                    }
            view!!.findViewById<ProgressBar>(R.id.programProgress)
                    ?.takeIf {
                        // getProgress is assigned unchanged, so it must already fit the bar's
                        // range.
                        it.progress = current.getProgress()
                        true
                    }
            view!!.findViewById<TextView>(R.id.txtCPSummary)
                    ?.let {
                        it.text = current.description
                    }
        } else {
            // Clears the fields so a previous stream's programme info doesn't remain on screen.
            view!!.findViewById<TextView>(R.id.txtCurrentProgram)
                    ?.let {
                        it.text = "No Program Information"
                    }
            view!!.findViewById<ProgressBar>(R.id.programProgress)
                    ?.let {
                        it.progress = 0
                    }
            view!!.findViewById<TextView>(R.id.txtCPSummary)
                    ?.let {
                        it.text = ""
                    }
        }

    }

    companion object {
        fun create(streamId:Int): InfoFragment {
            val f = InfoFragment()
            f.streamId = streamId
            return f
        }
    }
}
