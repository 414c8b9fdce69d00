/*
 * Checks the TV screen saver using simulated time in LivePlayerActivity. The saver opens only
 * after three hours with no key press, and each key press starts the three hours again. A D-pad
 * centre press on the saver closes it. The countdown is also held while the player is stopped and
 * starts again from zero when it resumes.
 */
package com.meltaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.meltaren.common.ExtensionsKt;
import com.meltaren.tv.player.LivePlayerActivity;
import com.meltaren.tv.screensaver.ScreenSaverActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

public class ScreenSaverTest extends TvPlayerTest {
    /**
     * One hour in milliseconds, used with advance() to move simulated time.
     */
    static final long HOUR = 3600000;

    @Test
    public void opensAfterThreeHoursWithoutKeys() throws Exception {
        signInAndSync();
        LivePlayerActivity a = open(LivePlayerActivity.class, new Intent().putExtra("stream", 101));
        advance(2 * HOUR);
        // The key at hour two restarts the countdown. Two more hours (four in all) start nothing,
        // and one further hour, three after the key, starts the saver.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        advance(2 * HOUR);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        advance(HOUR);
        Intent next = nextStarted();
        assertEquals(ScreenSaverActivity.class.getName(), next.getComponent().getClassName());

        ScreenSaverActivity saver = (ScreenSaverActivity) launch(next);
        // The saver shows the current time in "hh:mm a", matched with the app's own formatter.
        assertEquals(ExtensionsKt.formatToPattern(System.currentTimeMillis(), "hh:mm a"), text(saver, R.id.txtTime));
        key(saver, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(saver.isFinishing());

        // Not over other apps: the countdown waits while the player is left, and starts again on return.
        ActivityController<LivePlayerActivity> left = Robolectric.buildActivity(LivePlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class).putExtra("stream", 101)).setup().pause().stop();
        // Four hours pass while this second player is stopped, more than the three-hour limit, and
        // nothing starts. After it resumes, a full three hours are needed again.
        advance(4 * HOUR);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        left.start().resume();
        advance(3 * HOUR);
        assertEquals(ScreenSaverActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
