/*
 * Tests of the phone's sign-in path: LoginActivity checks its fields and stores the credentials,
 * then SplashActivity checks the stored account against the server and opens MainActivity or
 * ErrorActivity. ErrorActivity's messages and its Login and Retry buttons are tested as well. All
 * screens share the user info kept through Utils.INSTANCE, which a test writes before starting the
 * splash and reads back afterwards. Which screen opened comes from nextStarted(), the intent the
 * previous activity started. The server address comes from the "meltaren.endpoint" system
 * property, which one test points at its own local server.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.meltaren.common.Utils;
import com.meltaren.data.UserInfo;
import com.meltaren.mobile.MainActivity;
import com.meltaren.mobile.splash.ErrorActivity;
import com.meltaren.mobile.splash.LoginActivity;
import com.meltaren.mobile.splash.SplashActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Login, splash, error screen (phone). */
public class LoginTest extends AppTest {

    /** Runs the splash with [user] stored and returns the screen it opens, started as Android starts it. */
    private static Activity splashWith(UserInfo user) throws Exception {
        // The user must be saved before the splash is built, because the splash reads it during
        // setup.
        Utils.INSTANCE.saveUserInfo(user);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash only starts the next screen, so launch builds that activity from the started
        // intent.
        return launch(nextStarted());
    }

    @Test
    public void loginChecksBlankFieldsThenStoresCredentialsAndOpensSplash() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.etUsername), pass = login.findViewById(R.id.etPassword);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter username", user.getError().toString());
        user.setText(USER);
        // A password of spaces counts as blank, just like an empty one.
        pass.setText("  ");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter password", pass.getError().toString());
        pass.setText(PASS);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(USER, Utils.INSTANCE.getUserInfo().getUsername());
        assertEquals(PASS, Utils.INSTANCE.getUserInfo().getPassword());
        // Login finishes itself once it hands over to the splash.
        assertTrue(login.isFinishing());
    }

    @Test
    public void splashSendsMissingWrongAndUnpaidAccountsToTheErrorScreen() throws Exception {
        // An empty UserInfo holds no credentials at all.
        Activity screen = splashWith(new UserInfo());
        assertTrue(screen instanceof ErrorActivity);
        assertEquals("No subscription found", text(screen, R.id.txtMessage));

        screen = splashWith(new UserInfo(USER, "wrong", "", 0, "", 0, 0, 0, 0, 0));
        assertTrue(screen instanceof ErrorActivity); // auth 0: nothing from the server is stored
        assertEquals("The server is not accessible. Please try again later.", text(screen, R.id.txtMessage));

        // the stub account is Expired: the user the server sent is stored and shown
        screen = splashWith(new UserInfo(USER, PASS, "", 0, "", 0, 0, 0, 0, 0));
        assertTrue(screen instanceof ErrorActivity);
        assertEquals("Expired", Utils.INSTANCE.getUserInfo().getStatus());
        assertEquals("Your subscription has expired", text(screen, R.id.txtMessage));
        // The details block is the second text in the window. The expiry is stored in seconds, so
        // it is multiplied by 1000 before formatting as dd/MM/yyyy.
        String details = texts(screen.getWindow().getDecorView()).get(1);
        String day = new SimpleDateFormat("dd/MM/yyyy").format(new Date(Utils.INSTANCE.getUserInfo().getExpDate() * 1000));
        assertTrue(details, details.contains("Username: demo") && details.contains("Password: demo1234") && details.contains("Expired on: " + day));

        // a server whose answer holds no user info
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            // The response length 2 matches the two bytes of "{}".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        other.start();
        // The old endpoint is kept so the finally block can restore it and later tests reach the
        // usual server again.
        String endpoint = System.getProperty("meltaren.endpoint");
        System.setProperty("meltaren.endpoint", "http://127.0.0.1:" + other.getAddress().getPort() + "/");
        try {
            assertTrue(splashWith(new UserInfo(USER, PASS, "", 0, "", 0, 0, 0, 0, 0)) instanceof ErrorActivity);
        } finally {
            System.setProperty("meltaren.endpoint", endpoint);
            other.stop(0);
        }
    }

    @Test
    public void splashOpensMainForAPaidAccountAndStoresServerInfo() {
        // With payAccount(10) applied, the server reports the account as Active.
        payAccount(10);
        Utils.INSTANCE.saveUserInfo(new UserInfo(USER, PASS, "", 0, "", 0, 0, 0, 0, 0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Active", Utils.INSTANCE.getUserInfo().getStatus());
        // The splash stores the server info from the response, which here points at the local test
        // server and its port.
        assertEquals(port, Utils.INSTANCE.getServerInfo().getPort());
        assertEquals("127.0.0.1", Utils.INSTANCE.getServerInfo().getUrl());
    }

    @Test
    public void errorScreenShowsBlockedAndOffersLoginAndRetry() throws Exception {
        // Status "Blocked" selects the blocked message, and no server call is involved because
        // ErrorActivity is opened directly.
        Utils.INSTANCE.saveUserInfo(new UserInfo(USER, PASS, "", 1, "Blocked", 0, 0, 0, 0, 0));
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertEquals("Your account has been blocked", text(error, R.id.txtMessage));
        error.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(error.isFinishing());

        // A fresh ErrorActivity reads the same stored user; Retry goes back to the splash and
        // finishes the error screen.
        error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        error.findViewById(R.id.btnRetry).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(error.isFinishing());
    }
}
