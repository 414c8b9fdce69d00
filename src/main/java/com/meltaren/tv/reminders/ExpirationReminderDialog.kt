/*
 * Shows the account expiry notice as a dialog without a title. The days-left text, the renew
 * request and the contact_us string are joined into one HTML message.
 */
package com.meltaren.tv.reminders

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.meltaren.R
import com.meltaren.common.Utils
import java.util.concurrent.TimeUnit

class ExpirationReminderDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.expiration_reminder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Same count as the guided step: expDate in seconds against the current time, truncated to
        // whole days.
        val days = (((Utils.getUserInfo().expDate * 1000) - System.currentTimeMillis()) / TimeUnit.DAYS.toMillis(1)).toInt()
        val remainingDays = String.format("Your account will expire in %s days", days)

        val contactUs = getString(R.string.contact_us)
        val tv = getView()!!.findViewById<TextView>(R.id.txtMessage)
        // The text is parsed as HTML so that each <br /> becomes a line break, and any markup in
        // contact_us is rendered too.
        tv.setText(Html.fromHtml("$remainingDays <br /> <br /> Please contact us to renew your subscription  <br /> <br /> $contactUs"))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the dialog's title bar before the dialog is returned and shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }


}
