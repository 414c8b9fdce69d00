/*
 * Exercises the TV browse screen in TvMainActivity: its header list, the category rows under each
 * header, the Show All card and its grid, search results, and the movie and series detail pages.
 * The helpers drive the leanback fragments as the D-pad would, by setting the header position,
 * moving focus into the rows, and selecting a card by row and index. They then read card texts
 * back as strings so whole screens can be compared. moreComedies() writes movies straight to Realm
 * to push a row past its card limit. back() returns to the browse page, where tests check that its
 * rows and selection survived.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v17.leanback.app.RowsSupportFragment;
import android.support.v17.leanback.app.VerticalGridSupportFragment;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.support.v17.leanback.widget.VerticalGridView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meltaren.data.Stream;
import com.meltaren.tv.TvMainActivity;
import com.meltaren.tv.details.MovieDetailsFragment;
import com.meltaren.tv.details.SeriesDetailsFragment;
import com.meltaren.tv.main.MainFragment;
import com.meltaren.tv.main.live.AllContentFragment;
import com.meltaren.tv.main.live.ContentRowsFragment;
import com.meltaren.tv.player.LivePlayerActivity;
import com.meltaren.tv.player.MoviePlayerActivity;
import com.meltaren.tv.player.SeriesPlayerActivity;
import com.meltaren.tv.search.SearchFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/** The TV browse screen, Show All, search, movie and series details. */
public class TvBrowseTest extends TvTest {
    /** Signed in and synced; TvMainActivity past its login, the browse screen's own sync over (it then starts EpgService). */
    static TvMainActivity browse() {
        signInAndSync();
        TvMainActivity tv = startTv();
        shown(tv, MainFragment.class);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
        idle();
        return tv;
    }

    /** The browse page under header [position], as the D-pad in the headers leaves it. */
    static ContentRowsFragment page(TvMainActivity tv, int position) {
        // Setting MainFragment's selected header puts that header's ContentRowsFragment on screen.
        // The idle pass lets it appear before shown() looks for it.
        find(tv.getSupportFragmentManager(), MainFragment.class).setSelectedPosition(position);
        idle();
        return shown(tv, ContentRowsFragment.class);
    }

    /** The browse page under header [position] with the focus moved on into its rows, which folds the headers away. */
    static ContentRowsFragment enter(TvMainActivity tv, int position) {
        ContentRowsFragment page = page(tv, position);
        // startHeadersTransition(false) folds the headers away, the state a D-pad move into the
        // rows leaves. Tests that click cards start from this state.
        find(tv.getSupportFragmentManager(), MainFragment.class).startHeadersTransition(false);
        idle();
        return page;
    }

    /** Each row shown as "header: cards". */
    static List<String> rows(RowsSupportFragment page) {
        List<String> out = new ArrayList<>();
        ObjectAdapter rows = page.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            // Leanback binds view holders only for rows near the selection. A row with no holder
            // is first selected without animation so that it gets bound before its view is read.
            if (page.getRowViewHolder(i) == null) page.setSelectedPosition(i, false);
            idle();
            View row = page.getRowViewHolder(i).view;
            HeaderItem header = ((ListRow) rows.get(i)).getHeaderItem();
            // A row with no header gives an empty name, e.g. ": [...]". When cards() finds no
            // cards in a row, the row's plain texts are used instead.
            out.add((header == null ? "" : header.getName()) + ": " + (cards(row).isEmpty() ? texts(row) : cards(row)));
        }
        return out;
    }

    /** Selects card [item] of row [row], as the D-pad leaves it, and returns its view. */
    static View select(RowsSupportFragment page, int row, int item) {
        // SelectItemViewHolderTask moves the selection inside the row to the given item. The row's
        // holder must be a ListRowPresenter.ViewHolder, or the cast fails.
        page.setSelectedPosition(row, false, new ListRowPresenter.SelectItemViewHolderTask(item));
        idle();
        return ((ListRowPresenter.ViewHolder) page.getRowViewHolder(row)).getSelectedItemViewHolder().view;
    }

    /** [count] more movies in category 31 (Comedy), stored as the sync stores streams. */
    static void moreComedies(int count) {
        // Ids start at 901 and names at "Extra 1", so count 23 gives 901–923. copyToRealmOrUpdate
        // replaces existing rows, so a repeated call does not fail on those ids.
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (int i = 1; i <= count; i++) {
                Stream s = new Stream();
                s.setStreamId(900 + i);
                s.setName("Extra " + i);
                s.setStreamType("movie");
                s.setCategoryId(31);
                r.copyToRealmOrUpdate(s);
            }
        });
        idle();
    }

    /** Back from a screen opened over the browse page: the page it was opened from, as it was. */
    static ContentRowsFragment back(TvMainActivity tv) {
        tv.onBackPressed();
        idle();
        return shown(tv, ContentRowsFragment.class);
    }

    @Test
    public void browseShowsHeadersAndCategoryRows() {
        TvMainActivity tv = browse();
        // With the page open, the decor view's own texts are just the four header names.
        assertEquals(List.of("Live TV", "Movies", "TV Shows", "Options"), texts(tv.getWindow().getDecorView()));
        assertEquals(List.of("News: [1 - Stub News, 2 - World Report]", "Pay Per View: [4 - Fight Night PPV, 5 - Arena PPV]",
                "Sports: [3 - Sport One]", "Late Night (PIN): [12 - Late Lounge]"), rows(page(tv, 0)));
        assertEquals(List.of("Drama: [Harbour Lights | Drama]", "Documentary: [Deep Blue | Documentary]"), rows(page(tv, 2)));

        ContentRowsFragment movies = page(tv, 1);
        assertEquals(List.of("Action: [The Long Road, Fast Lane]", "Comedy: [Laugh Track]"), rows(movies));
        // Twenty-three extra comedies make 24 in the category, yet the row holds 21 cards: 20
        // movies plus a Show All card, whose label counts 24 − 20 = 4 more.
        moreComedies(23);
        assertEquals(21, ((ListRow) movies.getAdapter().get(1)).getAdapter().size());
        assertEquals(List.of("Show All | 4 Items More"), cards(select(movies, 1, 20)));
    }

    @Test
    public void showAllListsTheCategoryInFiveColumns() {
        TvMainActivity tv = browse();
        ContentRowsFragment movies = enter(tv, 1);
        moreComedies(23);
        // Card index 20 is the Show All card.
        select(movies, 1, 20).performClick();
        AllContentFragment all = shown(tv, AllContentFragment.class);
        assertEquals("Comedy", all.getTitle());
        assertEquals(5, ((VerticalGridPresenter) all.getGridPresenter()).getNumberOfColumns());
        // The grid holds all 24 comedies, starting with "Laugh Track" and then the extras in
        // order.
        assertEquals(24, ((VerticalGridSupportFragment) all).getAdapter().size());
        List<String> shownCards = cards(all.getView());
        assertEquals(List.of("Laugh Track", "Extra 1", "Extra 2", "Extra 3", "Extra 4", "Extra 5"), shownCards.subList(0, 6));

        // Grid position 1 is "Extra 1". Back from its details must return the same
        // AllContentFragment instance, and a second Back must return the browse page with its
        // 21-card row intact.
        VerticalGridView grid = all.getView().findViewById(R.id.browse_grid);
        ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(1)).getViewHolder().view.performClick();
        shown(tv, MovieDetailsFragment.class);
        tv.onBackPressed();
        idle();
        assertEquals(all, shown(tv, AllContentFragment.class));
        ContentRowsFragment page = back(tv);
        assertEquals(21, ((ListRow) page.getAdapter().get(1)).getAdapter().size());
        select(page, 1, 20).performClick();
        assertEquals("Comedy", shown(tv, AllContentFragment.class).getTitle());
    }

    @Test
    public void searchShowsMatchingRowsAndOpensThem() {
        TvMainActivity tv = browse();
        // title_orb is the leanback title bar's search orb.
        tv.findViewById(R.id.title_orb).performClick();
        idle();
        SearchFragment search = shown(tv, SearchFragment.class);
        EditText query = search.getView().findViewById(R.id.lb_search_text_editor);
        query.requestFocus();
        // The query "l" matches in all three result rows. The wait watches row 2, the TV Shows
        // row.
        query.setText("l");
        RowsSupportFragment results = find(search.getChildFragmentManager(), RowsSupportFragment.class);
        waitFor(() -> ((ListRow) search.getResultsAdapter().get(2)).getAdapter().size() > 0);
        assertEquals(List.of("Live Channels: [2 - World Report, 12 - Late Lounge]", "Movies: [The Long Road, Fast Lane, Laugh Track]",
                "TV Shows: [Harbour Lights | Drama, Deep Blue | Documentary]"), rows(results));

        // The first live result is "2 - World Report", and the player intent carries its stream
        // id, 102.
        select(results, 0, 0).performClick();
        Intent play = nextStarted();
        assertEquals(LivePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(102, play.getIntExtra("stream", -1));
        // Row 2, card 1 is "Deep Blue | Documentary", which opens series details.
        select(results, 2, 1).performClick();
        shown(tv, SeriesDetailsFragment.class);

        // Back from the details leaves the search screen in place, so a new query narrows TV Shows
        // to one result in the same results rows.
        tv.onBackPressed();
        idle();
        query.setText("deep");
        waitFor(() -> ((ListRow) search.getResultsAdapter().get(2)).getAdapter().size() == 1);
        assertEquals(List.of("TV Shows: [Deep Blue | Documentary]"), rows(results).subList(2, 3));
        // Leaving search returns the Live TV page unchanged, with Sports still the third row.
        assertEquals(List.of("Sports: [3 - Sport One]"), rows(back(tv)).subList(2, 3));
    }

    @Test
    public void movieDetailsShowVodInfoAndWatchNow() {
        TvMainActivity tv = browse();
        select(enter(tv, 1), 0, 0).performClick();
        MovieDetailsFragment details = shown(tv, MovieDetailsFragment.class);
        // The detail fields arrive after the fragment is shown, so the test waits for the
        // director's name before comparing the full text list.
        waitFor(() -> texts(details.getView()).contains("Cy Cutter"));
        assertEquals(List.of("The Long Road", "Released", "2015-05-01", "Genre", "Action", "Director", "Cy Cutter", "Cast", "Ann Able, Ben Bold",
                "A courier crosses the country.", "Watch Now"), texts(details.getView()));
        details.getView().findViewById(R.id.btnWatchNow).performClick();
        Intent watch = nextStarted();
        assertEquals(MoviePlayerActivity.class.getName(), watch.getComponent().getClassName());
        // 201 is the stream id the details of "The Long Road" pass to the movie player.
        assertEquals(201, watch.getIntExtra("stream", -1));

        ContentRowsFragment page = back(tv);
        assertEquals(List.of("Action: [The Long Road, Fast Lane]", "Comedy: [Laugh Track]"), rows(page));
        // After Back, the second Action card opens its own details, not the earlier ones.
        select(page, 0, 1).performClick();
        MovieDetailsFragment next = shown(tv, MovieDetailsFragment.class);
        assertEquals("Fast Lane", texts(next.getView()).get(0));
    }

    @Test
    public void seriesDetailsListEpisodesAndPlayOne() {
        TvMainActivity tv = browse();
        select(enter(tv, 2), 0, 0).performClick();
        SeriesDetailsFragment details = shown(tv, SeriesDetailsFragment.class);
        // Three rows: the series card and one row per season, which rows(details).subList(1, 3)
        // reads.
        waitFor(() -> details.getAdapter().size() == 3);
        View card = details.getRowViewHolder(0).view;
        TextView plot = card.findViewById(R.id.txtDescription);
        int[] plotAt = new int[2], titleAt = new int[2];
        plot.getLocationOnScreen(plotAt);
        card.findViewById(R.id.txtTitle).getLocationOnScreen(titleAt);
        assertEquals("Life in a fishing town.", plot.getText().toString());
        // The plot stands whole on the screen, in the title's column beside the poster.
        assertEquals(titleAt[0], plotAt[0]);
        // The plot's right edge must not pass the window's width.
        assertTrue(plotAt[0] + plot.getWidth() <= tv.getWindow().getDecorView().getWidth());
        assertEquals(List.of("Season 1: [Harbour Lights - S01E01 - Pilot, A stranger arrives., Harbour Lights - S01E02 - Storm, The boats stay in.]",
                "Season 2: [Harbour Lights - S02E01 - Return, A year later.]"), rows(details).subList(1, 3));
        // Row 1, card 1 is S01E02.
        select(details, 1, 1).performClick();
        Intent play = nextStarted();
        assertEquals(SeriesPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The episode URL points at the local stub server on the test's port.
        assertEquals("http://127.0.0.1:" + port + "/series/demo/demo1234/3012.mkv", play.getStringExtra("series"));
        assertEquals("Harbour Lights - S01E02 - Storm", play.getStringExtra("title"));

        // Back from the details returns the TV Shows page; row 1, card 0 is "Deep Blue", and its
        // details must replace the earlier ones.
        select(back(tv), 1, 0).performClick();
        assertEquals("Deep Blue", texts(shown(tv, SeriesDetailsFragment.class).getView()).get(0));
    }

    /** The selected card of [page], as "row index: card". */
    static String selectedCard(RowsSupportFragment page) {
        // Reads the page's selected row, then that row's selected card. Throws if the selected row
        // has no bound ListRowPresenter holder.
        ListRowPresenter.ViewHolder row = (ListRowPresenter.ViewHolder) page.getRowViewHolder(page.getSelectedPosition());
        return page.getSelectedPosition() + ": " + cards(row.getSelectedItemViewHolder().view);
    }

    @Test
    public void selectionRestoredPerPage() {
        TvMainActivity tv = browse();
        // The Movies and Live TV pages each get a selection, and each must keep its own selection
        // after switching away and back.
        select(page(tv, 1), 0, 1);
        select(page(tv, 0), 1, 1);
        assertEquals("0: [Fast Lane]", selectedCard(page(tv, 1)));
        assertEquals("1: [5 - Arena PPV]", selectedCard(page(tv, 0)));
    }
}
