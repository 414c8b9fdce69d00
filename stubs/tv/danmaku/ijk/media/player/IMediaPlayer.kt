// Stand-in for ijkplayer's IMediaPlayer: the info codes the project reads.
package tv.danmaku.ijk.media.player

object IMediaPlayer {
    const val MEDIA_INFO_VIDEO_RENDERING_START = 3
    const val MEDIA_INFO_BUFFERING_START = 701
    const val MEDIA_INFO_BUFFERING_END = 702
}
