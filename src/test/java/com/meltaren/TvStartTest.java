/*
 * Starts TvMainActivity and checks which screen follows for the stored credentials and for the
 * account state set through stubserver. A good login leads to browse. Otherwise the splash shows a
 * message for missing credentials, a wrong password, a disabled account or an expired one. The
 * tests also drive the splash's log-in, contact and retry actions, and check that a login answered
 * while the activity is stopped still shows its screen on return. storeCredentials and
 * accountStatus set the inputs before each startTv, so the later steps of one test inherit the
 * earlier settings.
 */
package com.meltaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v17.leanback.widget.GuidedAction;

import com.meltaren.common.Utils;
import com.meltaren.data.UserInfo;
import com.meltaren.tv.TvMainActivity;
import com.meltaren.tv.main.MainFragment;
import com.meltaren.tv.splash.SplashFragment;
import com.meltaren.tv.splash.SplashLoginFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** TV start, the splash's actions, and the splash's message per login outcome. */
public class TvStartTest extends TvTest {
    static void storeCredentials(String user, String pass) {
        // Only the username and password vary; the other arguments are empty strings and zeros.
        Utils.INSTANCE.saveUserInfo(new UserInfo(user, pass, "", 0, "", 0, 0, 0, 0, 0));
    }

    static List<String> splashTexts(TvMainActivity tv) {
        // Only the splash fragment's view is read, so texts elsewhere in the window cannot shift
        // the indexes used below.
        return texts(shown(tv, SplashFragment.class).getView());
    }

    @Test
    public void storedCredentialsLogInToBrowse() {
        storeCredentials(USER, PASS);
        payAccount(30);
        TvMainActivity tv = startTv();
        shown(tv, MainFragment.class);
        assertEquals("Active", Utils.INSTANCE.getUserInfo().getStatus());
        assertEquals(port, Utils.INSTANCE.getServerInfo().getPort());
        // The texts of the whole window are taken; their first four must be the browse menu in
        // this order.
        assertEquals(List.of("Live TV", "Movies", "TV Shows", "Options"), texts(tv.getWindow().getDecorView()).subList(0, 4));
    }

    @Test
    public void splashMessagePerLoginOutcome() {
        // Nothing has been stored yet in this test, so the first start has no credentials.
        assertEquals("No subscription found", splashTexts(startTv()).get(0));

        storeCredentials(USER, "wrong");
        assertEquals("Login failed", splashTexts(startTv()).get(0));

        storeCredentials(USER, PASS);
        // The credentials are right from here on, so each message depends only on the status set
        // through stubserver.
        accountStatus("Disabled");
        assertEquals("Your account has been blocked", splashTexts(startTv()).get(0));

        accountStatus("Expired");
        List<String> expired = splashTexts(startTv());
        assertEquals("Your subscription has expired", expired.get(0));
        // (?s) lets .* run past line breaks. The date is matched by its shape only, because
        // accountStatus derives the expiry from the current clock.
        assertTrue(expired.get(2), expired.get(2).matches("(?s)Username: demo\nPassword: demo1234\nExpired on: \\d\\d/\\d\\d/\\d{4} .*"));
    }

    @Test
    public void loginAnsweredAfterStateSavedShowsItsScreenOnReturn() {
        storeCredentials(USER, PASS);
        TestScheduler io = new TestScheduler();
        // The login's io work waits until triggerActions, so its answer comes only after the state
        // has been saved.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        try {
            // On the first pass no account has been paid, so the login ends on the splash.
            // payAccount(30) at the end of that pass makes the second pass end on MainFragment.
            for (Class<?> screen : List.of(SplashFragment.class, MainFragment.class)) {
                // Setup, pause, stop and a saved state bring the activity into the background
                // before the login answers.
                ActivityController<TvMainActivity> tv = Robolectric.buildActivity(TvMainActivity.class).setup().pause().stop().saveInstanceState(new Bundle());
                io.triggerActions(); // the login answers while the app is in the background
                idle();
                shown(tv.restart().resume().get(), screen);
                payAccount(30);
            }
        } finally {
            // TvStartTest extends TvTest, not TvPlayerTest, so no @After resets the hooks; the
            // finally block does it here.
            RxJavaPlugins.reset();
        }
    }

    static void accountStatus(String status) {
        // The third argument is one day (86400 s) before now, in seconds since the epoch.
        stubserver.StubServerKt.setStatus(USER, status, System.currentTimeMillis() / 1000 - 86400);
    }

    @Test
    public void splashLoginStoresCredentialsAndLogsIn() {
        payAccount(30);
        TvMainActivity tv = startTv();
        SplashFragment splash = shown(tv, SplashFragment.class);
        // Action 2 of the splash opens the login form.
        splash.onGuidedActionClicked(splash.findActionById(2));
        SplashLoginFragment login = shown(tv, SplashLoginFragment.class);
        GuidedAction ok = login.findActionById(3);

        // With both fields empty, OK is refused for the username; after the username is set, it is
        // refused for the password.
        login.onGuidedActionClicked(ok);
        assertEquals("Please enter username", ShadowToast.getTextOfLatestToast());
        login.findActionById(1).setEditTitle(USER);
        login.onGuidedActionClicked(ok);
        assertEquals("Please enter password", ShadowToast.getTextOfLatestToast());

        login.findActionById(2).setEditTitle(PASS);
        login.onGuidedActionClicked(ok);
        shown(tv, MainFragment.class);
        assertEquals(PASS, Utils.INSTANCE.getUserInfo().getPassword());
        // find skips fragments that are removing, so this asks that the splash be gone, not merely
        // covered.
        assertEquals(null, find(tv.getSupportFragmentManager(), SplashFragment.class));
    }

    @Test
    public void splashContactAndRetryAfterFailedLogin() {
        storeCredentials(USER, PASS);
        TvMainActivity tv = startTv();
        SplashFragment splash = shown(tv, SplashFragment.class);
        // These are the third action's sub-actions: the first opens the website and the second a
        // support mail.
        List<GuidedAction> contact = splash.getActions().get(2).getSubActions();

        splash.onSubGuidedActionClicked(contact.get(0));
        Intent website = nextStarted();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://sampletv.example", website.getDataString());
        splash.onSubGuidedActionClicked(contact.get(1));
        Intent support = nextStarted();
        assertEquals(Intent.ACTION_SEND, support.getAction());
        assertArrayEquals(new String[] {"support@sampletv.example"}, support.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A TV with no browser or mail app: nothing opens, and the splash stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        splash.onSubGuidedActionClicked(contact.get(0));
        splash.onSubGuidedActionClicked(contact.get(1));
        // Turning the check off again means the retry below starts activities as before.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The first login ended on the splash; paying now lets the retry (action 1) reach browse.
        payAccount(30);
        splash.onGuidedActionClicked(splash.findActionById(1));
        shown(tv, MainFragment.class);
        // The retry moves on inside the same activity rather than finishing it.
        assertFalse(tv.isFinishing());
    }
}
