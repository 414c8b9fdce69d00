// Stand-in for giraffeplayer2's PlayerListener: the player's callbacks the project implements.
package tcking.github.com.giraffeplayer2

import tv.danmaku.ijk.media.player.IjkTimedText

/**
 * All seventeen callbacks are abstract here, so an implementer must override each one, and every
 * player argument is nullable.
 */
interface PlayerListener {
    fun onPrepared(player: GiraffePlayer?)
    fun onBufferingUpdate(player: GiraffePlayer?, percent: Int)
    fun onInfo(player: GiraffePlayer?, what: Int, extra: Int): Boolean
    fun onCompletion(player: GiraffePlayer?)
    fun onSeekComplete(player: GiraffePlayer?)
    fun onError(player: GiraffePlayer?, what: Int, extra: Int): Boolean
    fun onPause(player: GiraffePlayer?)
    fun onRelease(player: GiraffePlayer?)
    fun onStart(player: GiraffePlayer?)
    fun onTargetStateChange(oldState: Int, newState: Int)
    fun onCurrentStateChange(oldState: Int, newState: Int)
    fun onDisplayModelChange(oldModel: Int, newModel: Int)
    fun onPreparing(player: GiraffePlayer?)
    fun onTimedText(player: GiraffePlayer?, text: IjkTimedText?)
    fun onLazyLoadProgress(player: GiraffePlayer?, progress: Int)
    fun onLazyLoadError(player: GiraffePlayer?, message: String?)
    fun onVideoSizeChanged(width: Int, height: Int)
}
