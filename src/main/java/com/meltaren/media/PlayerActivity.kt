/*
 * Adds stream playback with automatic restart on top of AbstractPlayerActivity. playCurrentStream
 * builds a looping VideoInfo from the playing stream's channel url and starts it. For category 19
 * streams it instead stops playback and shows the password view. Completion and seek callbacks
 * schedule a restart five seconds later through the one shared retryDisposable. Each new play,
 * pause and destroy disposes that disposable first, so at most one restart is pending.
 */
package com.meltaren.media

import android.net.Uri
import android.view.View
import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.gone
import com.meltaren.common.tryWithCatch
import com.meltaren.data.Stream
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tcking.github.com.giraffeplayer2.Option
import tcking.github.com.giraffeplayer2.VideoInfo
import tcking.github.com.giraffeplayer2.VideoView
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER

abstract class PlayerActivity : AbstractPlayerActivity() {

    val user by lazy { Utils.getUserInfo() }
    val server by lazy { Utils.getServerInfo() }

    private var retryDisposable: Disposable? = null

    private var retryCount = 0L

    abstract var playingStream: Stream?

    override fun playbackCompleted() {
        retry()
    }

    /**
     * The player is stopped before the restart is scheduled, as after completion.
     */
    override fun seekCompleted() {
        tryWithCatch {
            findViewById<VideoView>(R.id.videoView)?.player?.stop()
        }

        retry()
    }

    override fun stateChanged(isPlaying: Boolean) {
        if (isPlaying) {
            retryCount = 0L
        }
    }

    /**
     * The password check is bypassed only when false is passed, as the PIN watcher does after a
     * valid PIN.
     */
    fun playCurrentStream(shouldForcePassword: Boolean = true) {

        // A pending restart is cancelled so it cannot fire over the stream started here.
        retryDisposable?.dispose()

        if (playingStream?.categoryId == 19L && shouldForcePassword) {
            tryWithCatch {
                findViewById<VideoView>(R.id.videoView)?.player?.stop()
            }

            hideLoader()
            showPasswordView()
            return
        }

        findViewById<View>(R.id.passwordView)?.gone()
        // Past either end of the channel list nothing is playing: there is no url to start.
        val url = playingStream?.channelUrl(user, server) ?: return
        val videoInfo = VideoInfo(Uri.parse(url))
        videoInfo.setAspectRatio(VideoInfo.AR_MATCH_PARENT)
        videoInfo.addOption(Option.create(OPT_CATEGORY_PLAYER, "seekable", 0L))
        videoInfo.setLooping(true)
        start(videoInfo)
    }

    abstract fun showPasswordView()

    override fun onPause() {
        super.onPause()
        // No restart while paused: onResume plays the current stream again.
        retryDisposable?.dispose()
        tryWithCatch {
            stop()
            release()
        }
    }

    override fun onResume() {
        super.onResume()
        tryWithCatch {
            playCurrentStream()
        }
    }

    /**
     * Disposing the earlier timer keeps only the latest restart pending; a timer error is ignored
     * by the empty handler.
     */
    private fun retry() {
        retryDisposable?.dispose()
        retryDisposable = Single.timer(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ start() }, {})
    }

    /**
     * Disposed before super so the timer cannot fire on a destroyed activity.
     */
    override fun onDestroy() {
        retryDisposable?.dispose()
        super.onDestroy()
    }
}
