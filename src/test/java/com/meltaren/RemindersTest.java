/*
 * Checks the two reminders MainActivity can put up when it starts: an account-expiry reminder and
 * a list of today's pay-per-view events. Each case builds a fresh MainActivity with Robolectric
 * and looks through its fragment manager for the reminder's fragment type. Events are written
 * straight into the default Realm, each with its channel looked up by stream id. The PPV tests
 * depend on laterToday(), which gives a start time that is still ahead of now but falls on the
 * same day.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.meltaren.api.Cache;
import com.meltaren.common.Utils;
import com.meltaren.data.Epg;
import com.meltaren.data.Stream;
import com.meltaren.data.UserInfo;
import com.meltaren.mobile.MainActivity;
import com.meltaren.mobile.live.MobileLiveActivity;
import com.meltaren.mobile.reminders.ExpirationReminder;
import com.meltaren.mobile.reminders.PPVReminder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.realm.Realm;

/** The reminders MainActivity shows, and the expiry and PPV conditions. */
public class RemindersTest extends AppTest {
    /**
     * One day in milliseconds. Expiry values below are divided by 1000 because the stored expiry
     * is in seconds (TvOptionsTest multiplies it back by 1000).
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * idle() runs before the scan so that reminders added after setup are in the manager. Returns
     * the first fragment of the requested type, or null when there is none; the expiry test
     * asserts on that null.
     */
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * The title is used as both id and title. The channel is the first Stream with that streamId,
     * and Realm's findFirst gives null when none exists, so the stream must be stored before the
     * event.
     */
    static void addEvent(String title, long start, int streamId) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            Epg e = new Epg();
            e.setId(title);
            e.setTitle(title);
            e.setStartTimestamp(start);
            e.setChannel(r.where(Stream.class).equalTo("streamId", streamId).findFirst());
            r.copyToRealm(e);
        });
    }

    /** Halfway between now and the end of today. */
    static long laterToday() {
        // The average of two epoch times is their midpoint. For example, now at 20:00 and 23:59
        // give about 21:59:30, which is later than now and still today.
        return (System.currentTimeMillis() + new DateTime().withTime(23, 59, 0, 0).getMillis()) / 2;
    }

    @Test
    public void expirationReminderOnlyWithinThreeDays() {
        signIn();
        long now = System.currentTimeMillis();
        // Three expiries in seconds: two days plus an hour ahead, four days ahead, and 0. The
        // extra hour keeps the first one more than two whole days away while the test runs.
        long[] expiries = {(now + 2 * DAY + 3600000) / 1000, (now + 4 * DAY) / 1000, 0};
        for (long exp : expiries) {
            // The expiry is saved before each new MainActivity is built, so every activity sees
            // only that iteration's value.
            UserInfo user = Utils.INSTANCE.getUserInfo();
            user.setExpDate(exp);
            Utils.INSTANCE.saveUserInfo(user);
            ExpirationReminder reminder = shown(Robolectric.buildActivity(MainActivity.class).setup().get(), ExpirationReminder.class);
            // The case is chosen by comparing with the first array entry: only that one must show
            // "expire in 2 days", and the four-day and zero expiries must show no reminder.
            if (exp == expiries[0]) {
                String message = ((TextView) reminder.getView().findViewById(R.id.txtMessage)).getText().toString();
                assertTrue(message, message.startsWith("Your account will expire in 2 days"));
            } else {
                assertNull(reminder);
            }
        }
    }

    @Test
    public void ppvReminderListsTodaysEventAndOpensItsChannel() throws Exception {
        signInAndSync();
        long start = laterToday();
        // Stream 104 comes from the synced data, and the reminder row labels it "4 - Fight Night
        // PPV".
        addEvent("Title Fight", start, 104);
        PPVReminder reminder = shown(Robolectric.buildActivity(MainActivity.class).setup().get(), PPVReminder.class);
        RecyclerView list = reminder.getView().findViewById(R.id.recyclerView);
        idle();
        // The row shows the channel label, the title, and the start time formatted "hh:mm a" from
        // the same value, e.g. 21:59 becomes "09:59 PM".
        assertEquals(Arrays.asList("4 - Fight Night PPV", "Title Fight", "Starting At " + new DateTime(start).toString("hh:mm a")),
                texts(list.getChildAt(0)));

        // A click on the row starts MobileLiveActivity. Its title shows the channel as "4-Fight
        // Night PPV", without the spaces the list uses.
        list.getChildAt(0).performClick();
        Intent intent = nextStarted();
        assertEquals(MobileLiveActivity.class.getName(), intent.getComponent().getClassName());
        TextView title = launch(intent).findViewById(R.id.txtVideoTitle);
        assertEquals("4-Fight Night PPV", title.getText().toString());
    }

    @Test
    public void todaysPpvEventsAreCategory11AndLaterToday() {
        signIn();
        // Only signIn() here, so the test stores its own streams: 101 in category 10 and 104 in
        // category 11.
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (int[] s : new int[][] {{101, 10}, {104, 11}}) {
                Stream stream = new Stream();
                stream.setStreamId(s[0]);
                stream.setCategoryId(s[1]);
                r.copyToRealm(stream);
            }
        });
        long now = System.currentTimeMillis();
        // Only "later today" may count. "started" began a minute ago, "tomorrow" starts an hour
        // after today's last millisecond, and "news" is on the category-10 stream.
        addEvent("later today", laterToday(), 104);
        addEvent("started", now - 60000, 104);
        addEvent("tomorrow", new DateTime().withTime(23, 59, 59, 999).getMillis() + 3600000, 104);
        addEvent("news", laterToday(), 101);

        assertEquals(1, Cache.INSTANCE.getTodaysPPVEventsCount());
        List<String> titles = loaded(Cache.INSTANCE.getTodaysPPVEvents()).stream().map(Epg::getTitle).collect(Collectors.toList());
        assertEquals(Arrays.asList("later today"), titles);
    }
}
