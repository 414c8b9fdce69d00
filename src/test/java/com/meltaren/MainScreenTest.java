/*
 * Tests of the phone main screen: the background sync fills the category spinner, the drawer
 * switches between live, movie and series categories, and the search box filters the shown list.
 * openMain starts MainActivity and polls until the sync has stored its data, because the sync
 * finishes off the main thread. The shown list is read from whatever fragment sits in R.id.content
 * after pending transactions run. Spinner positions index the category order that categories()
 * returns.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.meltaren.api.Cache;
import com.meltaren.common.Utils;
import com.meltaren.data.Category;
import com.meltaren.epg.EpgService;
import com.meltaren.mobile.MainActivity;
import com.meltaren.mobile.live.MobileLiveActivity;
import com.meltaren.mobile.main.MainFragment;
import com.meltaren.mobile.movie.MovieFragment;
import com.meltaren.mobile.series.SeriesFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Main screen, drawer, search box (phone). */
public class MainScreenTest extends AppTest {

    /**
     * The activity under test, set by openMain and used by every helper below.
     */
    private MainActivity main;

    /** The signed-in main screen, once its sync has stored everything and filled the spinner with the live categories. */
    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions are polled, the five live categories and cached series 302, so the sync
        // is known to be complete; idle then runs the main-thread work it posted.
        waitFor(() -> spinner().getCount() == 5 && Cache.INSTANCE.getSeries(302) != null);
        idle();
    }

    private Spinner spinner() {
        return main.findViewById(R.id.spnCategories);
    }

    private List<String> categories() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) out.add(((Category) spinner().getItemAtPosition(i)).getCategoryName());
        return out;
    }

    private Fragment content() {
        // Idling first commits pending fragment transactions, so the lookup finds the fragment for
        // the latest selection.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The texts of the shown list's items, laid out. */
    private List<String> shown() {
        RecyclerView list = content().getView().findViewById(R.id.recyclerView);
        // A RecyclerView creates no child views until it is measured and laid out, and texts would
        // otherwise find nothing.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return texts(list);
    }

    private void drawer(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void sleepAndIdle(long ms) {
        // A real sleep is needed because the sync completes on another thread; an interrupt is
        // rethrown unchecked so the test fails.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
        idle();
    }

    @Test
    public void syncFillsTheSpinnerWithAllFirstAndStartsEpgUpdateWhenStale() {
        signIn();
        // An EPG update five hours old starts no EpgService, while seven hours old does, so the
        // staleness limit lies between the two.
        Utils.INSTANCE.saveEpgUpdateTime(System.currentTimeMillis() - 5 * 3600_000L);
        openMain();
        assertEquals(List.of("All", "News", "Pay Per View", "Sports", "Late Night (PIN)"), categories());
        sleepAndIdle(300); // the sync's completion reaches the main thread
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Utils.INSTANCE.saveEpgUpdateTime(System.currentTimeMillis() - 7 * 3600_000L);
        openMain();
        Intent[] service = new Intent[1];
        // A one-element array lets the lambda keep the intent it found.
        waitFor(() -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(EpgService.class.getName(), service[0].getComponent().getClassName());
    }

    @Test
    public void drawerSwitchesTheSpinnerAndACategoryShowsItsList() {
        signIn();
        openMain();
        drawer(R.id.nav_movies);
        assertEquals(List.of("Action", "Comedy"), categories());
        spinner().setSelection(1);
        assertTrue(content() instanceof MovieFragment);
        assertEquals(List.of("Laugh Track"), shown());

        drawer(R.id.nav_tv_shows);
        assertEquals(List.of("Drama", "Documentary"), categories());
        spinner().setSelection(1);
        assertTrue(content() instanceof SeriesFragment);
        assertEquals(List.of("Deep Blue"), shown());

        drawer(R.id.nav_live);
        // Live position 3 is "Sports", which holds only channel 3.
        spinner().setSelection(3);
        assertTrue(content() instanceof MainFragment);
        assertEquals(List.of("3 - Sport One"), shown());
        ((RecyclerView) content().getView().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent play = nextStarted();
        assertEquals(MobileLiveActivity.class.getName(), play.getComponent().getClassName());
        // The click passes the stream id and the category id 12 as a long to the phone live
        // player.
        assertEquals(103, play.getIntExtra("stream", 0));
        assertEquals(12L, play.getLongExtra("category", 0));
    }

    @Test
    public void searchNarrowsTheCategoryByNameIgnoringCase() {
        signIn();
        openMain();
        // Position 1 of the live categories is "News".
        spinner().setSelection(1);
        idle();
        EditText search = main.findViewById(R.id.etSearch);
        // "REPORT" matches "World Report", so matching ignores case.
        search.setText("REPORT");
        assertEquals(List.of("2 - World Report"), shown());
        search.setText("ppv"); // PPV channels lie in another category
        assertEquals(List.of(), shown());
    }
}
