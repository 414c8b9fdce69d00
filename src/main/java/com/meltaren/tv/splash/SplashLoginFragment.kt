/*
 * Collects a username and password in a leanback guided step. When both are filled it stores them
 * and replaces the content with LoginFragment.
 */
package com.meltaren.tv.splash

import android.os.Bundle
import android.support.v17.leanback.app.GuidedStepSupportFragment
import android.support.v17.leanback.widget.GuidanceStylist
import android.support.v17.leanback.widget.GuidedAction
import android.text.InputType
import android.widget.Toast

import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.data.UserInfo

/**
 * Credentials step stacked over SplashFragment by its Login action.
 */
class SplashLoginFragment : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance("Login", getString(R.string.app_name), "", null)
    }

    override fun onProvideTheme(): Int {
        return R.style.GuidedStepTheme
    }

    /**
     * The ids 1, 2 and 3 are looked up again by findActionById in onGuidedActionClicked, so they
     * must match there.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(context)
                .id(1)
                .title("Username")
                .editTitle("")
                .description("Username")
                .editable(true)
                .build()
        )
        actions.add(
            GuidedAction.Builder(context)
                .id(2)
                .title("Password")
                .editTitle("")
                .description("Password")
                .editable(true)
                .editInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .build()
        )
        actions.add(
            GuidedAction.Builder(context)
                .id(3)
                .title("Login")
                .build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // Clicks on the two text fields are ignored; only the Login action proceeds.
        if (action?.id != 3L) return
        // editTitle holds the typed text and starts empty, so an untouched field counts as blank.
        val username = findActionById(1).editTitle.toString()
        val password = findActionById(2).editTitle.toString()
        when {
            // The username is checked first, so when both fields are blank only the username
            // message shows.
            username.isBlank() -> Toast.makeText(context, "Please enter username", Toast.LENGTH_LONG).show()
            password.isBlank() -> Toast.makeText(context, "Please enter password", Toast.LENGTH_LONG).show()
            else -> {
                // The credentials are saved before LoginFragment replaces the content.
                Utils.saveUserInfo(UserInfo(username, password))
                fragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.content, LoginFragment())
                    ?.commit()
                // Closes the guided steps after the replacement has been queued.
                finishGuidedStepSupportFragments()
            }
        }
    }
}
