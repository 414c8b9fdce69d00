/*
 * Plays a movie and a series episode in their TV player activities and checks the playing URI,
 * title, play state, pausing and seeking. press sends a centre-key down event to one player
 * button. Forward and rewind presses are gathered on the test clock of TvPlayerTest, so advance
 * decides when a seek lands and how far it goes.
 */
package com.meltaren;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.meltaren.tv.player.MoviePlayerActivity;
import com.meltaren.tv.player.SeriesPlayerActivity;

import org.junit.Test;

public class VodPlayerTest extends TvPlayerTest {

    static void press(Activity a, int button) {
        // Only a key-down is sent, and it is dispatched to the button's own view rather than
        // through the activity.
        a.findViewById(button).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void moviePlaysPausesAndSeeks() {
        signInAndSync();
        MoviePlayerActivity a = open(MoviePlayerActivity.class, new Intent().putExtra("stream", 201));
        idle();
        assertEquals(media("movie", "201.mp4"), playing(a));
        assertEquals("The Long Road", text(a, R.id.txtVideoTitle));
        assertTrue(player(a).isPlaying());
        // The length is set by hand so the totals below have one: 6,300,000 ms is 1 h 45 min.
        player(a).setDuration(6300000); // the length the video device reports

        View playPause = a.findViewById(R.id.btnPlayPause);
        playPause.performClick();
        assertFalse(player(a).isPlaying());
        playPause.performClick();
        assertTrue(player(a).isPlaying());

        // Presses within a second add up to one seek.
        press(a, R.id.btnForward);
        press(a, R.id.btnForward);
        // At 999 ms after the presses nothing has moved. At 1000 ms both presses land together as
        // one seek of 20,000 ms, 10 s each.
        advance(999);
        assertEquals(0, player(a).getCurrentPosition());
        advance(1);
        assertEquals(20000, player(a).getCurrentPosition());
        press(a, R.id.btnRewind);
        advance(1000);
        // One rewind press takes 10 s off: 20,000 − 10,000 = 10,000.
        assertEquals(10000, player(a).getCurrentPosition());
        waitFor(() -> text(a, R.id.txtCurrentDuration).equals("00:00:10"));
        assertEquals("01:45:00", text(a, R.id.txtTotalDuration));
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The bar counts whole seconds: 6,300,000 ms / 1000 = 6300, and 10,000 ms is progress 10.
        assertEquals(6300, bar.getMax());
        assertEquals(10, bar.getProgress());

        // The video device plays on to the end; its position was last read half a second before it.
        player(a).seekTo(6299500);
        // 6,299,500 ms is 1:44:59.5, shown cut down to whole seconds.
        waitFor(() -> text(a, R.id.txtCurrentDuration).equals("01:44:59"));
        player(a).seekTo(6300000);
        // Reaching the full length ends playback, and the activity finishes.
        assertTrue(a.isFinishing());
    }

    @Test
    public void seriesPlaysItsEpisode() {
        signIn();
        String url = media("series", "3011.mkv");
        SeriesPlayerActivity a = open(SeriesPlayerActivity.class,
                new Intent().putExtra("series", url).putExtra("title", "Harbour Lights - S01E01 - Pilot"));
        // The episode's URL and title come only from the intent's extras.
        assertEquals(url, playing(a));
        assertEquals("Harbour Lights - S01E01 - Pilot", text(a, R.id.txtVideoTitle));
        assertTrue(player(a).isPlaying());
    }
}
