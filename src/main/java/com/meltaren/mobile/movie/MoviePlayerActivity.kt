/*
 * Plays one movie stream, chosen by the "stream" id in the intent, and shows its details.
 * setupView inflates the layout, then runs setupPlayer and setupInfo in that order, because
 * setupInfo reads the playingStream that setupPlayer looks up in Cache. Playback uses the stream's
 * URL built from the stored user and server info. The extra details are fetched on the io
 * scheduler and written to the views on the main thread.
 */
package com.meltaren.mobile.movie

import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.api.XCodesAdapter
import com.meltaren.common.Utils
import com.meltaren.data.Stream
import com.meltaren.mobile.MobileVodPlayerActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import tcking.github.com.giraffeplayer2.VideoInfo

class MoviePlayerActivity : MobileVodPlayerActivity() {
    private var disposable: Disposable? = null

    private var playingStream: Stream? = null

    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }

    override fun setupView(container: ViewGroup) {
        layoutInflater.inflate(R.layout.activity_mobile_movie, container, false)
            .also { container.addView(it) }

        setupPlayer()
        setupInfo()
    }

    private fun setupPlayer() {
        // A missing extra gives -1, which is then passed to Cache.getStream.
        playingStream = Cache.getStream(intent?.getIntExtra("stream", -1) ?: -1)

        // With no stream found, nothing is started.
        playingStream?.channelUrl(user, server)?.let { VideoInfo(Uri.parse(it)) }
            ?.setAspectRatio(VideoInfo.AR_MATCH_PARENT)
            ?.also { start(it) }

        // With no stream, the title is set to an empty string.
        setVideoTitle(playingStream?.name ?: "")
    }

    private fun setupInfo() {
        val imgPoster = findViewById<ImageView>(R.id.imgPoster)
        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        txtTitle.text = playingStream?.name

        Glide
            .with(this)
            .load(playingStream?.streamIcon)
            .into(imgPoster)

        // With no stream, -1 is sent as the VOD id. The subscription is kept so that onDestroy can
        // cancel it.
        disposable = XCodesAdapter.create(user.username, user.password)
            .getVodInfo(playingStream?.streamId ?: -1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                info.info?.let {
                    findViewById<TextView>(R.id.txtYear).text = it.releasedate

                    findViewById<TextView>(R.id.txtDescription).text = it.plot
                    findViewById<TextView>(R.id.txtGenres).text = it.genre
                    findViewById<TextView>(R.id.txtStarring).text = it.cast
                    findViewById<TextView>(R.id.txtDirectedBy).text = it.director
                }
            }, {
                it.printStackTrace()
            })
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }
}
