/*
 * Base activity that binds a GiraffePlayer VideoView to a subclass's UI, turning player callbacks
 * into abstract hooks such as showLoader, hideLoader, stateChanged, playbackCompleted,
 * seekCompleted and videoSizeChanged. A subclass calls setVideoView first and then start. The
 * activity runs two RxJava countdowns: a 10-second controller hide timer, restarted by key and
 * touch input, and a 3-hour screen-saver timer, restarted on resume and, on TV, by key input.
 * Lifecycle callbacks are forwarded to the player, and most player calls go through tryWithCatch.
 */
package com.meltaren.media

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.meltaren.R
import com.meltaren.common.tryWithCatch
import com.meltaren.tv.screensaver.ScreenSaverActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tcking.github.com.giraffeplayer2.GiraffePlayer
import tcking.github.com.giraffeplayer2.Option
import tcking.github.com.giraffeplayer2.PlayerListener
import tcking.github.com.giraffeplayer2.VideoInfo
import tcking.github.com.giraffeplayer2.VideoView
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_CODEC
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_FORMAT
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER
import tv.danmaku.ijk.media.player.IjkTimedText

abstract class AbstractPlayerActivity : AppCompatActivity(), PlayerListener {

    private var videoView: VideoView? = null
    private var videoInfo: VideoInfo? = null
    /**
     * Read only through isTV, so the boolean resource is looked up on the first key-up.
     */
    private val isTVLazy = lazy { resources.getBoolean(R.bool.isTV) }
    private var disposable: Disposable? = null
    private var saverDisposable: Disposable? = null
    private var isScreenSaverVisible = false

    /**
     * Subclasses return false to stop key and touch input from showing the controller and
     * restarting its hide countdown.
     */
    open fun shouldResetTimer() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(window) {
            decorView?.run {
                systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Re-apply the immersive flags whenever the system bars come back
                setOnSystemUiVisibilityChangeListener { systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION }
            }
        }
        // Both timers start before any video view is set. With no player, the hide timer's
        // isPlaying check fails, so the controller keeps being shown and rescheduled every 10
        // seconds.
        resetTimer()
        resetSaverTimer()
    }

    fun setVideoView(videoView: VideoView) {
        this.videoView = videoView
        // Must run before start, or the player callbacks never reach the abstract hooks.
        this.videoView?.setPlayerListener(this)
    }

    open fun start(videoInfo: VideoInfo? = null) {
        // Any previous player is released before reconfiguring, and a throw there is swallowed.
        tryWithCatch({ videoView?.player?.release() })
        // A null argument replays the last stored VideoInfo. If none was ever given, the method
        // returns without touching the view.
        if (videoInfo != null) this.videoInfo = videoInfo
        if (this.videoInfo == null) return
        // These options are added on every call, including replays of the stored VideoInfo.
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1L))
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32.toLong()))
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_PLAYER, "volume", 100L))
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_FORMAT, "user_agent", "ExamplePlayer"))
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_PLAYER, "framedrop", 1L))
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_CODEC, "skip_loop_filter", 48L))
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0L))
        this.videoInfo?.addOption(Option.create(OPT_CATEGORY_FORMAT, "reconnect", 1L))
        this.videoInfo?.retryInterval = 5000
        this.videoInfo?.aspectRatio = VideoInfo.AR_MATCH_PARENT
        videoView?.videoInfo(this.videoInfo)
        videoView?.player?.start()
    }

    open fun resume() {
        tryWithCatch({ videoView?.player?.start() })
    }

    fun pause() {
        tryWithCatch({ videoView?.player?.pause() })
    }

    fun stop() {
        tryWithCatch({ videoView?.player?.stop() })
    }

    fun seekTo(msec: Long) {
        // The player takes an Int, so positions pass unchanged only up to Int.MAX_VALUE
        // milliseconds, about 596 hours.
        tryWithCatch({ videoView?.player?.seekTo(msec.toInt()) })
    }

    override fun onPause() {
        tryWithCatch({ videoView?.player?.onActivityPaused() })
        // The screen saver waits for this screen only: onResume starts the countdown again.
        saverDisposable?.dispose()
        super.onPause()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (shouldResetTimer()) resetTimer()
        if (isTV()) resetSaverTimer()
        // Both timers are reset before the subclass sees the key, so every key-up restarts them
        // even when the subclass consumes it.
        if (onKeyUP(keyCode, event)) return true
        return super.onKeyUp(keyCode, event)
    }

    abstract fun onKeyUP(keyCode: Int, event: KeyEvent?): Boolean

    fun setLooping(isLooping: Boolean) {
        videoView?.player?.setLooping(isLooping)
    }

    fun resetSaverTimer() {
        saverDisposable?.dispose()
        // Disposing first keeps a single countdown pending. When it fires, ScreenSaverActivity is
        // started on the main thread.
        saverDisposable = Single.timer(3, TimeUnit.HOURS)
                .observeOn(mainThread())
                .subscribe({
                    startActivity(Intent(this, ScreenSaverActivity::class.java))
                }, {
                    it.printStackTrace()
                })
    }

    private fun isTV() = isTVLazy.value

    override fun onRelease(player: GiraffePlayer?) {
    }

    override fun onCurrentStateChange(oldState: Int, newState: Int) {
    }

    override fun onDisplayModelChange(oldModel: Int, newModel: Int) {
    }

    fun resetTimer() {
        // Each reset shows the controller. When the 10 seconds elapse, it is hidden only while
        // playing; otherwise the timer restarts, which shows the controller again.
        showController()
        disposable?.dispose()
        disposable = Single.timer(10, TimeUnit.SECONDS)
                .observeOn(mainThread())
                .subscribe({
                    if (videoView?.player?.isPlaying == true) {
                        hideController()
                    } else {
                        resetTimer()
                    }
                }, {})
    }

    override fun onResume() {
        tryWithCatch({ videoView?.player?.onActivityResumed() })
        // This restarts the screen-saver countdown that onPause disposed.
        resetSaverTimer()
        resetTimer()
        super.onResume()
    }

    abstract fun hideController()

    abstract fun showController()

    fun release() {
        tryWithCatch({ videoView?.player?.release() })
    }

    override fun onBufferingUpdate(player: GiraffePlayer?, percent: Int) {
    }

    override fun onTargetStateChange(oldState: Int, newState: Int) {
    }

    override fun onPrepared(player: GiraffePlayer?) {
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (shouldResetTimer()) resetTimer()
        return super.onTouchEvent(event)
    }

    override fun onLazyLoadProgress(player: GiraffePlayer?, progress: Int) {
    }

    override fun onDestroy() {
        // The player is released and both countdowns are disposed before the superclass destroy,
        // so neither timer fires into a destroyed activity.
        release()
        disposable?.dispose()
        saverDisposable?.dispose()
        tryWithCatch({ videoView?.player?.onActivityDestroyed() })
        super.onDestroy()
    }

    override fun onLazyLoadError(player: GiraffePlayer?, message: String?) {
    }

    /**
     * Falls back to 0L only when the call throws. With no view or player, the safe calls yield
     * null instead.
     */
    val duration get() = tryWithCatch({ videoView?.player?.duration?.toLong() }, { 0L })

    val position get() = tryWithCatch({ videoView?.player?.currentPosition?.toLong() }, { 0L })

    val loadedPosition: Long? get() = 0L

    fun showScreenSaver() {
    }

    fun hideScreenSaver() {
    }

    override fun onError(player: GiraffePlayer?, what: Int, extra: Int): Boolean {
        // Returns false, so the error is reported as not handled here.
        hideLoader()
        return false
    }

    override fun onInfo(player: GiraffePlayer?, what: Int, extra: Int): Boolean {
        // Only three info codes act here. Rendering start and buffering end are both reported as
        // playing, and true is returned for every code.
        when (what) {
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> showLoader()
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                hideLoader()
                stateChanged(true)
            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                hideLoader()
                stateChanged(true)
            }
        }
        return true
    }

    /**
     * This is the player's pause callback, separate from the activity's onPause override.
     */
    override fun onPause(player: GiraffePlayer?) {
        stateChanged(false)
    }

    override fun onCompletion(player: GiraffePlayer?) {
        playbackCompleted()
    }

    override fun onSeekComplete(player: GiraffePlayer?) {
        seekCompleted()
    }

    override fun onStart(player: GiraffePlayer?) {
        stateChanged(true)
        hideLoader()
    }

    abstract fun hideLoader()

    abstract fun showLoader()

    override fun onPreparing(player: GiraffePlayer?) {
        showLoader()
    }

    abstract fun playbackCompleted()

    abstract fun seekCompleted()

    abstract fun stateChanged(isPlaying: Boolean)

    override fun onTimedText(player: GiraffePlayer?, text: IjkTimedText?) {
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        // The first matching height bound wins. For example, 720 gives HD, 1080 gives FHD, 2160
        // gives UHD and 2400 gives QHD. Width is not consulted.
        videoSizeChanged(when {
            height < 576 -> "SD"
            height < 1080 -> "HD"
            height < 1440 -> "FHD"
            height <= 2160 -> "UHD"
            else -> "QHD"
        })
    }

    abstract fun videoSizeChanged(resolution: String)
}
