/*
 * Tests the phone speed test screens. SpeedTestActivityMobile is opened from the main drawer and
 * run through its Start/Stop cycle, its choice of a server by country, and a failed location
 * lookup. SpeedTestActivity2 is checked to load its web page. The location service address comes
 * from the meltaren.location_api system property; a test that changes it restores it in a finally
 * block.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.meltaren.mobile.speedtest.SpeedTestActivity2;
import com.meltaren.mobile.speedtest.SpeedTestActivityMobile;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The speed tests. */
public class SpeedTestTest extends AppTest {

    /**
     * Uses OptionsTest's helpers to pick the drawer's speed test item in a main activity, then
     * launches the started intent. The cast fails if a different activity was started.
     */
    static SpeedTestActivityMobile fromDrawer() throws Exception {
        OptionsTest.select(OptionsTest.main(), R.id.nav_speed_test);
        return (SpeedTestActivityMobile) launch(nextStarted());
    }

    @Test
    public void speedTestDownloadsFromAServerInTheSameCountry() throws Exception {
        SpeedTestActivityMobile activity = fromDrawer();
        Button start = activity.findViewById(R.id.btnStart);
        TextView download = activity.findViewById(R.id.txtDownload);
        start.performClick();
        assertEquals("Stop", start.getText().toString());
        // The run is over only when the button reads "Start" again and the download line holds a
        // rate. The rate must have two decimals and must not be 0.00.
        waitFor(() -> start.getText().toString().equals("Start") && download.getText().toString().contains("Mb/s"));
        assertEquals("DE", activity.getChosenServer().getCc());
        String text = download.getText().toString();
        assertTrue(text, text.matches("Download : \\d+\\.\\d\\d Mb/s") && !text.equals("Download : 0.00 Mb/s"));
    }

    @Test
    public void stopCancelsTheTest() throws Exception {
        SpeedTestActivityMobile activity = fromDrawer();
        Button start = activity.findViewById(R.id.btnStart);
        start.performClick();
        // A second click straight away stops the run. After a second and an idle pass, the line
        // must still be the bare "Download " label, so no late result was written.
        start.performClick();
        assertEquals("Start", start.getText().toString());
        Thread.sleep(1000);
        idle();
        assertEquals("Download ", ((TextView) activity.findViewById(R.id.txtDownload)).getText().toString());
    }

    @Test
    public void aFailedLookupEndsTheTest() throws Exception {
        SpeedTestActivityMobile activity = fromDrawer();
        Button start = activity.findViewById(R.id.btnStart);
        String location = System.getProperty("meltaren.location_api");
        // Adding a path to the location address makes the lookup fail. The test passes only if the
        // button returns to "Start".
        System.setProperty("meltaren.location_api", location + "/missing");
        try {
            start.performClick();
            waitFor(() -> start.getText().toString().equals("Start"));
        } finally {
            System.setProperty("meltaren.location_api", location);
        }
    }

    @Test
    public void webSpeedTestLoadsItsPage() {
        WebView web = Robolectric.buildActivity(SpeedTestActivity2.class).setup().get().findViewById(R.id.webview);
        assertEquals("http://speedtest.fdossena.com/", shadowOf(web).getLastLoadedUrl());
    }
}
