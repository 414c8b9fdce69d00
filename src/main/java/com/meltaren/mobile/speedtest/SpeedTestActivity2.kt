/*
 * Shows a layout whose web view loads a fixed remote speed test page when the activity is created,
 * with no other logic.
 */
package com.meltaren.mobile.speedtest

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import com.meltaren.R

class SpeedTestActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test2)

        findViewById<WebView>(R.id.webview).loadUrl("http://speedtest.fdossena.com/")
    }
}
