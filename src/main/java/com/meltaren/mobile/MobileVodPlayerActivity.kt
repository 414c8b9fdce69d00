/*
 * An abstract mobile video-on-demand player screen that drives its own on-screen controls over the
 * video view it hands to the base player activity. A one-second timer, started when the object is
 * built, copies the player's position, length and buffered amount into the labels and the seek
 * bar. Forward and rewind taps add up to a pending skip that is applied one second after the last
 * tap. Portrait shows the subclass content below a 16:9 video, while landscape hides that content
 * and stretches the video to full screen. When playback ends short of the length, the player is
 * released and restarted after five seconds.
 */
package com.meltaren.mobile

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.widget.AppCompatSeekBar
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.jakewharton.rxbinding2.view.RxView
import com.meltaren.R
import com.meltaren.common.gone
import com.meltaren.common.toDuration
import com.meltaren.common.visible
import com.meltaren.media.AbstractPlayerActivity

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.TimerTask
import java.util.concurrent.TimeUnit

import java.util.Timer

import tcking.github.com.giraffeplayer2.VideoInfo
import tcking.github.com.giraffeplayer2.VideoView

abstract class MobileVodPlayerActivity : AbstractPlayerActivity() {

    /**
     * Mirrors the last stateChanged value and decides whether the play/pause button resumes or
     * pauses.
     */
    private var isPlaying = false
    /**
     * True from a skip tap until its delayed seek runs; while it is set, hideController returns
     * early so the controls stay on screen.
     */
    private var seekingCurrently = false
    /**
     * The timer runs on a non-daemon thread and is cancelled in onDestroy.
     */
    private val timer = Timer(false)
    var seekDisposable: Disposable? = null
    private var retryDisposable: Disposable? = null

    /**
     * These hold the values from the last tick, and playbackCompleted reads them.
     */
    internal var currentPosition = 0L
    /**
     * The skip in milliseconds that has been requested but not yet applied; it is zero when none
     * is pending.
     */
    internal var seekPosition = 0L
    internal var totalSize = 0L

    /**
     * The timer starts when the object is built, with no initial delay, and then ticks every 1000
     * ms.
     */
    init {
        // Refreshes the time labels and seek bar once per second
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's thread, so view updates are posted to the UI
                // thread.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // While a skip is pending, the position plus the pending skip stands in
                        // for the playback position, so the labels show where the skip will land.
                        currentPosition = if (seekPosition > 0) (position ?: 0) + seekPosition else position ?: 0
                        totalSize = duration ?: 0
                        findViewById<TextView>(R.id.txtTotalDuration).text = duration?.toDuration()
                        findViewById<TextView>(R.id.txtCurrentDuration).text =
                            if (seekPosition > 0) currentPosition.toDuration() else position?.toDuration()
                        // The seek bar counts whole seconds; for example, a duration of 125400 ms
                        // gives a max of 125.
                        findViewById<AppCompatSeekBar>(R.id.seekbar).max =
                            if (duration != null) {
                                (duration!! / 1000).toInt()
                            } else {
                                0
                            }
                        findViewById<AppCompatSeekBar>(R.id.seekbar).progress =
                            (position?.toInt() ?: 0) / 1000
                        // The buffered mark is the position plus loadedPosition, in seconds; for
                        // example, 30000 plus 15000 gives 45.
                        findViewById<AppCompatSeekBar>(R.id.seekbar).secondaryProgress =
                            if (position != null) {
                                ((position!! + (loadedPosition ?: 0)) / 1000).toInt()
                            } else {
                                0
                            }
                    }
                })
            }
        }, 0, 1000)
    }

    override fun videoSizeChanged(resolution: String) {

    }

    override fun showLoader() {
        findViewById<ImageView>(R.id.btnPlayPause)?.gone()
        findViewById<ProgressBar>(R.id.loader)?.visible()
    }

    override fun showController() {
        findViewById<ConstraintLayout>(R.id.vodController)?.visible()
    }

    override fun hideLoader() {
        findViewById<ImageView>(R.id.btnPlayPause)?.visible()
        findViewById<ProgressBar>(R.id.loader)?.gone()
    }

    override fun hideController() {
        if (seekingCurrently) {
            return
        }
        findViewById<ConstraintLayout>(R.id.vodController)?.gone()
    }

    override fun stateChanged(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        if (isPlaying)
            findViewById<ImageView>(R.id.btnPlayPause).setImageResource(R.drawable.ic_pause_black_24dp)
        else
            findViewById<ImageView>(R.id.btnPlayPause).setImageResource(R.drawable.ic_play_arrow_white_24dp)
    }

    /**
     * This always shows the play icon, whatever isPlaying holds.
     */
    override fun seekCompleted() {
        findViewById<ImageView>(R.id.btnPlayPause).setImageResource(R.drawable.ic_play_arrow_white_24dp)
    }

    /**
     * An end short of the total length is treated as a dropped stream and retried. The values
     * come from the last one-second tick, so an end within a second of the length is the natural
     * one.
     */
    override fun playbackCompleted() {
        release()
        // For example, a total of 600000 ms and a last position of 599400 ms leave 600, so the
        // screen finishes; a position of 540000 ms leaves 60000, so playback is retried, and a
        // negative gap is retried too.
        if (totalSize - currentPosition in 0..1000)
            finish()
        else
            retry()
    }

    private fun retry() {
        // The earlier timer is disposed so only one restart is pending; errors from the timer are
        // ignored.
        retryDisposable?.dispose()
        retryDisposable = Single.timer(5, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                start()
            }, {

            })
    }

    /**
     * Receives the content frame, which is shown below the video in portrait and hidden in
     * landscape.
     */
    abstract fun setupView(container: ViewGroup)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any view lookup below, and the video view must be set
        // before the layout pass in changeOrientation.
        setContentView(R.layout.mobile_vod_player)
        setVideoView(findViewById(R.id.videoView))
        setupView(findViewById(R.id.contentFrame))
        // Passing false only applies the layout for the current orientation and requests no
        // rotation.
        changeOrientation(false)
        findViewById<ImageView>(R.id.imgSwitchFull).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeOrientation(true)
            }
        })
        findViewById<AppCompatSeekBar>(R.id.seekbar)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only user drags seek; progress is in seconds, so it is scaled to
                    // milliseconds.
                    seekTo(progress * 1000L)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        findViewById<ImageView>(R.id.btnForward).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Forward and rewind each step by 10 seconds through the delayed, accumulating
                // skip.
                resetSeekTimer(10000)
            }

        })
        findViewById<ImageView>(R.id.btnRewind).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                resetSeekTimer(-10000)
            }

        })
        findViewById<ImageView>(R.id.btnPlayPause).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isPlaying)
                    resume()
                else
                    pause()
            }

        })
    }

    fun setVideoTitle(title: String) {
        findViewById<TextView>(R.id.txtVideoTitle)?.text = title
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Re-applies the portrait or full-screen layout after a configuration change that the
        // activity itself receives.
        changeOrientation(false)
        super.onConfigurationChanged(newConfig)

    }

    /**
     * With toggle set, this requests the opposite orientation, using the USER variants from API 18
     * and the SENSOR variants below that. The layout chosen at the end still follows the
     * orientation read first, and the rotation comes back through onConfigurationChanged or
     * onCreate, which call this method with false.
     */
    private fun changeOrientation(toggle: Boolean) {
        val orientation = resources.configuration.orientation

        if (toggle) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }
            // Hand orientation back to the user once auto-rotate is enabled
            findViewById<FrameLayout>(R.id.contentFrame)?.postDelayed(object : Runnable {
                override fun run() {
                    // If auto-rotate is off, the forced orientation stays.
                    if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                }
            }, 3000)
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<FrameLayout>(R.id.contentFrame).visible()
            portrait()
        } else {
            findViewById<FrameLayout>(R.id.contentFrame).gone()
            fullscreen()
        }
    }


    /**
     * Pins the video to all four parent edges and hides the status and navigation bars in sticky
     * immersive mode.
     */
    private fun fullscreen() {
        with(ConstraintSet()) {
            clear(R.id.videoView)
            connect(R.id.videoView, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(R.id.videoView, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            connect(R.id.videoView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.videoView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            applyTo(findViewById(R.id.activity_mobile))
        }
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        // Whenever the system bars' visibility changes, the immersive flags are set again;
        // portrait removes this by clearing the view's visibility listener.
        RxView.systemUiVisibilityChanges(window.decorView)
            .subscribe { t ->
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }

    }

    /**
     * The width spans the parent and the height comes from the 16:9 ratio, with the system bars
     * shown again.
     */
    private fun portrait() {
        with(ConstraintSet()) {
            clear(R.id.videoView)
            setDimensionRatio(R.id.videoView, "16:9")
            connect(R.id.videoView, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(R.id.videoView, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            applyTo(findViewById(R.id.activity_mobile))
        }
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_VISIBLE
                )
        window.decorView.setOnSystemUiVisibilityChangeListener(null)

    }

    override fun start(videoInfo: VideoInfo?) {
        // Looping is turned off before the base class starts the video; a null videoInfo is passed
        // through unchanged.
        videoInfo?.setLooping(false)
        super.start(videoInfo)
    }

    /**
     * Skips that would land before zero or past the duration are dropped. For example, with a
     * position of 50000, a pending 10000 and a further +10000, the target is 70000, which is
     * ignored if the duration is 65000. Each accepted tap restarts the one-second timer, so three
     * quick forward taps make one seekTo(position + 30000).
     */
    fun resetSeekTimer(seek: Long) {
        if ((seekPosition + seek + (position ?: 0)) > (duration ?: 0) || (seekPosition + seek + (position
                ?: 0)) < 0
        ) {
            return
        }
        seekingCurrently = true
        seekPosition += seek
        seekDisposable?.dispose()
        seekDisposable = Single.timer(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
                seekingCurrently = false
                // The position is read when the timer fires, so playback that went on during the
                // wait is kept.
                seekTo((position ?: 0) + seekPosition)
                seekPosition = 0L
            }, Consumer {
                it.printStackTrace()
            })
    }

    override fun onKeyUP(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // No key is consumed here.
        return false
    }

    override fun onDestroy() {
        // Stops the pending seek, the retry and the timer so none of them touches the destroyed
        // screen.
        seekDisposable?.dispose()
        retryDisposable?.dispose()
        timer.cancel()
        super.onDestroy()
    }
}
