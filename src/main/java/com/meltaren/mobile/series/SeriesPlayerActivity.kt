/*
 * Plays the episodes of one series, with an overview tab and a season tab under the player.
 * setupView reads the series id and then builds the pager, whose lazy fragments take that id. When
 * SeasonFragment reports an episode, selectedListener starts its stream, built from the user and
 * server info, and shows its title.
 */
package com.meltaren.mobile.series

import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.ViewGroup
import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.data.Episode
import com.meltaren.data.ServerInfo
import com.meltaren.data.UserInfo
import com.meltaren.mobile.MobileVodPlayerActivity
import tcking.github.com.giraffeplayer2.VideoInfo

class SeriesPlayerActivity: MobileVodPlayerActivity() {

    private val user: UserInfo by lazy {
        Utils.getUserInfo()
    }
    private val server: ServerInfo by lazy {
        Utils.getServerInfo()
    }

    private var selectedEpisode: Episode? = null
    /**
     * Stays -1 until setupView reads the extra, and also when the intent lacks it.
     */
    private var series = -1

    private val overviewFragment: OverviewFragment by lazy {
        OverviewFragment.create(series)
    }

    /**
     * The video fills its parent, and a null episode leaves the title empty.
     */
    private val selectedListener = { episode: Episode? ->
        selectedEpisode = episode
        start(VideoInfo(Uri.parse(selectedEpisode?.channelUrl(user, server))).apply {
            this.setAspectRatio(VideoInfo.AR_MATCH_PARENT)
        })
        setVideoTitle(selectedEpisode?.title ?: "")
    }

    private val seasonFragment: SeasonFragment by lazy {
        SeasonFragment.create(series).apply {
            episodeSelected = selectedListener
        }
    }

    override fun setupView(container: ViewGroup) {
        container.addView(layoutInflater.inflate(R.layout.activity_series_player, container, false))
        // Must run before setupViewPager, because the lazy fragments read series on first access
        // and would otherwise be built with -1.
        series = intent?.getIntExtra("series", -1) ?: -1
        setupPlayer()
        setupViewPager()
    }

    private fun setupViewPager() {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager?.apply {
            adapter = SeriesPagerAdapter(supportFragmentManager).apply {
                updatePages(arrayListOf<Fragment>(overviewFragment, seasonFragment))
            }
        }
    }

    private fun setupPlayer() {
    }
}
