/*
 * Shows a leanback guided step with the number of days left before the user's account expires. It
 * also offers two actions, one that opens the website and one that starts a mail to support.
 */
package com.meltaren.tv.reminders

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v17.leanback.app.GuidedStepSupportFragment
import android.support.v17.leanback.widget.GuidanceStylist
import android.support.v17.leanback.widget.GuidedAction
import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.tryWithCatch
import java.util.concurrent.TimeUnit

class ExpirationReminder : GuidedStepSupportFragment() {
    override fun onProvideTheme(): Int {
        return R.style.GuidedStepTheme
    }

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {
            override fun onProvideLayoutId(): Int {
                return R.layout.guided_step
            }
        }
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // expDate is in seconds, hence the factor 1000. Dividing by one day in ms truncates toward
        // zero, so 36 hours left shows 1, and an expired account shows a negative count.
        val days = (((Utils.getUserInfo().expDate * 1000) - System.currentTimeMillis()) / TimeUnit.DAYS.toMillis(1)).toInt()
        val remainingDays = String.format("Your account will expire in %s days", days)
        return GuidanceStylist.Guidance("Streambox",
                "Please contact us to renew your subscription",
                remainingDays,
                resources.getDrawable(R.mipmap.ic_launcher))
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // The ids 3 and 4 are the values onGuidedActionClicked matches to pick the action.
        actions.addAll(arrayListOf(GuidedAction.Builder(context).title("Website").description("Visit our website : http://streambox.example").id(3).build(),
                GuidedAction.Builder(context).title("Support").description("Contact our support : support@streambox.example").id(4).build()
        ))
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (action != null) {
            if (action.id == 3L) {
                // With no browser or mail app nothing opens; the address stays in the description.
                tryWithCatch { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://streambox.example"))) }

            } else if (action.id == 4L) {
                // The support address goes in EXTRA_EMAIL as a one-element array, and the type
                // lets any plain-text sender handle it.
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@streambox.example"))
                intent.type = "text/plain"
                tryWithCatch { startActivity(intent) }
            }
        }
    }
}
