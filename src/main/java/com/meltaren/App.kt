package com.meltaren

import android.content.Context
import android.support.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.meltaren.common.Utils

import io.fabric.sdk.android.Fabric
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm

/**
 * MultiDexApplication lets the app exceed the single dex method limit on pre-Lollipop devices.
 */
class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        //init Fabric
        Fabric.with(this, Crashlytics())

        //init Realm
        Realm.init(this)

        //init Utils
        Utils.init(this)

        //print undeliverable Rx errors instead of crashing
        RxJavaPlugins.setErrorHandler {
            it.printStackTrace()
        }
    }
}
