/*
 * Shows the signed-in user's account details in a titled dialog. onCreateView inflates the layout,
 * then onViewCreated takes one user-info object and copies its username, password, expiry and
 * connection counts into the matching TextViews. Every lookup uses a safe call, so a missing id in
 * the layout leaves that field out instead of throwing.
 */
package com.meltaren.mobile.options

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.formatToPattern

class AccountInfoDialogMobile : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.account_info_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.run {
            // Read once, so every field below comes from the same call.
            val userInfo = Utils.getUserInfo()

            findViewById<TextView>(R.id.txtUser)?.text = userInfo.username
            findViewById<TextView>(R.id.txtPassword)?.text = userInfo.password
            // An expDate of zero or below means no expiry and shows "Unlimited"; any positive
            // value (in seconds, hence the * 1000) is formatted as day-month-year.
            findViewById<TextView>(R.id.txtExpiration)?.text =
                    if (userInfo.expDate > 0) formatToPattern(userInfo.expDate * 1000, "dd-MM-yyyy") else "Unlimited"
            // Both counts are shown as plain integers through toString.
            findViewById<TextView>(R.id.txtAllowedDevices)?.text = userInfo.maxConnections.toString()
            findViewById<TextView>(R.id.txtCurrentDevices)?.text = userInfo.activeCons.toString()
        }
    }

    /**
     * The base dialog is built by super and only gets a title added here.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("Account Info")
        return dialog
    }
}
