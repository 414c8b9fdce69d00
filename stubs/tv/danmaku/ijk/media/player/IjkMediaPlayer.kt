// Stand-in for ijkplayer's IjkMediaPlayer: the option categories and pixel format the project reads.
package tv.danmaku.ijk.media.player

object IjkMediaPlayer {
    const val OPT_CATEGORY_FORMAT = 1
    const val OPT_CATEGORY_CODEC = 2
    const val OPT_CATEGORY_PLAYER = 4
    const val SDL_FCC_RV32 = 0x32335652
}
