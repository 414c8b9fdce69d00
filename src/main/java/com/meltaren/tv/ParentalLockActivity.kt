/*
 * Shows a ParentalLockDialog as the root guided-step fragment, filling the activity's content
 * view; the activity does nothing else.
 */
package com.meltaren.tv

import android.os.Bundle
import android.support.v17.leanback.app.GuidedStepSupportFragment
import android.support.v7.app.AppCompatActivity
import com.meltaren.tv.main.options.ParentalLockDialog

class ParentalLockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GuidedStepSupportFragment.addAsRoot(this, ParentalLockDialog() , android.R.id.content)
    }
}
