// Stand-in for giraffeplayer2's VideoView: holds the VideoInfo to play and its player; draws nothing.
package tcking.github.com.giraffeplayer2

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Each videoInfo call replaces player with a fresh one carrying its looping flag, or null when
 * given null.
 */
class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    internal var listener: PlayerListener? = null
    var videoInfo: VideoInfo? = null
        private set
    var player: GiraffePlayer? = null
        private set

    fun setPlayerListener(listener: PlayerListener) {
        this.listener = listener
    }

    fun videoInfo(videoInfo: VideoInfo?) {
        this.videoInfo = videoInfo
        player = videoInfo?.let { GiraffePlayer(this, it.looping) }
    }
}
