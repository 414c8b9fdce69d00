/*
 * Shows why the app could not reach its main screen, choosing the message from the user info saved
 * through Utils, and offers two ways out: the login screen or a fresh splash check. SplashActivity
 * saves the server's user record before opening this screen, so the saved status decides which
 * message appears.
 */
package com.meltaren.mobile.splash

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.formatToPattern
import com.meltaren.common.fromHtml
import kotlinx.android.synthetic.main.activity_error.*

class ErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        btnLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        btnRetry.setOnClickListener {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }

        val userInfo = Utils.getUserInfo()
        // Default second line, which only the expired branch replaces.
        txtMsg2.text = fromHtml(getString(R.string.welcome_message, getString(R.string.app_name)))
        txtContactUs.text = fromHtml(getString(R.string.contact_us))
        // Only with both credentials stored does the saved status matter; its comparisons ignore
        // case, so "expired" also matches.
        if (userInfo.username.isNotEmpty() && userInfo.password.isNotEmpty()) {
            if (userInfo.status.equals("Expired", true)) {
                txtMessage.text = fromHtml(getString(R.string.account_expired))
                // Fills the expired text with the username, password and expiry time, with expDate
                // multiplied by 1000 before it is formatted as day/month/year with 12-hour time.
                txtMsg2.text =
                        fromHtml(
                            getString(
                                R.string.account_expired_2,
                                userInfo.username,
                                userInfo.password,
                                formatToPattern(
                                    userInfo.expDate * 1000,
                                    "dd/MM/yyyy hh:mm a"
                                )
                            )
                        )
            } else if (userInfo.status.equals("Blocked", true)) {
                txtMessage.text = fromHtml(getString(R.string.account_blocked))
            } else {
                // Any other status, "Active" included, means the login did not go through for
                // another reason, so the server is reported unreachable.
                txtMessage.text = fromHtml(getString(R.string.server_not_accessible))
            }
        } else {
            // No stored credentials, so this plain string is set without fromHtml.
            txtMessage.text = getString(R.string.no_sub_found)
        }
    }
}
