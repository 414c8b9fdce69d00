/*
 * Builds the mobile player screen from three containers, which subclasses fill through the setup
 * hooks called in onCreate. It switches between two layouts. In portrait, a 16:9 video sits above
 * the visible content frame. In landscape, the video fills the parent, the content frame is hidden
 * and the system bars stay hidden. The class also drives the PIN entry behind the password view: a
 * valid PIN replays the current stream without the password check. changeOrientation runs on
 * create and on every configuration change; with toggle true it first requests the opposite
 * orientation.
 */
package com.meltaren.mobile

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.chaos.view.PinView
import com.jakewharton.rxbinding2.view.RxView
import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.gone
import com.meltaren.common.isVisible
import com.meltaren.common.visible
import com.meltaren.media.PlayerActivity

abstract class MobilePlayerActivity : PlayerActivity() {

    /**
     * Holds the watcher added by the latest showPasswordView call, so the next call can remove it
     * and only one watcher stays attached.
     */
    private var pinWatcher: TextWatcher? = null

    abstract fun setupVideo(container: ViewGroup)
    abstract fun setupController(container: ViewGroup)
    abstract fun setupView(container: ViewGroup)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the lookups below, since the three containers live in
        // mobile_player.
        setContentView(R.layout.mobile_player)

        setupVideo(findViewById<FrameLayout>(R.id.videoContainer))
        setupController(findViewById<FrameLayout>(R.id.controllerContainer))
        setupView(findViewById<FrameLayout>(R.id.contentFrame))

        changeOrientation(false)
    }

    /**
     * Returns true only when the password view exists and is hidden; while PIN entry is shown, or
     * the view is missing, it returns false.
     */
    override fun shouldResetTimer(): Boolean {
        val passwordView = findViewById<View>(R.id.passwordView)
        return passwordView != null && !passwordView.isVisible()
    }

    override fun showPasswordView() {
        findViewById<View>(R.id.passwordView)?.visible()
        findViewById<PinView>(R.id.pinView)?.setText("")

        // One watcher at a time: the one from an earlier showing is removed.
        findViewById<PinView>(R.id.pinView)?.removeTextChangedListener(pinWatcher)
        findViewById<PinView>(R.id.pinView)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                // A null text is ignored.
                val pass = text ?: return

                // A valid PIN hides the password view through playCurrentStream(false), starts the
                // stream and hides the keyboard. An invalid entry of four or more characters is
                // cleared. That clear calls this method again with empty text, which has length 0
                // and changes nothing.
                if (Utils.isValidPin(pass.toString())) {
                    playCurrentStream(false)
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<PinView>(R.id.pinView).windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
                } else if (pass.length >= 4) {
                    findViewById<PinView>(R.id.pinView)?.setText("")
                }
            }
        }.also { pinWatcher = it })
    }

    /**
     * The layout is reapplied from the new configuration before super runs.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        changeOrientation(false)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * With toggle true, the opposite orientation is only requested here; the layout below still
     * follows the current configuration. For example, in portrait with toggle true the portrait
     * layout is applied again now. The landscape layout follows when onConfigurationChanged calls
     * back with false.
     */
    fun changeOrientation(toggle: Boolean) {
        val orientation = resources.configuration.orientation
        if (toggle) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The USER_ orientation constants need API 18 and up; older devices get the
                // SENSOR_ variants.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }

            // Hand orientation back to the user once auto-rotate is enabled
            findViewById<FrameLayout>(R.id.contentFrame)?.postDelayed({
                // A missing setting reads as 0, so the forced orientation stays unless auto-rotate
                // is on after the 3000 ms delay.
                if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                }
            }, 3000)

        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<FrameLayout>(R.id.contentFrame).visible()
            portrait()
        } else {
            findViewById<FrameLayout>(R.id.contentFrame).gone()
            fullscreen()
        }
    }

    /**
     * Clearing removes every constraint on videoContainer; pinning it to all four parent edges
     * then stretches it over the whole layout.
     */
    fun fullscreen() {
        val set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.activity_mobile))

        set.clear(R.id.videoContainer)

        set.connect(R.id.videoContainer, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        set.connect(R.id.videoContainer, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        set.connect(R.id.videoContainer, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(R.id.videoContainer, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

        set.applyTo(findViewById<ConstraintLayout>(R.id.activity_mobile))

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

        // Any visibility change, such as bars shown by a swipe, reapplies the immersive flags so
        // the bars hide again; portrait() removes this listener by setting null.
        RxView.systemUiVisibilityChanges(window.decorView)
                .subscribe {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                }
    }

    /**
     * With only left and right pinned and a 16:9 ratio, height follows width; for example, a width
     * of 1280 px gives a height of 720 px.
     */
    fun portrait() {
        val set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.activity_mobile))

        set.clear(R.id.videoContainer)
        set.setDimensionRatio(R.id.videoContainer, "16:9")

        set.connect(R.id.videoContainer, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        set.connect(R.id.videoContainer, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)

        set.applyTo(findViewById<ConstraintLayout>(R.id.activity_mobile))

        // Zero clears the immersive flags, so the system bars show again.
        window.decorView.systemUiVisibility = 0
        window.decorView.setOnSystemUiVisibilityChangeListener(null)
    }

}
