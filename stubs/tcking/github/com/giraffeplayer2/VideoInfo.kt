// Stand-in for giraffeplayer2's VideoInfo: what to play (its Uri) and how.
package tcking.github.com.giraffeplayer2

import android.net.Uri

/**
 * Options keep insertion order; setAspectRatio returns this for chaining, setLooping does not.
 */
class VideoInfo(val uri: Uri) {
    val options = ArrayList<Option>()
    var retryInterval = 0
    var aspectRatio = AR_MATCH_PARENT
        @JvmName("assignAspectRatio") set
    internal var looping = false

    fun addOption(option: Option) {
        options.add(option)
    }

    fun setAspectRatio(aspectRatio: Int): VideoInfo {
        this.aspectRatio = aspectRatio
        return this
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    companion object {
        const val AR_MATCH_PARENT = 3
    }
}
