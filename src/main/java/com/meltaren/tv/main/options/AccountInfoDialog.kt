/*
 * Shows the signed-in account's details in a dialog. onCreateView inflates the layout.
 * onViewCreated then reads the stored user info once and copies the username, password, expiry and
 * connection counts into the text views. onCreateDialog gives the window its title.
 */
package com.meltaren.tv.main.options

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

class AccountInfoDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.account_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The values are read only once, so the dialog does not refresh if the stored info changes
        // while it is open.
        val info = Utils.getUserInfo()
        // this.view is already set when onViewCreated runs, because it is called with the view
        // that onCreateView returned. Each findViewById uses a safe call, so a missing view id
        // skips that field instead of failing.
        this.view!!.findViewById<TextView>(R.id.txtUser)?.text = info.username
        this.view!!.findViewById<TextView>(R.id.txtPassword)?.text = info.password

        // An expDate of zero or less means the account has no expiry and is shown as "Unlimited".
        // Otherwise it is formatted as day-month-year with dashes; expDate is in seconds.
        val expTxt = if (info.expDate > 0) {
            (info.expDate * 1000).formatToPattern("dd-MM-yyyy")
        } else {
            "Unlimited"
        }


        this.view!!.findViewById<TextView>(R.id.txtExpiration)?.text = expTxt
        // Both connection counts are shown as plain integers, for example "2" allowed and "1"
        // current.
        this.view!!.findViewById<TextView>(R.id.txtAllowedDevices)?.text = info.maxConnections.toString()
        this.view!!.findViewById<TextView>(R.id.txtCurrentDevices)?.text = info.activeCons.toString()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("Account Info")
        return dialog
    }



}
