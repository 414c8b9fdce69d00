/*
 * Tests Cache and Utils against the stub server's synced data: category and search queries,
 * channel neighbours by number, programme lookups around now, and the PIN check.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltaren.api.Cache;
import com.meltaren.common.Utils;
import com.meltaren.data.Epg;
import com.meltaren.data.Series;
import com.meltaren.data.Stream;
import com.meltaren.epg.XmltvHandler;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The Cache queries and the PIN rule the phone screens rest on. */
public class CacheTest extends AppTest {
    private static final Cache cache = Cache.INSTANCE;

    private static List<String> names(List<?> rows) {
        List<String> out = new ArrayList<>();
        // Rows must be Stream or Series; any other type fails the cast.
        for (Object row : rows) out.add(row instanceof Stream ? ((Stream) row).getName() : ((Series) row).getName());
        return out;
    }

    private static Integer num(Stream s) {
        // Lets assertions compare numbers and absent streams alike.
        return s == null ? null : s.getNum();
    }

    @Test
    public void categoryAndSearchQueriesKeepToTheCategoryAndIgnoreCase() {
        signInAndSync();
        // Category -1 returns channels from every category in channel order; category 10 keeps
        // only its two.
        assertEquals(List.of("Stub News", "World Report", "Sport One", "Fight Night PPV", "Arena PPV", "Late Lounge"),
                names(loaded(cache.getStreamsInCategory(-1))));
        assertEquals(List.of("Stub News", "World Report"), names(loaded(cache.getStreamsInCategory(10))));
        // Searches match regardless of case and stay inside the given category, so a match in
        // another category gives an empty list.
        assertEquals(List.of("Fight Night PPV", "Arena PPV"), names(loaded(cache.searchStreams("ppv", -1))));
        assertEquals(List.of(), names(loaded(cache.searchStreams("PPV", 10))));
        assertEquals(List.of("Fast Lane"), names(loaded(cache.searchMovies("LANE", 30))));
        assertEquals(List.of(), names(loaded(cache.searchMovies("lane", 31))));
        assertEquals(List.of("Deep Blue"), names(loaded(cache.searchSeries("DEEP", -1))));
        assertEquals(List.of(), names(loaded(cache.searchSeries("deep", 40))));
    }

    @Test
    public void neighboursAndNumbersFollowChannelNumbersWithNullPastTheEnds() {
        signInAndSync();
        assertEquals((Integer) 1, num(cache.getNextStream(0)));
        // The stub's numbers jump from 5 to 12, so the neighbour of 5 is 12, not 6.
        assertEquals((Integer) 12, num(cache.getNextStream(5)));
        assertNull(cache.getNextStream(12));
        assertEquals((Integer) 5, num(cache.getPreviousStream(12)));
        assertNull(cache.getPreviousStream(1));
        assertEquals(106, cache.getStreamByNumber(12).getStreamId());
        // 6 falls in that gap, so there is no stream.
        assertNull(cache.getStreamByNumber(6));
    }

    @Test
    public void programmeQueriesFindCurrentUpcomingAndTheDayAroundNow() throws Exception {
        signInAndSync();
        updateEpg();
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z");
        // Adds a programme from two days ago to show that getAll leaves it out.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400_000L;
        new XmltvHandler("").parse(new ByteArrayInputStream(("<tv><programme start=\"" + xmltv.format(new Date(twoDaysAgo))
                + "\" stop=\"" + xmltv.format(new Date(twoDaysAgo + 3600_000L)) + "\" channel=\"sport1.stub\"><title>Old Match</title></programme></tv>").getBytes()));
        List<String> day = new ArrayList<>();
        for (Epg e : loaded(cache.getAll(103))) day.add(e.getTitle());
        assertEquals(List.of("Match Day", "Highlights", "Match Day"), day.subList(0, 3));
        assertFalse(day.contains("Old Match"));
        // sport1.stub runs Match Day (2 h) then Highlights (1 h) from 3 whole hours before now
        assertEquals("Match Day", cache.findCurrent("Sport One", "SPORT1.STUB").getTitle());
        assertEquals("Match Day", cache.findCurrent("sport1.stub", null).getTitle());
        assertEquals("Highlights", cache.findUpcoming("Sport One", "sport1.stub").getTitle());
        assertNull(cache.findCurrent("Nowhere", "nowhere.stub"));
    }

    @Test
    public void pinIs1234UntilAnotherIsActivated() {
        // Before any PIN is activated only 1234 passes; activating another replaces it.
        assertTrue(Utils.INSTANCE.isValidPin("1234"));
        assertFalse(Utils.INSTANCE.isValidPin("0000"));
        Utils.INSTANCE.activatePin("4321");
        assertTrue(Utils.INSTANCE.isValidPin("4321"));
        assertFalse(Utils.INSTANCE.isValidPin("1234"));
    }
}
