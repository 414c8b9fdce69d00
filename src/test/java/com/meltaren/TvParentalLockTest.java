/*
 * Drives the TV parental lock screen the way a remote user would and checks which toast each PIN
 * change gets. type opens one row of the guided actions grid, fills its description field and
 * presses Next. change fills the current PIN in position 0 and the new PIN in position 1, clicks
 * position 2, and returns the newest toast. The refused changes run first and the valid one last,
 * because only the valid change stores the PIN and finishes the activity.
 */
package com.meltaren;

import static org.junit.Assert.*;

import android.support.v17.leanback.app.GuidedStepSupportFragment;
import android.support.v17.leanback.widget.GuidedActionsStylist;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.meltaren.common.Utils;
import com.meltaren.tv.ParentalLockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvParentalLockTest extends AppTest {

    /**
     * The holder is looked up anew on every call rather than kept. The cast assumes the grid holds
     * the stylist's ViewHolder, and a position that has not been laid out gives null.
     */
    static GuidedActionsStylist.ViewHolder action(GuidedStepSupportFragment step, int position) {
        idle();
        return (GuidedActionsStylist.ViewHolder) step.getGuidedActionsStylist().getActionsGridView().findViewHolderForAdapterPosition(position);
    }

    /** Types into a PIN field as a user does: select it, enter the digits, press Next. */
    static void type(GuidedStepSupportFragment step, int position, String text) {
        action(step, position).itemView.performClick();
        TextView field = action(step, position).getDescriptionView();
        // A numeric keyboard, and the digits masked.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, field.getInputType());
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        idle();
    }

    static String change(GuidedStepSupportFragment step, String current, String pin) {
        type(step, 0, current);
        type(step, 1, pin);
        action(step, 2).itemView.performClick();
        idle();
        // Only the newest toast is read, so a change that shows no toast returns the text of an
        // earlier one.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changesPinByItsRules() {
        ParentalLockActivity a = Robolectric.buildActivity(ParentalLockActivity.class).setup().get();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(a.getSupportFragmentManager());
        // The later lines accept 1234 as the current PIN, so 1111 is refused before the new PIN is
        // looked at.
        assertEquals("Please enter a valid current PIN", change(step, "1111", "4321"));
        assertEquals("Please use a valid 4 digit numeric PIN", change(step, "1234", "43a1"));
        // This line and the next expect the same text, so the toasts are cleared to keep the next
        // check from passing on the previous change's message.
        ShadowToast.reset();
        assertEquals("Please use a valid 4 digit numeric PIN", change(step, "1234", "432"));
        // None of the refused changes stored anything, so 4321 is not the PIN yet.
        assertFalse(Utils.INSTANCE.isValidPin("4321"));
        assertFalse(a.isFinishing());
        change(step, "1234", "4321");
        assertTrue(Utils.INSTANCE.isValidPin("4321"));
        assertTrue(a.isFinishing());
    }
}
