/*
 * Builds the on-screen playback bar by inflating vod_controller into this frame. Button presses
 * become integer action codes sent to one ActionListener. The host reports play state, title,
 * progress and duration back through the setters, and the seekbar is kept in the same reduced
 * units for max and progress.
 */
package com.meltaren.tv.player

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout
import com.meltaren.R
import com.meltaren.common.toDuration
import kotlinx.android.synthetic.main.vod_controller.view.*

class VodController @JvmOverloads constructor(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {

    // Holds the last value given to setState, so the owner must call setState after each play or
    // pause for the toggle to send the right action.
    private var isPlaying = false
    var actionListener: ActionListener? = null

    init {
        inflate(context, R.layout.vod_controller, this)

        // One button toggles: it sends PAUSE while playing and PLAY otherwise, without changing
        // state itself.
        btnPlayPause.setOnClickListener {
            if (isPlaying) actionListener?.onAction(ACTION_PAUSE)
            else actionListener?.onAction(ACTION_PLAY)
        }

        btnPrevious.setOnClickListener { actionListener?.onAction(ACTION_PREV) }

        btnNext.setOnClickListener { actionListener?.onAction(ACTION_NEXT) }

        // Rewind fires only on key-down of D-pad center or Enter, and returning true consumes it.
        // Every other key returns false so normal focus movement still works, and touch clicks
        // send nothing.
        btnRewind.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    actionListener?.onAction(ACTION_FAST_REWIND)
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        // Mirrors the rewind handler and sends FAST_FORWARD under the same key rules.
        btnForward.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    actionListener?.onAction(ACTION_FAST_FORWARD)
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
    }

    fun setState(playing: Boolean) {
        if (playing)
            btnPlayPause.setImageResource(R.drawable.ic_pause_black_24dp)
        else
            btnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)

        isPlaying = playing
    }

    fun setVideoTitle(title: String?) {
        txtVideoTitle?.text = title
    }

    fun setSecondaryProgress(progress: Long) {
        // The value is divided by 1000 and truncated to fit the seekbar's int scale, so 90500
        // becomes 90.
        seekbar.secondaryProgress = (progress / 1000).toInt()
    }

    fun setCurrentDuration(duration: Long) {
        txtCurrentDuration.text = duration.toDuration()
        seekbar.progress = (duration / 1000).toInt()
    }

    fun setTotalDuration(duration: Long) {
        txtTotalDuration.text = duration.toDuration()
        // Max uses the same divide-by-1000 scale as progress, so 5400000 gives a max of 5400 and
        // the bar fills correctly.
        seekbar.max = (duration / 1000).toInt()
    }

    interface ActionListener {
        fun onAction(action: Int)
    }

    // Codes passed to ActionListener.onAction; listeners compare against these values.
    companion object {
        val ACTION_PLAY = 0
        val ACTION_PAUSE = 1
        val ACTION_NEXT = 2
        val ACTION_PREV = 3
        val ACTION_FAST_REWIND = 4
        val ACTION_FAST_FORWARD = 5
    }

}
