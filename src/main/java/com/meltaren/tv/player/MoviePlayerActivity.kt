/*
 * Plays one cached movie in the full-screen player. It reads an integer stream id from the
 * launching intent and looks the stream up in Cache. It shows the stream's name as the title,
 * starts its channel URL stretched to fill the view, and releases Cache when destroyed.
 */
package com.meltaren.tv.player

import android.net.Uri
import android.os.Bundle
import com.meltaren.api.Cache
import com.meltaren.common.Utils
import com.meltaren.data.Stream
import tcking.github.com.giraffeplayer2.VideoInfo

class MoviePlayerActivity : VodPlayerActivity() {

    private var playingStream: Stream? = null

    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the intent or its extra is missing, -1 is passed to Cache.getStream.
        val id = intent?.getIntExtra("stream", -1) ?: -1
        playingStream = Cache.getStream(id)

        setVideoTitle(playingStream?.name ?: "")

        val videoInfo = VideoInfo(Uri.parse(playingStream?.channelUrl(user, server)))
                .apply { aspectRatio = VideoInfo.AR_MATCH_PARENT }

        start(videoInfo)
    }

    override fun onDestroy() {
        Cache.release()
        super.onDestroy()
    }

}
