package com.meltaren;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.content.Intent;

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
        return text(a, R.id.txtProgramTitle) + " | " + text(a, R.id.txtProgramTime);
    }

    static String programme(String title, long start, long stop) {
        return title + " | " + ExtensionsKt.formatToPattern(start, "hh:mm a") + " - " + ExtensionsKt.formatToPattern(stop, "hh:mm a");
    }

    @Test
    public void selectsProgrammesAndPlaysChannels() {
        EpgActivity a = guide();
        assertEquals(media("live", "101.ts"), playing(a));
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_DOWN);
        // The stub's Sport One runs "Match Day" (2 h) from the top of this hour, then "Highlights" (1 h).
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        assertEquals(programme("Match Day", hour, hour + 2 * HOUR), shown(a));
        assertEquals("Live football.", text(a, R.id.txtProgramDescription));
        key(a, KEYCODE_DPAD_RIGHT);
        assertEquals(programme("Highlights", hour + 2 * HOUR, hour + 3 * HOUR), shown(a));
        assertEquals("The best goals of the week.", text(a, R.id.txtProgramDescription));

        key(a, KEYCODE_DPAD_CENTER);
        assertEquals(media("live", "103.ts"), playing(a));
        key(a, KEYCODE_DPAD_CENTER);
        assertTrue(a.isFinishing());
        Intent live = nextStarted();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(103, live.getIntExtra("stream", -1));
    }

    @Test
    public void keysStopAtTheGuideEnds() {
        EpgActivity a = guide();
        String first = shown(a);
        key(a, KEYCODE_DPAD_UP);
        assertEquals(first, shown(a));

        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_DOWN);
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        for (int i = 0; i < 30; i++) key(a, KEYCODE_DPAD_LEFT);
        assertEquals(programme("Match Day", hour - 3 * HOUR, hour - HOUR), shown(a));
        Epg last = Realm.getDefaultInstance().where(Epg.class).equalTo("channelId", "sport1.stub")
                .sort("startTimestamp", Sort.DESCENDING).findFirst();
        for (int i = 0; i < 30; i++) key(a, KEYCODE_DPAD_RIGHT);
        assertEquals(programme(last.getTitle(), last.getStartTimestamp(), last.getStopTimestamp()), shown(a));

        for (int i = 0; i < 10; i++) key(a, KEYCODE_DPAD_DOWN);
        String bottom = shown(a);
        assertTrue(bottom, bottom.startsWith("Night Talk") || bottom.startsWith("Lounge Music"));
        key(a, KEYCODE_DPAD_UP);
        assertTrue(shown(a).startsWith("Arena Concert"));
    }
}
