/*
 * Runs the live-TV playback screen: it starts with the stream whose id comes in the intent, shows
 * that channel's name, icon and current and next programme from Cache, and lets the remote change
 * channels. D-pad up and down step through channels through a one-second debounce timer, centre or
 * enter opens a category-filtered channel grid, and number keys build a channel number that is
 * jumped to after 1.5 seconds without input. Each Rx subscription is held in its own Disposable
 * field, replaced on each new request, and all are disposed in onDestroy before Cache.release().
 */
package com.meltaren.tv.player

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.Utils
import com.meltaren.common.formatToPattern
import com.meltaren.common.gone
import com.meltaren.common.isNumberCode
import com.meltaren.common.isVisible
import com.meltaren.common.toNumber
import com.meltaren.common.visible
import com.meltaren.data.Category
import com.meltaren.data.Stream
import com.meltaren.media.PlayerActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_player.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector

class LivePlayerActivity : PlayerActivity() {

    private val channelsAdapter by lazy {
        ChannelsAdapter()
    }

    /**
     * Each Disposable is disposed before it is reassigned, so only the latest timer or query of
     * its kind can deliver a result.
     */
    private var channelDisposable: Disposable? = null
    private var updateDisposable: Disposable? = null
    private var categoryDisposable: Disposable? = null
    private var gotoDisposable: Disposable? = null
    /**
     * Digits typed so far for a direct channel jump; 0 means no entry is in progress.
     */
    private var gotoNum = 0

    public override var playingStream: Stream? = null

    /**
     * Lazy because the synthetic recyclerCategories view exists only after setContentView; first
     * access is in setData, which onCreate reaches after the layout is set.
     */
    private val catAdapter by lazy {
        SlimAdapter.create()
                .register(com.meltaren.R.layout.category_item, SlimInjector<Category> { data, injector ->
                    injector
                    .text(R.id.txtCategoryName, data.categoryName)
                    .clicked(R.id.category_item) {
                        updateChannels(data.categoryId)
                    }
                }).attachTo<SlimAdapter>(recyclerCategories)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.meltaren.R.layout.activity_player)
        setVideoView(videoView)

        // A missing intent or extra both fall back to -1 before the Cache lookup.
        playingStream = Cache.getStream(intent?.getIntExtra("stream", -1) ?: -1)
        playCurrentStream()
        updateMediaInfo()
        addRowsFragment()
    }

    private fun addRowsFragment() {
        // Picking a channel in the grid debounces playback like the D-pad keys, then hides the
        // grid.
        channelsAdapter.itemClickListener = {
            playingStream = Cache.getStream(it)
            resetChannelTimer()
            updateMediaInfo()
            channelsContainer?.gone()
        }
        recyclerView.adapter = channelsAdapter
        // Six rows that scroll sideways; the snap helper settles scrolling on a whole column.
        recyclerView.layoutManager = GridLayoutManager(this, 6, GridLayoutManager.HORIZONTAL, false)
        LinearSnapHelper().attachToRecyclerView(recyclerView)

        recyclerCategories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        setData()
    }

    /**
     * Playback stops at once, but the new stream starts only after a second with no further
     * switch. For example, three up presses 400 ms apart dispose two timers, so only the third
     * channel plays.
     */
    private fun resetChannelTimer() {
        stop()
        channelDisposable?.dispose()
        channelDisposable = Single.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ playCurrentStream() }, {})
    }

    public fun updateMediaInfo() {
        // Programme fields are blanked first so a channel with no EPG entry does not keep the
        // previous channel's titles and progress.
        playingStream?.let {
            mediaInfo?.setChannelIcon(it.streamIcon)
            mediaInfo?.setChannelName("${it.num} - ${it.name}")
            mediaInfo?.setCurrentProgramProgress(0)
            mediaInfo?.setCurrentProgramTitle("")
            mediaInfo?.setNextProgramTitle("")

            val current = Cache.findCurrent(it.name, it.epgChannelId)
            val next = Cache.findUpcoming(it.name, it.epgChannelId)

            // Inside these blocks `it` is the programme entry, not the stream.
            current?.let {
                mediaInfo?.setCurrentProgramTitle(
                        String.format("%s - %s", formatToPattern(it.startTimestamp, "hh:mm a"), it.title))
                        mediaInfo?.setCurrentProgramProgress(it.getProgress())
            }

            next?.let {
                mediaInfo?.setNextProgramTitle(
                        String.format("%s - %s", formatToPattern(it.startTimestamp, "hh:mm a"), it.title))
            }
        }
    }

    /**
     * Back closes the grid. While the grid is hidden, up and down step channels, centre or enter
     * opens the grid, and digits start a number jump. Returning false passes unhandled keys on.
     */
    override fun onKeyUP(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && channelsContainer?.isVisible() == true) {
            channelsContainer?.gone()
            return true
        }

        if (channelsContainer?.isVisible() != true) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // With nothing playing, 0 is passed as the current number.
                playingStream = Cache.getNextStream(playingStream?.num ?: 0)
                resetChannelTimer()
                updateMediaInfo()
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                playingStream = Cache.getPreviousStream(playingStream?.num ?: 0)
                resetChannelTimer()
                updateMediaInfo()
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
				channelsContainer?.visible()
                // The position is read now, before the delayed scroll runs.
                val pos = channelsAdapter.findPosition(playingStream)
                // Scroll to the playing channel first, then focus its item once it is laid out
                recyclerView.postDelayed({
                    recyclerView.scrollToPosition(pos)
                    recyclerView.postDelayed({
                        recyclerView.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
                    }, 300)
                }, 300)

                return true
            } else {
                // While the PIN view shows, every remaining key is consumed so digits are not also
                // read as a channel number.
                if (passwordView?.isVisible() == true) return true
                // The `== false` test also skips number entry when passwordView is null.
                if (isNumberCode(keyCode) && passwordView?.isVisible() == false) {
                    gotoDigit(toNumber(keyCode))
                    return true
                }
            }
        }
        return false
    }

    public fun updateChannels(categoryId: Int) {
        // Disposing the earlier query keeps a slow result for an old category from overwriting the
        // grid after a newer category click.
        updateDisposable?.dispose()
        updateDisposable = Cache.getStreamsInCategory(categoryId.toLong())
                .subscribe({
                    channelsAdapter.updateData(it)
                    channelsAdapter.notifyDataSetChanged()
                }
                , {
                    it.printStackTrace()
                })
    }


    /**
     * Loads the category strip and, once it arrives, fills the channel grid by requesting category
     * id -1.
     */
    fun setData() {
        categoryDisposable?.dispose()
        categoryDisposable = Cache
                .getLiveCategories()
                .subscribe({
                    it?.let {
                        catAdapter.updateData(it)
                        updateChannels(-1)
                    }
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * The PIN field's watcher: each showing of the PIN view replaces it, so only one ever runs.
     */
    private var pinWatcher: TextWatcher? = null

    override fun showPasswordView() {
        passwordView?.visible()
        // The field is cleared and the old watcher removed before a new one is added, so repeated
        // showings never stack listeners.
        pinView?.setText("")
        pinView?.removeTextChangedListener(pinWatcher)
        pinView?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.also {
                    // A valid PIN resumes playback through playCurrentStream(false) after 500 ms
                    // and hides the soft keyboard. Otherwise, once four or more characters are
                    // typed, the field is cleared for a retry.
                    if (Utils.isValidPin(s.toString())) {
                        passwordView?.postDelayed({
                            playCurrentStream(false)
                        }, 500)
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE
                        ) as InputMethodManager
                        imm.hideSoftInputFromWindow(pinView.windowToken, 0)
                    } else if (s.length >= 4) {
                        pinView?.setText("")
                    }
                }
            }

        }.also { pinWatcher = it })
    }

    /**
     * Returns true only when both the PIN view and the channel grid are hidden; a null view yields
     * false.
     */
    override fun shouldResetTimer(): Boolean {
        return passwordView?.isVisible() == false && channelsContainer?.isVisible() == false
    }

    override fun videoSizeChanged(resolution: String) {
        txtResolution?.text = resolution
    }

    override fun showLoader() {
        loader?.visible()
    }

    override fun hideLoader() {
        loader?.gone()
    }

    override fun showController() {
        mediaInfo?.visible()
    }

    override fun hideController() {
        mediaInfo?.gone()
    }

    private fun gotoDigit(num: Int) {
        // -1 from toNumber is ignored, so nothing is reset.
        if (num == -1) return
        gotoDisposable?.dispose()
        // Append the digit while the entered number has fewer than 4 digits, otherwise start over
        if (gotoNum > 0 && gotoNum.toString().length < 4) {
            gotoNum = ("" + gotoNum + num).toInt()
        } else {
            gotoNum = num
        }

        txtGoto.text = String.format("Goto : %04d", gotoNum)
        txtGoto.visible()
        // Each digit restarts this 1.5 s timer. When it fires, the overlay is hidden, a nonzero
        // number is jumped to, and entry is reset.
        gotoDisposable = Single.timer(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    txtGoto.gone()
                    txtGoto.text = ""
                    if (gotoNum > 0)
                        gotoChannel(gotoNum)
                    gotoNum = 0
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Starts playback at once, with no debounce, and shows a toast when no stream has that number.
     */
    private fun gotoChannel(num: Int) {
        val stream = Cache.getStreamByNumber(num)
        stream?.let {
            playingStream = it
            playCurrentStream()
            updateMediaInfo()
        } ?: run {
            Toast.makeText(this, "Channel not found", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Pending timers and queries are disposed before Cache is released, so none can fire into
        // a destroyed activity.
        channelDisposable?.dispose()
        updateDisposable?.dispose()
        categoryDisposable?.dispose()
        gotoDisposable?.dispose()
        Cache.release()
        super.onDestroy()
    }
}
