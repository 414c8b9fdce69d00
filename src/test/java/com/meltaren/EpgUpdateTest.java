/*
 * Tests how programme data is stored: the drawer's force update starting EpgService, old
 * programmes being removed, how XmltvHandler turns XMLTV times into timestamps and ids and links
 * programmes to channels, and recovery after a malformed feed.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meltaren.common.Utils;
import com.meltaren.data.Epg;
import com.meltaren.data.Series;
import com.meltaren.data.Stream;
import com.meltaren.epg.EpgService;
import com.meltaren.epg.XmltvHandler;
import com.meltaren.mobile.MainActivity;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** The drawer's "Force update" and EpgService; the XMLTV parsing rules. */
public class EpgUpdateTest extends AppTest {

    static Epg epg(String id, String channelId, long stop) {
        // Only id, channel and stop are set; the start stays 0.
        Epg e = new Epg();
        e.setId(id);
        e.setChannelId(channelId);
        e.setStopTimestamp(stop);
        return e;
    }

    static Epg find(String id) {
        return Realm.getDefaultInstance().where(Epg.class).equalTo("id", id).findFirst();
    }

    @Test
    public void forceUpdateStoresTheServersProgrammes() throws Exception {
        MainActivity activity = OptionsTest.main();
        // Waits for the main screen's sync to store series before programmes are added.
        waitFor(() -> Realm.getDefaultInstance().where(Series.class).count() > 0);
        long now = System.currentTimeMillis();
        Realm.getDefaultInstance().executeTransaction(r -> {
            // The programme four days old must be gone after the update, while the one two days
            // old is kept.
            r.copyToRealm(epg("old", "news.stub", now - TimeUnit.DAYS.toMillis(4)));
            r.copyToRealm(epg("recent", "news.stub", now - TimeUnit.DAYS.toMillis(2)));
        });
        OptionsTest.select(activity, R.id.nav_force_update);
        assertEquals("Epg update started", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EpgService.class.getName(), intent.getComponent().getClassName());

        // The service is built and started by hand with the intent it was started with.
        Robolectric.buildService(EpgService.class, intent).create().startCommand(0, 1);
        waitFor(() -> Utils.INSTANCE.getUpdateTime() >= now && find("old") == null);
        // greaterThan 0 excludes the hand-made programmes, whose start is 0.
        Epg first = Realm.getDefaultInstance().where(Epg.class).equalTo("channelId", "news.stub").greaterThan("startTimestamp", 0)
                .sort("startTimestamp").findFirst();
        assertEquals("Morning Briefing", first.getTitle());
        // The stub's programmes start on whole hours.
        assertEquals(0, first.getStartTimestamp() % 3600000);
        // The programme is linked to stream 101 through its EPG channel id.
        assertEquals(101, first.getChannel().getStreamId());
        assertEquals("recent", find("recent").getId());
    }

    @Test
    public void xmltvHandlerParsesTimesAndLinksByEpgChannelId() throws Exception {
        Stream channel = new Stream();
        channel.setStreamId(7);
        channel.setEpgChannelId("a.stub");
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealm(channel));
        String xml = "<tv><programme start=\"20240301203000 +0100\" stop=\"20240301213000 +0100\" channel=\"a.stub\">"
                + "<title>A</title><desc>Alpha</desc></programme>"
                + "<programme start=\"20240301203000 +0000\" stop=\"20240301213000 +0000\" channel=\"x.stub\">"
                + "<title>X</title><desc>Unknown</desc></programme></tv>";
        new XmltvHandler("unused").parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        // The first programme's +0100 offset moves its start an hour earlier in UTC, while the
        // second, at +0000, starts an hour after it. Ids are built from the channel, start and
        // stop.
        long start = 1709321400000L; // 2024-03-01 19:30 UTC
        Epg known = find("a.stub-" + start + "-" + (start + 3600000));
        assertEquals("Alpha", known.getDescription());
        assertEquals(7, known.getChannel().getStreamId());
        Epg unknown = find("x.stub-" + (start + 3600000) + "-" + (start + 7200000));
        assertEquals("X", unknown.getTitle());
        // With no stream carrying that EPG channel id, the programme is stored without a channel.
        assertNull(unknown.getChannel());
        assertTrue(Utils.INSTANCE.getUpdateTime() > 0);
    }

    @Test
    public void aFeedThatFailsEndsItsWriteSoTheNextUpdateStores() throws Exception {
        signInAndSync();
        // A malformed feed is parsed on its own thread, and its exception is expected and ignored.
        Thread failed = new Thread(() -> {
            try {
                new XmltvHandler("unused").parse(new ByteArrayInputStream("<tv><programme start=\"soon\">".getBytes("UTF-8")));
            } catch (Exception expected) {
            }
        });
        failed.start();
        failed.join();
        Thread next = new Thread(AppTest::updateEpg);
        // As a daemon, a stuck thread cannot keep the test run alive. The join waits up to 10
        // seconds, and the assertion then shows the failed parse left nothing blocking the next
        // store.
        next.setDaemon(true);
        next.start();
        next.join(10000);
        assertFalse(next.isAlive());
        assertEquals("Morning Briefing", Realm.getDefaultInstance().where(Epg.class).equalTo("channelId", "news.stub")
                .sort("startTimestamp").findFirst().getTitle());
    }
}
