// Stand-in for ijkplayer's IjkTimedText (subtitle text); never produced here.
package tv.danmaku.ijk.media.player

/**
 * The body is empty, while ijkplayer's class carries the subtitle text and its bounds.
 */
class IjkTimedText
