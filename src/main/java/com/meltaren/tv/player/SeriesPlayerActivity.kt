/*
 * Plays one series episode whose URL arrives directly as the "series" intent string, with no Cache
 * lookup. The intent's "title" string becomes the video title and playback starts stretched to
 * fill the view.
 */
package com.meltaren.tv.player

import android.net.Uri
import android.os.Bundle
import com.meltaren.api.Cache
import com.meltaren.common.Utils
import tcking.github.com.giraffeplayer2.VideoInfo

class SeriesPlayerActivity : VodPlayerActivity() {

    private var streamUrl: String? = null
    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }

    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        streamUrl = intent?.getStringExtra("series")
        title = intent.getStringExtra("title")

        setVideoTitle(title)

        val videoInfo = VideoInfo(Uri.parse(streamUrl))
                .apply { aspectRatio = VideoInfo.AR_MATCH_PARENT }

        start(videoInfo)
    }

    override fun onDestroy() {
        // Cache is released before the parent's teardown, in the same order as the movie player.
        Cache.release()
        super.onDestroy()
    }

}
