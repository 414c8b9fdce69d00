/*
 * Runs a leanback guided step that replaces the parental-lock PIN. Two masked numeric fields
 * collect the current and new PIN, and a Change action checks them. Each edit, whether confirmed
 * or cancelled, is copied into the fields current and newPin. The click handler reads only those
 * two fields. On success it calls Utils.activatePin and closes the guided steps; on failure it
 * shows a toast and stays open.
 */
package com.meltaren.tv.main.options

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v17.leanback.app.GuidedStepSupportFragment
import android.support.v17.leanback.widget.GuidanceStylist
import android.support.v17.leanback.widget.GuidedAction
import android.text.InputType
import android.widget.Toast

import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.isNumeric

class ParentalLockDialog : GuidedStepSupportFragment() {

    override fun onProvideTheme(): Int {
        return R.style.GuidedStepTheme
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val icon: Drawable? = resources.getDrawable(R.drawable.ic_lock_black_24dp)
        val message = getString(R.string.parental_message)
        return GuidanceStylist.Guidance("Parental Lock", message, "Change PIN", icon)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Both PIN fields are edited in their description: a numeric password, typed on a number
        // keyboard and masked, while edited and after.
        val inputTypePin = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

        // The ids 1, 2 and 3 must match the ids checked in the edit and click handlers.
        val pinCurrent = GuidedAction.Builder(context)
                .id(1)
                .title("Current PIN")
                .description("")
                .descriptionEditable(true)
                .descriptionEditInputType(inputTypePin)
                .descriptionInputType(inputTypePin)
                .build()

        val pinNew = GuidedAction.Builder(context)
                .id(2)
                .title("New PIN")
                .description("")
                .descriptionEditable(true)
                .descriptionEditInputType(inputTypePin)
                .descriptionInputType(inputTypePin)
                .build()

        val changeButton = GuidedAction.Builder(context)
                .title("Change")
                .id(3)
                .build()

        actions.add(pinCurrent)
        actions.add(pinNew)
        actions.add(changeButton)

    }

    companion object {
        fun create(): ParentalLockDialog {
            return ParentalLockDialog()
        }
    }

    /**
     * Both values start empty, so pressing Change before any edit passes "" to Utils.isValidPin.
     */
    private var current: CharSequence = ""
    private var newPin: CharSequence = ""

    /**
     * The returned id picks the next focused action: after Current PIN (1) focus moves to New PIN
     * (2), and after New PIN it moves to Change (3). Any other action returns -1.
     */
    override fun onGuidedActionEditedAndProceed(action: GuidedAction?): Long {
        if (action?.id == 1L) {
            // The description starts as "" in onCreateActions, so the !! relies on it staying
            // non-null after editing.
            current = action.description!!
            return 2L
        } else if (action?.id == 2L) {
            newPin = action.description!!
            return 3L
        }
        return -1L
    }

    /**
     * A cancelled edit still copies the description, so the stored value keeps matching what the
     * field shows.
     */
    override fun onGuidedActionEditCanceled(action: GuidedAction?) {
        if (action?.id == 1L) {
            current = action.description!!
        } else if (action?.id == 2L) {
            newPin = action.description!!
        }
    }

    /**
     * The checks run in order: current PIN through Utils.isValidPin, then the new PIN through
     * isNumeric, then a length of exactly 4. For example, "12a4" fails isNumeric and "123" fails
     * the length check, and both show the same toast.
     */
    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (action?.id == 3L) {
            if (Utils.isValidPin(current.toString())) {
                        if (newPin.toString().isNumeric()) {
                            if (newPin.toString().length != 4) {
                                Toast.makeText(context, "Please use a valid 4 digit numeric PIN", Toast.LENGTH_LONG).show()
                            } else {
                                Utils.activatePin(newPin.toString())
                                finishGuidedStepSupportFragments()
                            }
                        } else {
                            Toast.makeText(context, "Please use a valid 4 digit numeric PIN", Toast.LENGTH_LONG).show()
                        }

            } else {
                Toast.makeText(context, "Please enter a valid current PIN", Toast.LENGTH_LONG).show()
            }
        }
    }
}
