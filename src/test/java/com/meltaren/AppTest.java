/*
 * Base class for Robolectric tests. Before each test it starts the stub server once, points the
 * app's endpoints at it through system properties, marks the demo account as expired and empties
 * the Realm store. Static helpers then let a test pay the account, sign in, sync, load programmes
 * and drive the main looper. The looper is paused, so work posted to it runs only when a test
 * calls idle, waitFor, nextStarted or loaded.
 */
package com.meltaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltaren.api.Cache;
import com.meltaren.api.XCodesAdapter;
import com.meltaren.common.Constants;
import com.meltaren.common.Utils;
import com.meltaren.data.LoginData;
import com.meltaren.data.ServerInfo;
import com.meltaren.data.UserInfo;
import com.meltaren.epg.XmltvHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import io.realm.Realm;
import stubserver.StubServerKt;

/** Base of the app's tests: the stub server on a free port, the settings pointing at it, an empty store. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    public static final String USER = "demo";
    public static final String PASS = "demo1234";
    /**
     * Static, so it is shared by every subclass and stays set between tests; 0 means the server
     * has not started yet.
     */
    static int port;

    @Before
    public void startServerAndClearStore() {
        if (port == 0) {
            // Port 0 lets the system pick a free port; the actual port is read back from the
            // server's address.
            port = StubServerKt.start(0).getAddress().getPort();
            String base = "http://127.0.0.1:" + port + "/";
            System.setProperty("meltaren.endpoint", base);
            System.setProperty("meltaren.location_api", base + "location");
            System.setProperty("meltaren.servers_api", base + "speedtest-servers.php");
            System.setProperty("meltaren.ip_api", base + "ip");
        }
        // Each test starts with the account expired one day (86400 seconds) ago. The stub takes
        // the time in seconds.
        StubServerKt.setStatus(USER, "Expired", System.currentTimeMillis() / 1000 - 86400);
        // deleteAll empties every stored table, so no test sees data left by an earlier one.
        Realm.getDefaultInstance().executeTransaction(r -> r.deleteAll());
    }

    /** The test's own call: the stub server's account is paid from now on, expiring in [days]. */
    static void payAccount(int days) {
        // The L suffix makes the product a long, so large day counts cannot overflow int. For
        // example, 30 days is 2,592,000 seconds.
        StubServerKt.setStatus(USER, "Active", System.currentTimeMillis() / 1000 + days * 86400L);
    }

    /** A stored session, as the login leaves it for a paid account: user and server info from the server. */
    static void signIn() {
        payAccount(30);
        // blockingFirst waits on the test thread for the login's first result.
        LoginData data = XCodesAdapter.Companion.create(USER, PASS).login().blockingFirst();
        Utils.INSTANCE.saveUserInfo(data.getUserInfo());
        Utils.INSTANCE.saveServerInfo(data.getServerInfo());
    }

    /** Signed in, with the server's categories, streams and series stored as MainActivity's sync stores them. */
    static void signInAndSync() {
        signIn();
        // blockingSubscribe waits for the sync to finish; idle then runs whatever the sync posted
        // to the main looper.
        Cache.INSTANCE.syncData(true).blockingSubscribe();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until [done] holds, while background work (network, Rx io) goes on. */
    static void waitFor(BooleanSupplier done) {
        // Gives up after 15 seconds. Each pass runs the looper, checks the condition, then sleeps
        // 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The next activity the app started, as an intent, once one is started. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand its result out. getNextStartedActivity
        // consumes the intent, so each call returns a later one.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity of [intent] the way Android starts it. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The address of a stream, movie or episode [file] on the stub server for the demo account. */
    static String media(String kind, String file) {
        return "http://127.0.0.1:" + port + "/" + kind + "/" + USER + "/" + PASS + "/" + file;
    }

    /** The texts of the visible TextViews under [view], in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Both invisible and gone views are skipped, along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out; children are collected depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Programmes stored by the app's own EPG update (XmltvHandler) from the server's xmltv.php, for the stored session. */
    static void updateEpg() {
        ServerInfo s = Utils.INSTANCE.getServerInfo();
        UserInfo u = Utils.INSTANCE.getUserInfo();
        // Fills the EPG address with the stored server url and port and the user's credentials;
        // blockingAwait waits for the parse to finish.
        new XmltvHandler(String.format(Constants.INSTANCE.getEPG_URL(), s.getUrl(), s.getPort(), u.getUsername(), u.getPassword())).parse().blockingAwait();
    }

    /** The results a Cache query has delivered once its load, posted to the main looper, has run. */
    static <T> T loaded(io.reactivex.Flowable<T> flowable) {
        List<T> seen = new ArrayList<>();
        // Collects every emission. idle runs the posted load, and the last emission is returned;
        // if nothing was emitted, get throws.
        io.reactivex.disposables.Disposable subscription = flowable.subscribe(seen::add);
        idle();
        subscription.dispose();
        return seen.get(seen.size() - 1);
    }
}
