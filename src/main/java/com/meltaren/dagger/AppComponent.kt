/*
 * Dagger graph built from AppModule; its inject overloads fill the @Inject members of two
 * activities and one fragment.
 */
package com.meltaren.dagger

import com.meltaren.mobile.MainActivity
import com.meltaren.tv.TvMainActivity
import com.meltaren.tv.main.live.ContentRowsFragment
import dagger.Component

@Component(modules = [AppModule::class])
interface AppComponent {

    fun inject(activity: MainActivity)
    fun inject(activity: TvMainActivity)
    fun inject(fragment: ContentRowsFragment)
}
