/*
 * Shows a welcome title, then signs in with the stored credentials and sends the user either to
 * the main screen or to the splash guided step. onViewCreated starts the login request and checks
 * its reply. An auth of 0, or a status other than "Active", goes to loginFailed. Only an active
 * account stores its server info and goes to loginSuccess. Both navigation methods store
 * themselves in pending while the state is saved, and onResume replays them. onDestroy disposes
 * the subscription.
 */
package com.meltaren.tv.splash

import android.os.Bundle
import android.support.v17.leanback.app.GuidedStepSupportFragment
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.meltaren.R
import com.meltaren.api.XCodesAdapter
import com.meltaren.common.Utils
import com.meltaren.data.UserInfo
import com.meltaren.tv.main.MainFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LoginFragment : Fragment() {

    /**
     * Read lazily, the first time onViewCreated asks for the credentials.
     */
    val user: UserInfo by lazy { Utils.getUserInfo() }
    private var disposable: Disposable? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtTitle)?.text =
            getString(R.string.welcome_to_app, getString(R.string.app_name))
        // The request runs on an IO thread, and its reply arrives on the main thread, where views
        // and fragment transactions may be touched.
        disposable = XCodesAdapter.create(user.username, user.password).login()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loginData ->
                loginData?.userInfo?.let { userInfo ->
                    if (userInfo.auth == 0) {
                        // An auth of 0 saves nothing here, so the splash step reads whatever user
                        // info was stored before.
                        loginFailed()
                    } else {
                        // The status check is case-sensitive, so "active" also takes the failure
                        // branch.
                        if (userInfo.status != "Active") {
                            // Saved even though login fails, so the splash screen's status
                            // messages, built from Utils.getUserInfo(), can reflect this account.
                            Utils.saveUserInfo(userInfo)
                            loginFailed()
                        } else {
                            Utils.saveUserInfo(userInfo)
                            Utils.saveServerInfo(loginData.serverInfo!!)
                            loginSuccess()
                        }
                    }
                }
            }, { throwable ->
                loginFailed()
                throwable.printStackTrace()
            })
    }

    override fun onDestroy() {
        // Disposing stops the reply callbacks from running on a destroyed fragment.
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * A result that came once the state was saved, when no transaction may run: shown on resume.
     */
    private var pending: (() -> Unit)? = null

    override fun onResume() {
        super.onResume()
        // Each deferral overwrites pending, so only the latest navigation is replayed.
        pending?.invoke()
        pending = null
    }

    fun loginFailed() {
        // A transaction committed after onSaveInstanceState throws IllegalStateException, so the
        // call waits for onResume.
        if (isStateSaved) { pending = ::loginFailed; return }
        // Added as a guided step (as TvMainActivity does), so its Retry and Login can close it
        // with finishGuidedStepSupportFragments instead of finishing the activity.
        fragmentManager?.let { GuidedStepSupportFragment.add(it, SplashFragment()) }
    }

    fun loginSuccess() {
        // This follows the same deferral rule as loginFailed, then swaps the content container to
        // MainFragment.
        if (isStateSaved) { pending = ::loginSuccess; return }
        fragmentManager
            ?.beginTransaction()
            ?.replace(R.id.content, MainFragment())
            ?.commit()

    }
}
