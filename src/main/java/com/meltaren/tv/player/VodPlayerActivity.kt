/*
 * Hosts video-on-demand playback: it sets the layout, hands the layout's VideoView to the base
 * player and listens to the on-screen controller. Play and pause go straight to the player, while
 * fast-forward and rewind add up an offset that is applied as one seek a second after the last
 * press. A timer refreshes the controller once a second with the position, including any pending
 * offset, the duration and the buffered progress. An end of playback closes the activity only near
 * the real end; otherwise playback restarts after a delay.
 */
package com.meltaren.tv.player

import android.os.Bundle
import android.view.KeyEvent
import com.meltaren.R
import com.meltaren.common.gone
import com.meltaren.common.visible
import com.meltaren.media.AbstractPlayerActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.concurrent.fixedRateTimer
import kotlinx.android.synthetic.main.activity_vod_player.*
import tcking.github.com.giraffeplayer2.VideoInfo
import tcking.github.com.giraffeplayer2.VideoView

abstract class VodPlayerActivity : AbstractPlayerActivity(), VodController.ActionListener {

    /**
     * Last sampled position in ms plus any pending seek offset, set by the timer and read by
     * playbackCompleted.
     */
    internal var currentPosition: Long = 0
    internal var totalSize: Long = 0

    var seekDisposable: Disposable? = null
    /**
     * True from a seek press until the delayed seek runs; hideController checks it so the
     * controller stays visible.
     */
    private var seekingCurrently = false
    /**
     * Offset in ms added up by seek presses but not yet applied; it goes back to 0 after seekTo.
     */
    internal var seekPosition: Long = 0
    override fun onAction(action: Int) {
        when {
            action == VodController.ACTION_PLAY -> {
                resume()
                vodController?.setState(true)
            }
            action == VodController.ACTION_FAST_FORWARD -> {
                // Each press adds 10000 ms, so three presses within a second end in a single seek
                // of +30000.
                resetSeekTimer(10 * 1000)
            }
            action == VodController.ACTION_FAST_REWIND -> {
                resetSeekTimer(-10 * 1000)
            }
            action == VodController.ACTION_PAUSE -> {
                pause()
                vodController?.setState(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_player)
        vodController.actionListener = this
        val view = findViewById<VideoView>(R.id.videoView)
        setVideoView(view)
    }

    override fun start(videoInfo: VideoInfo?) {

        videoInfo?.setLooping(false)
        super.start(videoInfo)
    }

    override fun showLoader() {
        loader?.visible()
    }

    override fun showController() {
        vodController?.visible()
    }

    override fun hideLoader() {
        loader?.gone()
    }

    override fun hideController() {
        // A hide request while a seek is pending is dropped.
        if (seekingCurrently) return
        vodController?.gone()
    }

    /**
     * Only the playing state is pushed here; the paused state is set by the pause action in
     * onAction.
     */
    override fun stateChanged(isPlaying: Boolean) {
        if (isPlaying) {
            vodController?.setState(isPlaying)

        }
    }

    override fun seekCompleted() {
        vodController?.setState(true)

    }

    fun setVideoTitle(title: String?) {

        vodController?.setVideoTitle(title)
    }

    override fun videoSizeChanged(resolution: String) {
    }

    override fun playbackCompleted() {

        release()
        // The position is sampled once a second, so a completion within a second after the last
        // sample reaching the duration counts as the real end; any other completion is retried.
        if (totalSize - currentPosition in 0..1000)
            finish()
        else
            retry()
    }

    private var retryDisposable: Disposable? = null
    /**
     * Any earlier pending retry is disposed, so at most one restart is scheduled. It calls start()
     * on the main thread after 5 s, and errors are dropped.
     */
    private fun retry() {
        retryDisposable?.dispose()
        retryDisposable = Single.timer(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    start()
                }) {

                }

    }

    fun resetSeekTimer(seek: Long) {

        // The press is ignored if the target leaves 0..duration, with null values as 0. For
        // example, position 5000 with no pending offset and seek -10000 gives -5000, so nothing
        // changes.
        if ((seek + (seekPosition) + (position ?: 0) > (duration
                        ?: 0))
                || seek + (seekPosition) + (position ?: 0) < 0)
            return
        seekingCurrently = true
        seekPosition += seek
        // Dropping the old timer restarts the one-second wait on every press.
        seekDisposable?.dispose()
        seekDisposable = Single.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    seekingCurrently = false
                    // The offset is added to the position at firing time, so playback during the
                    // wait is counted.
                    seekTo((position ?: 0) + seekPosition)
                    seekPosition = 0

                }) { it.printStackTrace() }

    }

    /**
     * Starts at construction with no delay and runs on a background thread, so views are updated
     * only through runOnUiThread until onDestroy cancels it.
     */
    private val timer = fixedRateTimer(initialDelay = 0, period = 1000) {

        runOnUiThread {

            currentPosition = (position ?: 0) + seekPosition
            totalSize = duration ?: 0
            vodController.setTotalDuration(totalSize)
            vodController.setCurrentDuration(currentPosition)
            vodController.setSecondaryProgress(((position ?: 0) + (loadedPosition
                    ?: 0)))
        }

    }

    /**
     * Stops both pending timers and the repeating one so none of them touches views after
     * destruction.
     */
    override fun onDestroy() {
        seekDisposable?.dispose()
        retryDisposable?.dispose()
        timer.cancel()
        super.onDestroy()
    }

    override fun onKeyUP(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        return false
    }

}
