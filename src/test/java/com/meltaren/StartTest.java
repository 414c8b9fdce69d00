/*
 * Checks where StartActivity routes: under the default phone configuration it starts
 * SplashActivity, and under television qualifiers it starts TvMainActivity. The first case also
 * asserts that the running application is App.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltaren.mobile.splash.SplashActivity;
import com.meltaren.tv.TvMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher routes to the phone or the TV screens; App has set up Realm and Utils first. */
public class StartTest extends AppTest {
    @Test
    public void phoneOpensSplash() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tvOpensTvMain() {
        // Only the @Config television qualifiers differ from the phone case, and that alone
        // switches the target.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(TvMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
