/*
 * An activity version of the same clock. It shows the screen-saver layout full screen with the
 * time and date, refreshes the time every 1000 ms, and closes on the first key release.
 */
package com.meltaren.tv.screensaver

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.meltaren.R
import com.meltaren.common.formatToPattern
import com.meltaren.common.now
import java.util.Timer
import kotlin.concurrent.timer

class ScreenSaverActivity :AppCompatActivity() {

     var timer: Timer?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_saver)
        // Keep the status and navigation bars hidden
        with(window?.decorView){
            this?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            this?.setOnSystemUiVisibilityChangeListener {
                this?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
        // Ticks start at once on a timer thread. Each tick posts the update to the UI thread
        // through the time field.
        timer =  timer(period = 1000){
            findViewById<TextView>(R.id.txtTime).post {
                findViewById<TextView>(R.id.txtTime).text = now().formatToPattern("hh:mm a")
            }
        }
        findViewById<TextView>(R.id.txtTime).text = now().formatToPattern("hh:mm a")
        findViewById<TextView>(R.id.txtDate).text = now().formatToPattern("EEEEE,MMMMM dd")
    }

    /**
     * Any key release ends the screen saver and is reported as handled.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        finish()
        return true
    }

    /**
     * This cancels the timer so its thread stops posting after the activity is gone.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
