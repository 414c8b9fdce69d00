/*
 * Runs the TV player tests on a test clock. Each test routes RxJava's computation scheduler to one
 * TestScheduler before it runs and drops every hook afterwards, so timers fire only when advance
 * moves that clock. Helpers open a player activity with given extras, send key-up events, and read
 * a view's visibility, plus the GiraffePlayer and the playing URI from R.id.videoView.
 */
package com.meltaren;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoView;

/** Base of the TV player tests: a TV, and the Rx timers (computation scheduler) on a test clock. */
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public abstract class TvPlayerTest extends AppTest {
    final TestScheduler clock = new TestScheduler();

    @Before
    public void testClock() {
        // Every Schedulers.computation() call made after this returns clock, including calls from
        // activities the test opens.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    @After
    public void realClock() {
        // This clears all RxJava hooks, not only the computation one, so a test's own overrides
        // are undone as well.
        RxJavaPlugins.reset();
    }

    /**
     * The clock is moved first so that every timer due by then fires, and idle() runs afterwards.
     */
    void advance(long ms) {
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    static <A extends Activity> A open(Class<A> cls, Intent extras) {
        // setClass fills in the component on the caller's Intent itself, so its extras reach the
        // activity as given.
        return Robolectric.buildActivity(cls, extras.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    static void key(Activity a, int code) {
        // Only onKeyUp is called, with no key-down, so only the activity's key-up handling is
        // exercised.
        a.onKeyUp(code, new KeyEvent(ACTION_UP, code));
        idle();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static GiraffePlayer player(Activity a) {
        return ((VideoView) a.findViewById(R.id.videoView)).getPlayer();
    }

    static String playing(Activity a) {
        return ((VideoView) a.findViewById(R.id.videoView)).getVideoInfo().getUri().toString();
    }
}
