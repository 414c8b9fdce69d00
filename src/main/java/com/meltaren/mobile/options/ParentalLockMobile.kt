/*
 * A dialog with no title bar that changes the parental PIN. Tapping the change button copies both
 * inputs into currentPin and newPin. It then checks, in order, that the current PIN passes
 * Utils.isValidPin, that the new PIN passes isNumeric, and that it has exactly 4 characters. The
 * first check that fails shows a toast and keeps the dialog open. Only when all three pass is the
 * new PIN handed to Utils.activatePin, after which a success toast shows and the dialog closes.
 */
package com.meltaren.mobile.options

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.isNumeric

class ParentalLockMobile : DialogFragment() {
    /**
     * Both fields are overwritten on every tap and only hold the text of the latest attempt.
     */
    private var currentPin = ""
    private var newPin = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.parental_lock_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.run {
            findViewById<Button>(R.id.btnChange).setOnClickListener {
                currentPin = findViewById<EditText>(R.id.etCurrent).text.toString()
                newPin = findViewById<EditText>(R.id.etNewPin).text.toString()

                // when stops at the first true branch, so only one message shows. A new PIN that
                // passes isNumeric but has 5 characters reaches the length branch and gets the
                // same text as a non-numeric one.
                when {
                    !Utils.isValidPin(currentPin) -> {
                        Toast.makeText(this@ParentalLockMobile.context, "Please enter a valid current PIN", Toast.LENGTH_LONG).show()
                    }
                    !isNumeric(newPin) -> {
                        Toast.makeText(this@ParentalLockMobile.context, "Please use a valid 4 digit numeric PIN", Toast.LENGTH_LONG).show()
                    }
                    newPin.length != 4 -> {
                        Toast.makeText(this@ParentalLockMobile.context, "Please use a valid 4 digit numeric PIN", Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        // Only the new PIN is passed on, and the current PIN is used for the
                        // isValidPin check alone.
                        Utils.activatePin(newPin)

                        Toast.makeText(this@ParentalLockMobile.context, "Changed Successfully", Toast.LENGTH_LONG).show()
                        // This is the only branch that dismisses the dialog.
                        dismiss()
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestWindowFeature has to be called before the dialog's content is set, which has not
        // happened yet at this point.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }
}
