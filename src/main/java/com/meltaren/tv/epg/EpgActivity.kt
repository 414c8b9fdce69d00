/*
 * A full-screen programme guide that plays the chosen channel in a video view beside the guide.
 * onCreate hides the system bars, starts a once-a-second clock, makes this activity the
 * EPGViewer's click listener and subscribes to Cache.getAllEpg(). When the streams arrive, the
 * viewer gets them and the first one starts playing. playingStream holds the current choice: a
 * click on a different channel replaces it and calls playCurrentStream, and so does a valid PIN
 * typed into the password view. onDestroy stops the clock, disposes the subscription and releases
 * the cache.
 */
package com.meltaren.tv.epg

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import com.chaos.view.PinView
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.Utils
import com.meltaren.common.formatToPattern
import com.meltaren.common.gone
import com.meltaren.common.visible
import com.meltaren.data.Epg
import com.meltaren.data.Stream
import com.meltaren.epg.EPGClickListener
import com.meltaren.epg.EPGViewer
import com.meltaren.media.PlayerActivity
import com.meltaren.tv.player.LivePlayerActivity
import io.reactivex.disposables.Disposable
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import java.util.Timer
import java.util.TimerTask
import tcking.github.com.giraffeplayer2.VideoView

class EpgActivity : PlayerActivity(), EPGClickListener {
    private var disposable: Disposable? = null
    /**
     * Other classes can read the timer, but only this class sets it. It is created in onCreate and
     * cancelled in onDestroy.
     */
    var timer: Timer? = null
        private set

    override var playingStream: Stream? = null
    /**
     * Guide position of the last chosen channel. It stays -1 until a click or a load that has at
     * least one stream, and a load sets it to 0.
     */
    private var lastChannel: Int = -1
    /**
     * Holds the watcher added by showPasswordView so that the next call can remove it.
     */
    private var pinWatcher: TextWatcher? = null

    override fun shouldResetTimer(): Boolean {
        return false
    }

    override fun showLoader() {
        findViewById<ProgressBar>(R.id.loader)?.visible()
    }

    override fun hideLoader() {
        findViewById<ProgressBar>(R.id.loader)?.gone()
    }

    override fun showPasswordView() {
        findViewById<View>(R.id.passwordView)?.visible()
        // Each showing of the password view starts with an empty field.
        findViewById<PinView>(R.id.pinView)?.setText("")
        // The remote's keys go to the focused view: the PIN field while it is shown.
        findViewById<PinView>(R.id.pinView)?.requestFocus()
        // Each showing replaces the earlier watcher, so a valid PIN starts playback once.
        findViewById<PinView>(R.id.pinView)?.removeTextChangedListener(pinWatcher)
        findViewById<PinView>(R.id.pinView)?.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    s?.let {
                        // A valid PIN plays the current stream and hides the soft keyboard. The
                        // return then leaves only onTextChanged.
                        if (Utils.isValidPin(s.toString())) {
                            playCurrentStream(false)
                            (this@EpgActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                .hideSoftInputFromWindow(findViewById<PinView>(R.id.pinView).windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
                                return
                        } else {
                            // Text of four or more characters that is not a valid PIN is wiped, so
                            // the user can type again. For example, an invalid "1234" empties the
                            // field.
                            if (it.length >= 4) {
                                findViewById<PinView>(R.id.pinView)?.setText("")
                            }
                        }
                    }
                }
            }.also { pinWatcher = it }
        )
    }

    /**
     * This override, showController and videoSizeChanged have empty bodies on this screen.
     */
    override fun hideController() {

    }

    override fun showController() {

    }

    override fun videoSizeChanged(resolution: String) {

    }

    override fun onChannelClicked(channelPosition: Int, epgChannel: Stream?) {
        val playingId = playingStream?.streamId ?: -1
        // Clicking the channel that is already playing leaves the guide: playback stops, this
        // activity finishes, and the live player opens with that stream's id. Any other channel
        // replaces playingStream and plays here. When nothing is playing, playingId is -1.
        if (epgChannel != null && (playingId == epgChannel.streamId)) {
            stop()
            finish()
            startActivity(Intent(this, LivePlayerActivity::class.java).apply {
                // In this branch playingStream and epgChannel have the same streamId, so the live
                // player gets the clicked channel's id.
                putExtra("stream", playingStream?.streamId)
            })
        } else {
            lastChannel = channelPosition
            playingStream = epgChannel
            playCurrentStream()
        }
    }

    /**
     * Clicks on programmes and on the reset button have no effect here.
     */
    override fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?) {

    }

    override fun onResetButtonClicked() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)

        // Immersive sticky mode with fullscreen and hidden navigation keeps the bars hidden while
        // the guide is shown.
        window.decorView?.let {
            it.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            // The same flags are set again whenever the system changes UI visibility, so bars that
            // the system reveals are hidden once more.
            it.setOnSystemUiVisibilityChangeListener { _ ->
                it.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        }
        // The task runs on the timer's own thread, first at once and then every 1000 ms. It posts
        // the update to the TextView, so the text is changed on the UI thread.
        this.timer = Timer(false).apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    findViewById<TextView>(R.id.txtTime)?.post {
                        findViewById<TextView>(R.id.txtTime)?.text =
                            formatToPattern(System.currentTimeMillis(), "hh:mm a")
                    }
                }
            }, 0, 1000)
        }

        findViewById<EPGViewer>(R.id.viewer).setEPGClickListener(this)
        // A selected programme fills the title, description and time fields, and a null selection
        // clears all three. The time reads as start and stop in "hh:mm a", for example "08:00 PM -
        // 09:30 PM".
        findViewById<EPGViewer>(R.id.viewer).setEventSelectedListener { _, epgEvent ->
            if (epgEvent == null) {
                findViewById<TextView>(R.id.txtProgramTitle).text = ""
                findViewById<TextView>(R.id.txtProgramDescription).text = ""
                findViewById<TextView>(R.id.txtProgramTime).text = ""
            } else {
                findViewById<TextView>(R.id.txtProgramTitle).text = epgEvent.title
                findViewById<TextView>(R.id.txtProgramDescription).text = epgEvent.description
                findViewById<TextView>(R.id.txtProgramTime).text =
                    String.format(
                        "%s - %s",
                        formatToPattern(epgEvent.startTimestamp, "hh:mm a"),
                        formatToPattern(epgEvent.stopTimestamp, "hh:mm a")
                    )
            }
        }

        // Errors from the cache query are only printed, so the guide stays empty.
        disposable = Cache.getAllEpg().subscribe(
            { results ->
                results.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Stream>> { _, _ ->
                    // Do nothing.
                })
                findViewById<EPGViewer>(R.id.viewer)?.setData(results)
                // Only a result with at least one stream starts playback, using the first stream.
                // An empty result leaves playingStream null and lastChannel at -1.
                if (results.size > 0) {
                    lastChannel = 0
                    playingStream = results[0]
                    playCurrentStream()
                }
                // Redraws the guide once its data and the playing stream are set.
                findViewById<EPGViewer>(R.id.viewer)?.recalculateAndRedraw(
                    null,
                    true
                )

            },
            Throwable::printStackTrace
        )


        // Gives the layout's VideoView to the PlayerActivity base, which plays streams into it.
        setVideoView(findViewById<VideoView>(R.id.videoView))
    }

    /**
     * Key-up events are forwarded to the guide for navigation, and the method always returns
     * false. A null event throws only when the viewer is found.
     */
    override fun onKeyUP(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        findViewById<EPGViewer>(R.id.viewer)?.let {
            if (keyEvent != null) {
                it.onKeyUp(keyCode, keyEvent)
            } else {
                throw NullPointerException()
            }
        }
        return false
    }


    /**
     * Stops the clock and the cache subscription before the cache is released and the base class
     * tears down the player.
     */
    override fun onDestroy() {
        timer?.cancel()
        disposable?.dispose()
        Cache.release()
        super.onDestroy()
    }
}
