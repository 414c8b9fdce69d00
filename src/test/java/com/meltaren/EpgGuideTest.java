/*
 * Drives EpgActivity with the remote over the synced stub channels and their parsed programmes.
 * Tests cover selecting programmes, playing channels, the PIN prompt on a locked category,
 * stopping at the guide's edges and keeping the selection across saved state. key, open, playing,
 * player and shown with a view id are helpers inherited from TvPlayerTest.
 */
package com.meltaren;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.EditText;

import com.meltaren.common.ExtensionsKt;
import com.meltaren.data.Epg;
import com.meltaren.tv.epg.EpgActivity;
import com.meltaren.tv.player.LivePlayerActivity;

import org.junit.Test;

import io.realm.Realm;
import io.realm.Sort;

public class EpgGuideTest extends TvPlayerTest {
    static final long HOUR = 3600000;

    static EpgActivity guide() {
        signInAndSync();
        updateEpg();
        EpgActivity a = open(EpgActivity.class, new Intent());
        idle();
        return a;
    }

    static String shown(EpgActivity a) {
        // Joins the detail panel's title and time in the same form that programme builds.
        return text(a, R.id.txtProgramTitle) + " | " + text(a, R.id.txtProgramTime);
    }

    static String programme(String title, long start, long stop) {
        return title + " | " + ExtensionsKt.formatToPattern(start, "hh:mm a") + " - " + ExtensionsKt.formatToPattern(stop, "hh:mm a");
    }

    @Test
    public void selectsProgrammesAndPlaysChannels() {
        EpgActivity a = guide();
        // The guide opens playing the first channel.
        assertEquals(media("live", "101.ts"), playing(a));
        // Two downs reach Sport One, the third row.
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_DOWN);
        // The stub's Sport One runs "Match Day" (2 h) from the top of this hour, then "Highlights" (1 h).
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        assertEquals(programme("Match Day", hour, hour + 2 * HOUR), shown(a));
        assertEquals("Live football.", text(a, R.id.txtProgramDescription));
        key(a, KEYCODE_DPAD_RIGHT);
        assertEquals(programme("Highlights", hour + 2 * HOUR, hour + 3 * HOUR), shown(a));
        assertEquals("The best goals of the week.", text(a, R.id.txtProgramDescription));

        // Centre plays the selected row's channel.
        key(a, KEYCODE_DPAD_CENTER);
        assertEquals(media("live", "103.ts"), playing(a));
        for (int i = 0; i < 3; i++) key(a, KEYCODE_DPAD_DOWN); // 12 - Late Lounge, category 19
        key(a, KEYCODE_DPAD_CENTER);
        // A locked category shows the PIN view and stops playback.
        assertTrue(shown(a, R.id.passwordView));
        assertFalse(player(a).isPlaying());
        EditText pin = a.findViewById(R.id.pinView);
        remote(a, KEYCODE_9, KEYCODE_9, KEYCODE_9);
        assertEquals("999", pin.getText().toString());
        // The fourth digit completes a wrong PIN, and the field is emptied.
        remote(a, KEYCODE_9);
        assertEquals("", pin.getText().toString());
        // The default PIN unlocks the channel and plays it.
        remote(a, KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4);
        assertEquals(media("live", "106.ts"), playing(a));
        assertFalse(shown(a, R.id.passwordView));

        remote(a, KEYCODE_DPAD_CENTER); // the guide has the D-pad again: Enter on the playing channel
        assertTrue(a.isFinishing());
        Intent live = nextStarted();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        // The live player receives the stream id of the channel that was playing.
        assertEquals(106, live.getIntExtra("stream", -1));
    }

    /** Presses [codes] on the remote: each key's down and up go to the focused view first. */
    static void remote(EpgActivity a, int... codes) {
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
            idle();
        }
    }

    @Test
    public void keysStopAtTheGuideEnds() {
        EpgActivity a = guide();
        String first = shown(a);
        // Up on the first row leaves the selection unchanged.
        key(a, KEYCODE_DPAD_UP);
        assertEquals(first, shown(a));

        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_DOWN);
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        // Thirty lefts is more than the programmes before now, so the selection stops at the
        // window's first programme.
        for (int i = 0; i < 30; i++) key(a, KEYCODE_DPAD_LEFT);
        assertEquals(programme("Match Day", hour - 3 * HOUR, hour - HOUR), shown(a));
        // The test expects the guide's last reachable programme to be the latest stored for the
        // channel.
        Epg last = Realm.getDefaultInstance().where(Epg.class).equalTo("channelId", "sport1.stub")
                .sort("startTimestamp", Sort.DESCENDING).findFirst();
        for (int i = 0; i < 30; i++) key(a, KEYCODE_DPAD_RIGHT);
        assertEquals(programme(last.getTitle(), last.getStartTimestamp(), last.getStopTimestamp()), shown(a));

        // Downs past the last row stop there.
        for (int i = 0; i < 10; i++) key(a, KEYCODE_DPAD_DOWN);
        String bottom = shown(a);
        assertTrue(bottom, bottom.startsWith("Night Talk") || bottom.startsWith("Lounge Music"));
        key(a, KEYCODE_DPAD_UP);
        assertTrue(shown(a).startsWith("Arena Concert"));

        // The selection outlives the guide's state being written to a parcel and read back.
        SparseArray<Parcelable> saved = new SparseArray<>();
        // saveHierarchyState stores the viewer's state under its view id.
        a.findViewById(R.id.viewer).saveHierarchyState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing to a parcel and rewinding exercises EPGState's parcelling, not just the object
        // in memory.
        parcel.writeSparseArray((SparseArray) saved);
        parcel.setDataPosition(0);
        String selected = shown(a);
        // Moving up changes the selection, so the restore below has to bring it back.
        key(a, KEYCODE_DPAD_UP);
        // The guide already has data, so restoring reselects the saved programme at once.
        a.findViewById(R.id.viewer).restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
        assertEquals(selected, shown(a));
    }
}
