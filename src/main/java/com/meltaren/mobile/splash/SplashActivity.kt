/*
 * Runs at startup and logs in with the saved credentials through XCodesAdapter. The request runs
 * on the IO scheduler and its result comes back on the main thread. Every outcome opens either
 * MainActivity or ErrorActivity and finishes this screen. Saving the returned user info lets
 * ErrorActivity explain the failure from its status.
 */
package com.meltaren.mobile.splash

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.meltaren.R
import com.meltaren.api.XCodesAdapter
import com.meltaren.common.Utils
import com.meltaren.data.UserInfo
import com.meltaren.mobile.MainActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SplashActivity : AppCompatActivity() {
    /**
     * Read from Utils once, on first use in onCreate.
     */
    val user: UserInfo by lazy {
        Utils.getUserInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Missing credentials skip the network, and ErrorActivity then shows the no-subscription
        // message.
        if (user.username.isBlank() || user.password.isBlank()) {
            loginFailed()
            return
        } else {
            XCodesAdapter.create(user.username, user.password).login()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    response?.userInfo?.let { ui ->
                        if (ui.auth == 0) {
                            // A failed login does not save anything, so ErrorActivity sees the
                            // previously stored status.
                            loginFailed()
                        } else if (ui.status != "Active") {
                            // The non-active record is saved so ErrorActivity can report an
                            // expired or blocked account.
                            Utils.saveUserInfo(ui)
                            loginFailed()
                        } else {
                            Utils.saveUserInfo(ui)
                            // Only an active login stores the server info.
                            Utils.saveServerInfo(response.serverInfo!!)
                            loginSuccess()
                        }
                    } ?: loginFailed()
                }, { error ->
                    loginFailed()
                    // A request error also leads to ErrorActivity.
                    error.printStackTrace()
                })
        }
    }

    /**
     * Both exits finish the splash, so Back does not return to it.
     */
    fun loginFailed() {
        startActivity(Intent(this, ErrorActivity::class.java))
        finish()
    }

    fun loginSuccess() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
