/*
 * A full-screen clock view that inflates the screen-saver layout into itself, hides the system
 * bars and shows the time and date. After inflation, a background timer refreshes the time every
 * 1000 ms until the view leaves the window.
 */
package com.meltaren.tv.screensaver

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.meltaren.R
import com.meltaren.common.formatToPattern
import com.meltaren.common.now
import java.util.Timer
import kotlin.concurrent.timer

class ScreenSaver :FrameLayout{

     var timer: Timer?= null

    constructor(ctx: Context?) : super(ctx)

    constructor(ctx: Context?, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context?, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes)

    init {
       View.inflate(context,R.layout.activity_screen_saver,this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Keep the status and navigation bars hidden
        systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // The listener re-applies the immersive flags whenever the system changes them, for
        // example when a bar is revealed.
        setOnSystemUiVisibilityChangeListener {
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        }
        // The timer runs on its own thread, so the text is set through post on the UI thread. The
        // first tick fires at once, and the lines below also fill both fields directly.
        timer =  timer(period = 1000){
            findViewById<TextView>(R.id.txtTime).post {
                findViewById<TextView>(R.id.txtTime).text = now().formatToPattern("hh:mm a")
            }
        }
         findViewById<TextView>(R.id.txtTime).text = now().formatToPattern("hh:mm a")
         findViewById<TextView>(R.id.txtDate).text = now().formatToPattern("EEEEE,MMMMM dd")
    }

    /**
     * This stops the ticking thread. Without it, the timer would keep posting to a detached view.
     */
    override fun onDetachedFromWindow() {
        timer?.cancel()
        super.onDetachedFromWindow()
    }
}
