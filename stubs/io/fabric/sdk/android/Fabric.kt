// Stand-in for Fabric (crash reporting set-up): does nothing.
package io.fabric.sdk.android

import android.content.Context
import com.crashlytics.android.Crashlytics

object Fabric {
    /**
     * Takes one kit, starts nothing and returns nothing, unlike Fabric.with.
     */
    fun with(context: Context, kit: Crashlytics) {
    }
}
