/*
 * Collects a username and password and checks that neither is blank. It then saves them as the
 * user info and restarts SplashActivity, which does the server login and chooses the next screen.
 */
package com.meltaren.mobile.splash

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.data.UserInfo
import com.meltaren.mobile.MainActivity
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        btnLogin?.let {
            btnLogin.setOnClickListener {
                // Checks run in order, so only the first blank field gets an error at a time.
                when {
                    etUsername.text.toString().isBlank() -> etUsername.error =
                            "Please enter username"
                    etPassword.text.toString().isBlank() -> etPassword.error =
                            "Please enter password"
                    else -> tryLogin(etUsername.text.toString(), etPassword.text.toString())
                }
            }
        }
    }

    // Saves a UserInfo built from the typed credentials alone, which SplashActivity reads back
    // through Utils.getUserInfo. finish() removes this screen, so Back does not return to it.
    fun tryLogin(username: String, password: String) {
        Utils.saveUserInfo(UserInfo(username, password))
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    fun loginFailed() {
        Toast.makeText(this, "Login Failed. Please try again", Toast.LENGTH_LONG).show()
    }

    // Confirms with a long toast and then replaces this screen with MainActivity.
    fun loginSuccess() {
        Toast.makeText(this, "Login Success", Toast.LENGTH_LONG).show()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
