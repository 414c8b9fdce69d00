/*
 * Runs a live-channel player screen on top of MobilePlayerActivity's hooks. setupView inflates the
 * layout, reads the "category" and "stream" intent extras, resolves the stream through Cache and
 * starts playback. It then fills a ViewPager with info, related-channel and EPG fragments. The
 * next and previous buttons and the related list's click callback all follow the same sequence:
 * replace playingStream, call playCurrentStream, then updatePages so the fragments and title match
 * the new stream. The fragments are created lazily, so they are built with whatever stream id and
 * category are set at their first access.
 */
package com.meltaren.mobile.live

import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.gone
import com.meltaren.common.visible
import com.meltaren.data.Stream
import com.meltaren.mobile.MobilePlayerActivity
import tcking.github.com.giraffeplayer2.VideoView

class MobileLiveActivity : MobilePlayerActivity() {
    override fun videoSizeChanged(resolution: String) {
        infoFragment.setResolution(resolution)
    }

    override fun showController() {
        findViewById<ConstraintLayout>(R.id.liveController)?.visible()
    }

    override fun hideController() {
        findViewById<ConstraintLayout>(R.id.liveController)?.gone()
    }

    override fun showLoader() {
        findViewById<ProgressBar>(R.id.loader)?.visible()
    }

    override fun hideLoader() {
        findViewById<ProgressBar>(R.id.loader)?.gone()
    }

    override fun setupController(container: ViewGroup) {
        container.addView(layoutInflater.inflate(R.layout.mobile_controller, container, false))
        findViewById<ImageView>(R.id.btnNext).setOnClickListener {
            // When nothing is playing, num falls back to 0, so Cache picks the neighbour of
            // position 0.
            playingStream = Cache.getNextStream(playingStream?.num ?: 0)
            playCurrentStream()
            updatePages()
        }
        findViewById<ImageView>(R.id.btnPrevious).setOnClickListener {
            playingStream = Cache.getPreviousStream(playingStream?.num ?: 0)
            playCurrentStream()
            updatePages()
        }
        findViewById<ImageView>(R.id.imgSwitchFull).setOnClickListener {
            changeOrientation(true)
        }
    }

    override fun setupVideo(container: ViewGroup) {
        val view = VideoView(this)
        view.id = R.id.videoView
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setVideoView(view)
    }

    override fun setupView(container: ViewGroup) {
        container.addView(layoutInflater.inflate(R.layout.activity_mobile_live, container, false))
        setupPlayer()
        setupViewPager()
    }

    /**
     * Returns false for every key-up, reporting none of them as handled.
     */
    override fun onKeyUP(keyCode: Int, event: KeyEvent?): Boolean =false
    private var category :Long = -1
    private fun setupPlayer() {
        // category must be set before the next line, because reading relatedFragment there creates
        // it lazily with the category current at that moment.
        category = intent?.getLongExtra("category", -1) ?: -1
        relatedFragment.channelSelected = channelSelected
        playingStream = Cache.getStream(intent?.getIntExtra("stream", -1) ?: -1)
        findViewById<TextView>(R.id.txtVideoTitle)?.text = "${playingStream?.num}-${playingStream?.name}"
        playCurrentStream()
    }

    /**
     * Passed to the related list, which calls it with a row's streamId; it performs the same
     * switch-and-refresh sequence as the next and previous buttons.
     */
    private var channelSelected: (streamId: Int) -> Unit = { streamId ->
        playingStream = Cache.getStream(streamId)
        playCurrentStream()
        updatePages()
    }

    override var playingStream: Stream? = null

    /**
     * Built once on first access with the stream id current then (0 if none); later switches reach
     * it only through updatePages.
     */
    private val infoFragment: InfoFragment by lazy { InfoFragment.create(playingStream?.streamId ?: 0) }
    private val relatedFragment: RelatedFragment by lazy { RelatedFragment.create(playingStream?.streamId ?: 0, category) }
    private val epgFragment: EpgFragment by lazy { EpgFragment.create(playingStream?.streamId ?: 0) }

    private fun updatePages() {
        // Uses -1 rather than 0 when no stream is set, unlike the lazy creators above.
        infoFragment.updateInfo(playingStream?.streamId ?: -1)
        relatedFragment.setSelection(playingStream?.streamId ?: -1)
        epgFragment.updateStream(playingStream?.streamId ?: -1)
        findViewById<TextView>(R.id.txtVideoTitle)?.text = "${playingStream?.num}-${playingStream?.name}"
    }

    private fun setupViewPager() {
        findViewById<ViewPager>(R.id.viewPager)?.let { viewPager ->
            val adapter = LivePagerAdapter(supportFragmentManager)
            // Page order is info, related, EPG; the adapter receives the same lazy instances that
            // updatePages refreshes.
            adapter.updatePages(arrayListOf(infoFragment, relatedFragment, epgFragment))
            viewPager.adapter = adapter
        }
    }
}
