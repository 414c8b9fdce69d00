/*
 * Robolectric tests of the TV live player, covering D-pad zapping, typed channel numbers, the PIN
 * gate on a locked category, and the restart rule while paused. Each test first signs in and syncs
 * so the channel list exists, then opens the activity on a stream through the "stream" extra. The
 * inherited helpers drive it: key sends key presses, advance moves the main looper's clock, and
 * playing, text and shown read the result. Because time only moves when advanced, the one-second
 * zap delay and the 1.5 s number-entry timeout are checked to the millisecond.
 */
package com.meltaren;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.meltaren.common.ExtensionsKt;
import com.meltaren.tv.player.LivePlayerActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LivePlayerTest extends TvPlayerTest {
    /**
     * Milliseconds in one hour, used to round the current time down to the top of the hour.
     */
    static final long HOUR = 3600000;

    /**
     * Opens the activity on the stream id in the "stream" extra; as the assertions show, id 103
     * plays the live file "103.ts".
     */
    static LivePlayerActivity live(int stream) {
        return open(LivePlayerActivity.class, new Intent().putExtra("stream", stream));
    }

    @Test
    public void zapsShowsMediaInfoAndChannelList() {
        signInAndSync();
        updateEpg();
        LivePlayerActivity a = live(103);
        idle();
        assertEquals(media("live", "103.ts"), playing(a));
        // The stub's Sport One runs "Match Day" (2 h) from the top of this hour, then "Highlights".
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        // The header joins the channel number and name with " - ", so channel 3 reads "3 - Sport
        // One".
        assertEquals("3 - Sport One", text(a, R.id.txtChannelName));
        assertEquals(ExtensionsKt.formatToPattern(hour, "hh:mm a") + " - Match Day", text(a, R.id.txtCurrentProgram));
        assertEquals(ExtensionsKt.formatToPattern(hour + 2 * HOUR, "hh:mm a") + " - Highlights", text(a, R.id.txtNextProgram));
        int progress = ((ProgressBar) a.findViewById(R.id.programProgress)).getProgress();
        // Expected progress is the percent of the two-hour program already elapsed: 30 minutes in
        // gives 1800000 * 100 / 7200000 = 25. The delta of 1 allows for the clock moving between
        // the activity's read and this one.
        assertEquals((System.currentTimeMillis() - hour) * 100 / (2 * HOUR), progress, 1);
        a.onVideoSizeChanged(1280, 720);
        // A 1280x720 video is labelled HD.
        assertEquals("HD", text(a, R.id.txtResolution));

        key(a, KEYCODE_DPAD_UP);
        assertEquals("4 - Fight Night PPV", text(a, R.id.txtChannelName));
        // The channel name changes at once on a key, but playback holds until the zap delay ends.
        assertFalse(player(a).isPlaying());
        advance(1000);
        assertEquals(media("live", "104.ts"), playing(a));
        // Zapping on within the second restarts the wait: only the last channel plays.
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_DOWN);
        // Two downs from channel 4 reach channel 2, and 999 ms after the last key the old stream
        // still plays. The final millisecond then switches straight to 102, never to 103 in
        // between.
        advance(999);
        assertEquals(media("live", "104.ts"), playing(a));
        advance(1);
        assertEquals(media("live", "102.ts"), playing(a));
        assertEquals("2 - World Report", text(a, R.id.txtChannelName));

        key(a, KEYCODE_ENTER);
        assertTrue(shown(a, R.id.channelsContainer));
        // One second of looper time lets the channel overlay fill its lists before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("All", "News", "Pay Per View", "Sports", "Late Night (PIN)"), texts(a.findViewById(R.id.recyclerCategories)));
        assertEquals(6, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        key(a, KEYCODE_BACK);
        assertFalse(shown(a, R.id.channelsContainer));
    }

    @Test
    public void digitsGoToChannelBehindPin() {
        signInAndSync();
        LivePlayerActivity a = live(101);
        key(a, KEYCODE_9);
        key(a, KEYCODE_NUMPAD_9);
        // Top-row and numpad nines both count, and the entry is shown padded to four digits.
        assertEquals("Goto : 0099", text(a, R.id.txtGoto));
        // After 1.5 s without a key the number 99 is looked up; no channel has it, so a toast
        // appears, the entry hides and 101 keeps playing.
        advance(1500);
        assertEquals("Channel not found", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(a, R.id.txtGoto));
        assertEquals(media("live", "101.ts"), playing(a));

        key(a, KEYCODE_1);
        advance(1000);
        key(a, KEYCODE_2);
        assertEquals("Goto : 0012", text(a, R.id.txtGoto));
        // The timeout restarts on each digit: 1000 ms after the "2" the entry is still open, and
        // it commits only at 1500 ms.
        advance(1000);
        assertTrue(shown(a, R.id.txtGoto));
        advance(500);
        // Channel 12 is in category 19: the PIN view instead of the stream.
        assertEquals("12 - Late Lounge", text(a, R.id.txtChannelName));
        assertTrue(shown(a, R.id.passwordView));
        assertFalse(player(a).isPlaying());
        EditText pin = a.findViewById(R.id.pinView);
        pin.setText("9999");
        // A wrong four-digit PIN is cleared from the field instead of being accepted.
        assertEquals("", pin.getText().toString());
        pin.setText("1234");
        // Looper time lets playback start after the valid PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(media("live", "106.ts"), playing(a));
        assertFalse(shown(a, R.id.passwordView));
        assertTrue(player(a).isPlaying());
        // The PIN view shown again keeps one watcher on the field, so a valid PIN restarts playback once.
        int watchers = shadowOf(pin).getWatchers().size();
        // Zapping away and back to channel 12 brings the PIN view up a second time, and the
        // watcher count taken before it must not grow.
        key(a, KEYCODE_1);
        key(a, KEYCODE_2);
        advance(1500);
        assertTrue(shown(a, R.id.passwordView));
        assertEquals(watchers, shadowOf(pin).getWatchers().size());
    }

    @Test
    public void noRestartWhileLeft() {
        signInAndSync();
        ActivityController<LivePlayerActivity> c = Robolectric.buildActivity(LivePlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class).putExtra("stream", 101)).setup();
        player(c.get()).seekTo(1000); // a seek ends: the stream restarts in 5 s
        // Pausing before the 5 s restart fires keeps the player stopped through it, and resuming
        // starts playback again.
        c.pause();
        advance(5000);
        assertFalse(player(c.get()).isPlaying());
        c.resume();
        assertTrue(player(c.get()).isPlaying());
    }

    @Test
    public void channelNumberEntry() {
        // Digits from both the top row and the numpad map to 0..9 in the same order.
        for (int d = 0; d <= 9; d++) {
            assertTrue(ExtensionsKt.isNumberCode(KEYCODE_0 + d) && ExtensionsKt.isNumberCode(KEYCODE_NUMPAD_0 + d));
            assertEquals(d, ExtensionsKt.toNumber(KEYCODE_0 + d));
            assertEquals(d, ExtensionsKt.toNumber(KEYCODE_NUMPAD_0 + d));
        }
        // Key codes next to the digit ranges are rejected, and toNumber returns -1 for them.
        for (int code : new int[] {KEYCODE_ENDCALL, KEYCODE_STAR, KEYCODE_NUM_LOCK, KEYCODE_NUMPAD_DIVIDE}) {
            assertFalse(ExtensionsKt.isNumberCode(code));
            assertEquals(-1, ExtensionsKt.toNumber(code));
        }

        signInAndSync();
        LivePlayerActivity a = live(101);
        // A leading 0 is dropped; after four digits the next one starts over.
        int[][] entries = {{KEYCODE_0, 0}, {KEYCODE_7, 7}, {KEYCODE_1, 71}, {KEYCODE_2, 712}, {KEYCODE_3, 7123}, {KEYCODE_4, 4}};
        // Trace: 0 is dropped and shows 0000; then 7 → 0007, 1 → 0071, 2 → 0712, 3 → 7123, and 4
        // starts over at 0004. After the timeout channel 4 therefore plays 104.ts.
        for (int[] e : entries) {
            key(a, e[0]);
            assertEquals(String.format("Goto : %04d", e[1]), text(a, R.id.txtGoto));
        }
        advance(1500);
        assertEquals(media("live", "104.ts"), playing(a));
        // A lone 0 never jumps.
        key(a, KEYCODE_0);
        advance(1500);
        // No toast means the lone 0 was never looked up.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(media("live", "104.ts"), playing(a));
    }
}
