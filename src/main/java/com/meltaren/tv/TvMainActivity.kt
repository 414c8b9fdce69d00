/*
 * Runs the main TV screen. It hides the system bars and attaches the shared background manager. It
 * shows the splash flow when no credentials are stored, and the login fragment otherwise. It
 * schedules one data sync after an hour, and may then start the EPG service. Back is blocked while
 * search has focus, and onDestroy releases the cache, the background, and the pending sync.
 */
package com.meltaren.tv

import android.content.Intent
import android.os.Bundle
import android.support.v17.leanback.app.GuidedStepSupportFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.Utils
import com.meltaren.epg.EpgService
import com.meltaren.tv.splash.LoginFragment
import com.meltaren.tv.splash.SplashFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class TvMainActivity : FragmentActivity() {
    /**
     * While true, the back key is swallowed so that search handles it instead of closing the
     * activity.
     */
    var searchFocused = false
    /**
     * Read lazily on first access, which is the credential check in onCreate.
     */
    val user by lazy { Utils.getUserInfo() }
    var disposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_tv)
        // Sticky immersive mode: keep status and navigation bars hidden
        window.decorView?.apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // Reapplies the same flags whenever the system changes visibility, so the bars hide
            // again after the user reveals them.
            setOnSystemUiVisibilityChangeListener { systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION }
        }
        GlideBackgroundManager.init(this)
        // A blank username or password sends the user to the splash flow; otherwise login starts
        // with the stored credentials.
        if (user.username.isBlank() || user.password.isBlank())
            GuidedStepSupportFragment.add(supportFragmentManager, SplashFragment())
        else supportFragmentManager.beginTransaction().replace(R.id.content, LoginFragment()).commit()
        // The timer emits once after one hour and completes. switchMap replaces it with the sync,
        // and doOnComplete runs only if the sync succeeds. For example, if the last update was 7
        // hours ago, that is more than 6 hours, so the EPG service starts. On error, doOnError
        // prints the stack trace and the empty subscriber handles the error.
        disposable = Observable.timer(1, TimeUnit.HOURS).switchMap { Cache.syncData() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { it.printStackTrace() }
                .doOnComplete {
                    if (Utils.getUpdateTime() + TimeUnit.HOURS.toMillis(6) < System.currentTimeMillis()) {
                        startService(Intent(this@TvMainActivity, EpgService::class.java))
                    }
                }.subscribe({},{})

    }

    override fun onBackPressed() {
        if (!searchFocused)
            super.onBackPressed()
    }

    /**
     * Disposing cancels the timer if the hour has not yet passed, so the sync does not run after
     * the activity is gone.
     */
    override fun onDestroy() {
        Cache.release()
        GlideBackgroundManager.release()
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        var mySavedInstanceState = Bundle()
    }
}
