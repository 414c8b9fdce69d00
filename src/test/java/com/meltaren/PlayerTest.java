/*
 * Tests of the phone players: live with its Info, Related and EPG pages and the PIN gate, then the
 * movie player's info and playback controls, then the series player's overview, seasons and
 * episodes. Each test signs in and syncs, then builds the activity with the extras naming the
 * stream or series. Results are read from the loaded video URI, the title fields and the laid-out
 * pager pages. The movie test swaps RxJava's computation scheduler for a TestScheduler so a
 * delayed skip can be stepped by hand, and it restores the scheduler in a finally block.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.meltaren.mobile.live.MobileLiveActivity;
import com.meltaren.mobile.movie.MoviePlayerActivity;
import com.meltaren.mobile.series.SeriesPlayerActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoView;

/** Live player, PIN on playback, movie player, series player (phone). */
public class PlayerTest extends AppTest {

    /**
     * The live layout wraps its VideoView in R.id.videoContainer, while the other players use
     * R.id.videoView directly. Null means nothing has been loaded yet.
     */
    private static String playing(Activity player) {
        ViewGroup box = player.findViewById(R.id.videoContainer);
        VideoView video = box != null ? (VideoView) box.getChildAt(0) : player.findViewById(R.id.videoView);
        return video.getVideoInfo() == null ? null : video.getVideoInfo().getUri().toString();
    }

    /**
     * The live player takes both a stream id and a category id; next and previous walk the
     * channels in number order, and the category decides whether the PIN view appears.
     */
    private static Activity live(int stream, long category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileLiveActivity.class)
                .putExtra("stream", stream).putExtra("category", category);
        return Robolectric.buildActivity(MobileLiveActivity.class, intent).setup().get();
    }

    /** Shows page [index] of the player's pager and returns its laid-out view. */
    private static View page(Activity player, int index) {
        ViewPager pager = player.findViewById(R.id.viewPager);
        // Idling after the page change lets the pager attach that page's fragment, and the layout
        // then makes its lists create rows.
        pager.setCurrentItem(index);
        idle();
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        page.measure(1080, 1920);
        page.layout(0, 0, 1080, 1920);
        return page;
    }

    @Test
    public void livePlayerPlaysZapsByNumberAndShowsInfoRelatedAndEpg() {
        signInAndSync();
        updateEpg();
        Activity player = live(103, 12);
        assertEquals(media("live", "103.ts"), playing(player));
        // This title joins number and name with "-" and no spaces, unlike the list rows.
        assertEquals("3-Sport One", text(player, R.id.txtVideoTitle));
        View info = page(player, 0);
        List<String> shown = texts(info);
        assertEquals("Sport One", shown.get(0));
        // The start time is matched by pattern, since it depends on the current hour.
        assertTrue(shown.get(1), shown.get(1).matches("\\d\\d:\\d\\d [AP]M - Match Day"));
        assertEquals("Live football.", shown.get(2));
        long hour = System.currentTimeMillis() / 3600000 * 3600000; // Match Day: 2 h from the top of the hour
        // The same elapsed-percent check as the TV player, over a program of 7200000 ms.
        assertEquals((System.currentTimeMillis() - hour) * 100 / 7200000, ((ProgressBar) info.findViewById(R.id.programProgress)).getProgress(), 1);

        player.findViewById(R.id.btnNext).performClick(); // number 4: a PPV channel, its events later today
        assertEquals(media("live", "104.ts"), playing(player));
        assertEquals("4-Fight Night PPV", text(player, R.id.txtVideoTitle));
        assertEquals(List.of("Fight Night PPV", "No Program Information"), texts(page(player, 0)));
        // Two presses from channel 4 go back through 3 to channel 2.
        player.findViewById(R.id.btnPrevious).performClick();
        player.findViewById(R.id.btnPrevious).performClick();
        assertEquals(media("live", "102.ts"), playing(player));

        RecyclerView related = page(player, 1).findViewById(R.id.recyclerView);
        // A related row shows the channel and its current program, and tapping it plays that
        // channel.
        assertEquals(List.of("3 - Sport One", "Match Day"), texts(related));
        related.getChildAt(0).performClick();
        assertEquals(media("live", "103.ts"), playing(player));

        RecyclerView epg = page(player, 2).findViewById(R.id.recyclerView);
        // EPG rows give more than one text each, so the titles sit at indexes 1 and 3.
        assertEquals(List.of("Match Day", "Highlights"), List.of(texts(epg).get(1), texts(epg).get(3)));
        epg.getChildAt(0).performClick();
        // After the tap, the first EPG row shows the program description as its third text.
        assertEquals("Live football.", texts(epg.getChildAt(0)).get(2));

        ((MobileLiveActivity) player).onVideoSizeChanged(1920, 1080); // the Info page has no view now
        player.findViewById(R.id.btnNext).performClick();
        assertEquals(media("live", "104.ts"), playing(player));
        // The Info page is rebuilt for the new channel after zapping.
        assertEquals(List.of("Fight Night PPV", "No Program Information"), texts(page(player, 0)));
    }

    @Test
    public void zappingPastTheLastChannelStopsAtNothingThenStartsFromTheFirst() {
        signInAndSync();
        Activity player = live(105, 11);
        player.findViewById(R.id.btnNext).performClick(); // number 12, the last
        player.findViewById(R.id.btnNext).performClick(); // past the end
        // A press past the last number plays nothing and leaves the PIN view hidden; the next
        // press wraps to the first channel, 101.
        assertEquals(View.GONE, player.findViewById(R.id.passwordView).getVisibility());
        player.findViewById(R.id.btnNext).performClick();
        assertEquals(media("live", "101.ts"), playing(player));
    }

    @Test
    public void pinViewGuardsCategory19UntilTheValidPin() {
        signInAndSync();
        Activity player = live(106, 19);
        View pinBox = player.findViewById(R.id.passwordView);
        EditText pin = player.findViewById(R.id.pinView);
        assertEquals(View.VISIBLE, pinBox.getVisibility());
        // Nothing loads while the PIN view guards the channel.
        assertNull(playing(player));
        pin.setText("9999");
        // A wrong PIN is cleared and still loads nothing.
        assertEquals("", pin.getText().toString());
        assertNull(playing(player));
        pin.setText("1234");
        assertEquals(media("live", "106.ts"), playing(player));
        assertEquals(View.GONE, pinBox.getVisibility());

        Activity zapping = live(105, 11);
        zapping.findViewById(R.id.btnNext).performClick(); // number 12, category 19
        assertEquals(View.VISIBLE, zapping.findViewById(R.id.passwordView).getVisibility());
        assertFalse(((VideoView) zapping.findViewById(R.id.videoView)).getPlayer().isPlaying());
        // The watcher count is taken while the PIN view is up, then compared after leaving channel
        // 12 and coming back.
        int watchers = shadowOf((EditText) zapping.findViewById(R.id.pinView)).getWatchers().size();
        zapping.findViewById(R.id.btnPrevious).performClick();
        zapping.findViewById(R.id.btnNext).performClick(); // the PIN again: one valid PIN starts it once
        assertEquals(watchers, shadowOf((EditText) zapping.findViewById(R.id.pinView)).getWatchers().size());
    }

    @Test
    public void moviePlayerPlaysShowsVodInfoAndControlsPlayback() {
        signInAndSync();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class).putExtra("stream", 202);
        Activity player = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
        assertEquals(media("movie", "202.mkv"), playing(player));
        assertEquals("Fast Lane", text(player, R.id.txtVideoTitle));
        assertEquals("Fast Lane", text(player, R.id.txtTitle));
        // The VOD details load asynchronously, so the test waits for the year field.
        waitFor(() -> text(player, R.id.txtYear).length() > 0);
        assertEquals(List.of("2018-09-14", "Street racers chase one last win.", "Action", "Dee Drive", "Eve Edge"),
                List.of(text(player, R.id.txtYear), text(player, R.id.txtDescription), text(player, R.id.txtGenres),
                        text(player, R.id.txtStarring), text(player, R.id.txtDirectedBy)));

        GiraffePlayer video = ((VideoView) player.findViewById(R.id.videoView)).getPlayer();
        // Play/pause toggles the same GiraffePlayer instance.
        player.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(video.isPlaying());
        player.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(video.isPlaying());

        video.setDuration(600_000); // the stand-in decodes nothing: the length the stream would have
        // Each forward skips 10 s and rewind goes back 10 s, assuming playback starts at 0: two
        // forwards reach 20_000 ms and one rewind returns to 10_000 ms.
        player.findViewById(R.id.btnForward).performClick();
        player.findViewById(R.id.btnForward).performClick();
        waitFor(() -> video.getCurrentPosition() == 20_000);
        player.findViewById(R.id.btnRewind).performClick();
        waitFor(() -> video.getCurrentPosition() == 10_000);
        SeekBar bar = player.findViewById(R.id.seekbar);
        // The seek bar counts seconds, so a 600_000 ms duration gives a max of 600, and the total
        // shows as hh:mm:ss.
        waitFor(() -> bar.getMax() == 600 && text(player, R.id.txtTotalDuration).equals("00:10:00"));
        // A user change to 300 seeks to 300 * 1000 = 300_000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
        assertEquals(300_000, video.getCurrentPosition());
        TestScheduler clock = new TestScheduler(); // the skip stays pending until the clock moves
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            player.findViewById(R.id.btnForward).performClick();
            // The time label already shows 5:10 while the seek is still pending, and advancing the
            // clock by one second makes the player jump to 310_000 ms.
            waitFor(() -> text(player, R.id.txtCurrentDuration).equals("00:05:10"));
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
        } finally {
            // The reset restores the normal schedulers for later tests even when a wait fails.
            RxJavaPlugins.reset();
        }
        idle();
        assertEquals(310_000, video.getCurrentPosition());

        player.findViewById(R.id.imgSwitchFull).performClick();
        // The full-screen button asks for user-controlled landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, player.getRequestedOrientation());

        video.seekTo(599_500); // the video plays to its end: last seen within a second of it
        waitFor(() -> text(player, R.id.txtCurrentDuration).equals("00:09:59"));
        video.seekTo(600_000);
        // Reaching the full duration finishes the player.
        assertTrue(player.isFinishing());

        // Without a "stream" extra the title is empty and nothing is played.
        Activity unknown = Robolectric.buildActivity(MoviePlayerActivity.class).setup().get();
        assertEquals("", text(unknown, R.id.txtVideoTitle));
        assertNull(playing(unknown));
    }

    @Test
    public void seriesPlayerShowsOverviewAndSeasonsAndPlaysEpisodes() {
        signInAndSync();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesPlayerActivity.class).putExtra("series", 301);
        ActivityController<SeriesPlayerActivity> controller = Robolectric.buildActivity(SeriesPlayerActivity.class, intent).setup();
        Activity player = controller.get();
        // The first episode starts on its own once the series loads, so the test waits for its
        // URI.
        waitFor(() -> media("series", "3011.mkv").equals(playing(player)));
        assertEquals("Harbour Lights - S01E01 - Pilot", text(player, R.id.txtVideoTitle));
        assertEquals(List.of("Harbour Lights", "Released", "2019-01-10", "Genre", "Drama", "Director", "Jo Jetty", "Cast", "Ivy Isle",
                "Life in a fishing town."), texts(page(player, 0)));
        View seasons = page(player, 1);
        Spinner season = seasons.findViewById(R.id.spnSeasons);
        RecyclerView episodes = seasons.findViewById(R.id.recyclerView);
        assertEquals(2, season.getCount());
        // Each episode row gives its full title and its "Play" button text.
        assertEquals(List.of("Harbour Lights - S01E01 - Pilot", "Play", "Harbour Lights - S01E02 - Storm", "Play"), texts(episodes));
        season.setSelection(1);
        // The page is laid out again so the list shows the rows of the newly selected season.
        page(player, 1);
        assertEquals(List.of("Harbour Lights - S02E01 - Return", "Play"), texts(episodes));
        episodes.getChildAt(0).findViewById(R.id.btnPlay).performClick();
        assertEquals(media("series", "3021.mkv"), playing(player));
        assertEquals("Harbour Lights - S02E01 - Return", text(player, R.id.txtVideoTitle));

        // Made again by the system, its pages show the same series.
        Activity again = controller.recreate().get();
        assertTrue(texts(again.findViewById(R.id.viewPager)).contains("Life in a fishing town."));
        Spinner restored = again.findViewById(R.id.spnSeasons);
        // After recreation the season spinner is filled asynchronously with the same two seasons.
        waitFor(() -> restored.getCount() == 2);
    }
}
