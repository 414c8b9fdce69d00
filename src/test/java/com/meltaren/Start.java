/*
 * Follows the chain of activities the launcher opens, for at most five hops. At each hop it polls
 * up to 150 times, 20 ms apart, for the next started intent and launches it. It then prints the
 * last screen's class and visible texts and draws its decor view into a PNG. The single assertion
 * can only fail if no screen was built.
 */
package com.meltaren;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.meltaren.common.Utils;
import com.meltaren.data.UserInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn test -Dtest=Start [-Dtv=true] [-Duser=NAME -Dpass=PASSWORD]`. Starts the stub server,
 * launches the manifest's launcher StartActivity as Android does (a phone, or a TV with -Dtv=true), with
 * credentials stored first when given, follows the screens it opens and shows the one it reaches: the
 * activity, its visible texts and target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        // The TV qualifiers must be set before the first activity is built so that resources
        // resolve for a television.
        if (Boolean.getBoolean("tv")) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi");
        if (System.getProperty("user") != null) {
            // Only the username and password come from properties; every other UserInfo field is
            // an empty string or zero.
            Utils.INSTANCE.saveUserInfo(new UserInfo(System.getProperty("user"), System.getProperty("pass", ""), "", 0, "", 0, 0, 0, 0, 0));
        }
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A screen that starts nothing within about three seconds (150 × 20 ms) ends the walk.
        // Otherwise it stops after five hops.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = null;
            for (int i = 0; i < 150 && next == null; i++) {
                idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) Thread.sleep(20);
            }
            if (next == null) break;
            screen = launch(next);
        }
        idle();
        View window = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + texts(window));
        // Width and height are kept at least 1, because Bitmap.createBitmap rejects zero sizes,
        // which a view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        assertNotNull(screen);
    }
}
