/*
 * Sends launch to the TV main screen or the mobile splash screen, chosen by the isTV boolean
 * resource, then closes itself.
 */
package com.meltaren

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.meltaren.common.Utils
import com.meltaren.data.UserInfo
import com.meltaren.mobile.splash.SplashActivity
import com.meltaren.tv.TvMainActivity

class StartActivity : AppCompatActivity() {

    val user: UserInfo by lazy {
        Utils.getUserInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (resources.getBoolean(R.bool.isTV)) {
            startActivity(Intent(this, TvMainActivity::class.java))
        } else {
            startActivity(Intent(this, SplashActivity::class.java))
        }
        // Finishing drops this activity from the back stack, so Back from the next screen skips
        // it.
        finish()
    }
}
