/*
 * Checks the TV browse screen after sign-in, sync, an EPG update and payAccount(2). The browse
 * screen must show an expiry reminder and a pay-per-view reminder as dialog fragments. The test
 * reads each dialog's texts, clicks the pay-per-view item, and checks that the live player is
 * started for stream 104.
 */
package com.meltaren;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.meltaren.tv.TvMainActivity;
import com.meltaren.tv.main.MainFragment;
import com.meltaren.tv.player.LivePlayerActivity;
import com.meltaren.tv.reminders.ExpirationReminderDialog;
import com.meltaren.tv.reminders.PPVReminder;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvRemindersTest extends AppTest {

    @Test
    public void browseRemindsOfExpiryAndPayPerView() {
        signInAndSync();
        updateEpg();
        payAccount(2);
        TvMainActivity a = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        // The reminders are looked for only after MainFragment fills R.id.content.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
        idle();
        View expiry = null, ppv = null;
        // Every fragment of the manager is scanned. If either dialog is absent, its view stays
        // null and the reads below throw.
        for (Object f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExpirationReminderDialog) expiry = ((DialogFragment) f).getView();
            if (f instanceof PPVReminder) ppv = ((DialogFragment) f).getView();
        }
        String message = texts(expiry).get(0);
        // The message is passed as the assertion text, so a failure shows what was actually on
        // screen.
        assertTrue(message, message.startsWith("Your account will expire in 1 days"));
        assertTrue(message.contains("Please contact us to renew your subscription"));

        List<String> events = texts(ppv);
        // Only the first three texts are fixed. The fourth carries a start time, so only its
        // prefix is checked.
        assertEquals(List.of("Today's PPV Events", "4 - Fight Night PPV", "Title Fight"), events.subList(0, 3));
        assertTrue(events.get(3).startsWith("Starting At "));
        ppv.findViewById(R.id.ppv_item).performClick();
        Intent live = nextStarted();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(104, live.getIntExtra("stream", -1));
    }
}
