/*
 * Provides an info overlay for the player, showing channel name, icon, resolution, current and
 * next programme titles and programme progress. The layout is inflated into this frame on
 * construction. The name, icon and resolution setters go through View.post, so their updates run
 * on the UI thread whichever thread calls them. The programme setters write to their views
 * directly.
 */
package com.meltaren.tv.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.bumptech.glide.Glide
import com.meltaren.R

import kotlinx.android.synthetic.main.media_info.view.*

class MediaInfoView(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {
    init {
        // Inflating with this as the root attaches the layout's children to this frame.
        inflate(context, R.layout.media_info, this)
    }

    fun setCurrentProgramTitle(title: String) {
        txtCurrentProgram.text = title
    }

    fun setNextProgramTitle(title: String) {
        txtNextProgram.text = title
    }

    fun setCurrentProgramProgress(progress: Int) {
        programProgress.progress = progress
    }

    fun setChannelName(name: String) {
        // Posted rather than set directly, so the text change is queued onto the view's UI thread.
        txtChannelName.post {
            txtChannelName.text = name
        }
    }

    fun setChannelIcon(icon: String?) {
        imgChannelIcon.post {
            // A null icon leaves loading and its fallback to Glide.
            Glide.with(this)
                .load(icon)
                .into(imgChannelIcon)
        }
    }

    fun setResolution(resolution: String) {
        txtResolution.post {
            txtResolution.text = resolution
        }
    }
}
