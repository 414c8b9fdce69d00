/*
 * Shows a dialog with no title bar that warns how many whole days are left before the account
 * expires. The expiry time in seconds is converted to milliseconds, the current time is
 * subtracted, and TimeUnit turns the gap into days. The message is built as HTML with line breaks
 * and ends with the contact_us string.
 */
package com.meltaren.mobile.reminders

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

class ExpirationReminder : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.expiration_reminder_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.run {
            // With an expiry 10 days and 6 hours away, this is 885,600,000 ms and toDays truncates
            // it to 10. A gap of minus 30 hours gives -1, because truncation goes toward zero.
            val millisUntilFinished = Utils.getUserInfo().expDate * 1000 - System.currentTimeMillis()
            val diffDays = TimeUnit.MILLISECONDS.toDays(millisUntilFinished).toInt()
            val remainingDays = String.format("Your account will expire in %s days", diffDays)
            // View has no getString, so this resolves to the fragment's method.
            val contactUs = getString(R.string.contact_us)

            // fromHtml turns each <br /> into a line break, and any markup inside contact_us is
            // rendered too.
            findViewById<TextView>(R.id.txtMessage).text = Html.fromHtml("$remainingDays <br /> <br /> Please contact us to renew your subscription  <br /> <br /> $contactUs")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }
}
