/*
 * Runs the Options page of TvMainActivity under television qualifiers. Each option card is found
 * by its title in the view tree and clicked. The test then checks what the click produces: an
 * activity, a dialog, a toast or a started service. Logout comes last and must clear the stored
 * user, the Epg rows and the update time. A second test drives the TV SpeedTestActivity through a
 * stop, a full run, and a run located where no listed server is.
 */
package com.meltaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v17.leanback.widget.ImageCardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meltaren.common.ExtensionsKt;
import com.meltaren.common.Utils;
import com.meltaren.data.Epg;
import com.meltaren.epg.EpgService;
import com.meltaren.tv.ParentalLockActivity;
import com.meltaren.tv.TvMainActivity;
import com.meltaren.tv.epg.EpgActivity;
import com.meltaren.tv.main.MainFragment;
import com.meltaren.tv.main.speedtest.SpeedTestActivity;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvOptionsTest extends AppTest {

    /**
     * Depth-first search for the first ImageCardView with this title. String.valueOf turns a null
     * title into "null" instead of throwing. Returns null when no card matches, so a caller's
     * performClick would then throw.
     */
    static View card(View v, String title) {
        if (v instanceof ImageCardView && title.equals(String.valueOf(((ImageCardView) v).getTitleText()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = card(((ViewGroup) v).getChildAt(i), title);
            if (c != null) return c;
        }
        return null;
    }

    static String opened(View root, String option) {
        card(root, option).performClick();
        // Returns the class name of the activity the click started; it fails if the click started
        // nothing.
        return nextStarted().getComponent().getClassName();
    }

    static List<String> dialog(View root, String option) {
        card(root, option).performClick();
        idle();
        // The idle pass lets the dialog show before the latest dialog's texts are read.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void optionsOpenTheirScreens() {
        signInAndSync();
        TvMainActivity a = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        // MainFragment appears in R.id.content only after TvMainActivity's start work, hence the
        // wait. Header position 3 is Options.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
        ((MainFragment) a.getSupportFragmentManager().findFragmentById(R.id.content)).setSelectedPosition(3);
        idle();
        View root = a.getWindow().getDecorView();

        assertEquals(EpgActivity.class.getName(), opened(root, "Program Guide"));
        List<String> account = dialog(root, "Account Info");
        // The stored expiry is in seconds; multiplying by 1000 gives milliseconds, which are
        // formatted as "dd-MM-yyyy" to match the dialog.
        long exp = Utils.INSTANCE.getUserInfo().getExpDate() * 1000;
        assertTrue(account.toString(), account.containsAll(List.of(USER, PASS, ExtensionsKt.formatToPattern(exp, "dd-MM-yyyy"), "2", "0")));
        ShadowDialog.getLatestDialog().dismiss();

        card(root, "Device Info").performClick();
        idle();
        Dialog device = ShadowDialog.getLatestDialog();
        // The external IP fills in after the dialog opens; the stub reports 127.0.0.1.
        waitFor(() -> ((TextView) device.findViewById(R.id.txtExternalIP)).getText().toString().equals("127.0.0.1"));
        assertTrue(texts(device.getWindow().getDecorView()).containsAll(List.of("1.0.2", TimeZone.getDefault().getID())));
        device.dismiss();

        card(root, "Force Update EPG").performClick();
        // The click shows a toast and starts EpgService. The test runs that service itself, after
        // setting the update time to 0, so a positive time afterwards proves that this run
        // finished.
        assertEquals("EPG update started", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EpgService.class.getName(), service.getComponent().getClassName());
        Utils.INSTANCE.saveEpgUpdateTime(0);
        Robolectric.buildService(EpgService.class, service).create().startCommand(0, 1);
        waitFor(() -> Utils.INSTANCE.getUpdateTime() > 0);
        assertTrue(Realm.getDefaultInstance().where(Epg.class).count() > 0);

        assertEquals(SpeedTestActivity.class.getName(), opened(root, "Speed Test"));
        assertEquals(ParentalLockActivity.class.getName(), opened(root, "Parental Lock"));

        // Logout must finish the activity, set the username to "", delete every Epg row and set
        // the update time back to 0.
        card(root, "Logout").performClick();
        assertTrue(a.isFinishing());
        assertEquals("", Utils.INSTANCE.getUserInfo().getUsername());
        assertEquals(0, Realm.getDefaultInstance().where(Epg.class).count());
        assertEquals(0, Utils.INSTANCE.getUpdateTime());
    }

    @Test
    public void speedTestDownloadsFromServerInSameCountry() throws InterruptedException {
        // Built directly, without going through Options.
        SpeedTestActivity s = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        Button start = s.findViewById(R.id.btnStart);
        TextView download = s.findViewById(R.id.txtDownload);
        start.performClick();
        assertEquals("Stop", start.getText().toString());
        // Stop right after Start. After 500 ms and an idle pass, the line must still be the bare
        // "Download " label, so the stopped run wrote no result.
        start.performClick();
        assertEquals("Start", start.getText().toString());
        Thread.sleep(500);
        idle();
        assertEquals("Download ", download.getText().toString());

        start.performClick();
        waitFor(() -> download.getText().toString().startsWith("Download : "));
        assertTrue(download.getText().toString().matches("Download : \\d+\\.\\d\\d Mb/s"));
        // In the stub data the chosen server in the same country is the one named Berlin.
        assertEquals("Berlin", s.getChosenServer().getName());
        waitFor(() -> start.getText().toString().equals("Start"));

        // Located where no listed server is: the download still runs, from the server chosen before.
        String location = System.getProperty("meltaren.location_api");
        System.setProperty("meltaren.location_api", location + "?countryCode=US");
        try {
            start.performClick();
            waitFor(() -> download.getText().toString().startsWith("Download : ") && start.getText().toString().equals("Start"));
        } finally {
            System.setProperty("meltaren.location_api", location);
        }
        // With no listed server for the new location, the previous choice stays in place.
        assertEquals("Berlin", s.getChosenServer().getName());
    }
}
