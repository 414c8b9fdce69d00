// Stand-in for giraffeplayer2's GiraffePlayer: a player state machine that decodes nothing and reports to the PlayerListener.
package tcking.github.com.giraffeplayer2

class GiraffePlayer internal constructor(private val view: VideoView, private var looping: Boolean) {
    private var prepared = false
    private var released = false
    private var resumeOnActivity = false
    var isPlaying = false
        private set
    var currentPosition = 0
        private set
    /** Nothing is decoded, so the length is unknown (0) unless set from outside. */
    var duration = 0

    private val listener get() = if (released) null else view.listener

    fun start() {
        if (released || isPlaying) return
        if (!prepared) {
            listener?.onPreparing(this)
            prepared = true
            listener?.onPrepared(this)
        }
        isPlaying = true
        listener?.onStart(this)
    }

    fun pause() {
        if (!isPlaying) return
        isPlaying = false
        listener?.onPause(this)
    }

    fun stop() {
        isPlaying = false
        prepared = false
    }

    fun release() {
        stop()
        released = true
    }

    /**
     * A real player seeks in the background and reports onSeekComplete later. This stub reports it
     * at once, and currentPosition never advances on its own because nothing is decoded.
     */
    fun seekTo(msec: Int) {
        currentPosition = msec
        listener?.onSeekComplete(this)
        if (duration in 1..currentPosition) {
            if (looping) {
                currentPosition = 0
            } else {
                isPlaying = false
                listener?.onCompletion(this)
            }
        }
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun onActivityPaused() {
        resumeOnActivity = isPlaying
        pause()
    }

    fun onActivityResumed() {
        if (resumeOnActivity) start()
    }

    fun onActivityDestroyed() {
        release()
    }
}
