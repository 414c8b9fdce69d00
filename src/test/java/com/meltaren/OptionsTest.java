/*
 * Tests of the drawer's option dialogs on MainActivity and of the PIN change rules. main() signs
 * in and builds the activity, and select() taps a drawer entry and finds the dialog it opened.
 * Stored state is checked through Utils.INSTANCE and the default Realm.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.meltaren.common.Utils;
import com.meltaren.data.Series;
import com.meltaren.mobile.MainActivity;

import java.util.Arrays;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** The drawer's option entries on MainActivity (account info, device info, parental lock, logout) and the PIN-change rules. */
public class OptionsTest extends AppTest {

    /**
     * Signing in must come before the build, because the activity reads the stored user while
     * starting.
     */
    static MainActivity main() {
        signIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a drawer entry and returns the dialog fragment it shows, if any. */
    static Fragment select(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
        // The first fragment from a package ending in "options" is taken as the dialog; null is
        // returned when none was shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getPackage().getName().endsWith("options")) return f;
        }
        return null;
    }

    @Test
    public void accountInfoShowsTheAccount() {
        MainActivity activity = main();
        Fragment dialog = select(activity, R.id.nav_account_info);
        long exp = Utils.INSTANCE.getUserInfo().getExpDate();
        // The expiry is stored in seconds, so it is scaled to milliseconds before formatting as
        // dd-MM-yyyy.
        assertEquals(Arrays.asList("Username", USER, "Password", PASS, "Expires", new DateTime(exp * 1000).toString("dd-MM-yyyy"),
                "Allowed connections", "2", "Active connections", "0"), texts(dialog.getView()));
    }

    @Test
    public void deviceInfoShowsDeviceAndExternalIp() {
        Fragment dialog = select(main(), R.id.nav_device_info);
        TextView ip = dialog.getView().findViewById(R.id.txtExternalIP);
        // The external IP arrives asynchronously, so the test waits until the field is no longer
        // empty.
        waitFor(() -> ip.getText().length() > 0);
        assertEquals(Arrays.asList("Device", Build.DEVICE, "Model", Build.MODEL, "OS version", Build.VERSION.RELEASE, "Version", "1.0.2",
                "Time zone", TimeZone.getDefault().getID(), "External IP", "127.0.0.1"), texts(dialog.getView()));
    }

    @Test
    public void parentalLockChecksAndStoresTheNewPin() {
        Fragment dialog = select(main(), R.id.nav_parental_lock);
        // Each case holds the current PIN, the new PIN and the expected toast: a wrong current
        // PIN, a non-digit, too short, too long, and finally a valid change.
        String[][] cases = {
                {"1111", "4321", "Please enter a valid current PIN"},
                {"1234", "12a4", "Please use a valid 4 digit numeric PIN"},
                {"1234", "123", "Please use a valid 4 digit numeric PIN"},
                {"1234", "12345", "Please use a valid 4 digit numeric PIN"},
                {"1234", "4321", "Changed Successfully"}};
        for (String[] c : cases) {
            ((EditText) dialog.getView().findViewById(R.id.etCurrent)).setText(c[0]);
            ((EditText) dialog.getView().findViewById(R.id.etNewPin)).setText(c[1]);
            dialog.getView().findViewById(R.id.btnChange).performClick();
            idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // "4321" becomes valid only after the last case, so every rejected case leaves the
            // stored PIN unchanged.
            assertEquals(c[2].startsWith("Changed"), Utils.INSTANCE.isValidPin("4321"));
        }
        // A successful change closes the dialog, and the old PIN 1234 stops working.
        assertFalse(dialog.isAdded());
        assertFalse(Utils.INSTANCE.isValidPin("1234"));
    }

    @Test
    public void logoutClearsTheCacheAndClosesTheScreen() {
        MainActivity activity = main();
        // The test waits until the sync has stored series in Realm, so the emptying after logout
        // can be seen.
        waitFor(() -> Realm.getDefaultInstance().where(Series.class).count() > 0);
        Utils.INSTANCE.saveEpgUpdateTime(System.currentTimeMillis());
        select(activity, R.id.nav_logout);
        assertTrue(activity.isFinishing());
        // Logout resets the update time to 0, empties the stored series and finishes the activity.
        assertEquals(0, Utils.INSTANCE.getUpdateTime());
        assertEquals(0, Realm.getDefaultInstance().where(Series.class).count());
    }
}
