package com.landalia.pm25map.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.landalia.pm25map.StandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AirQualityManagerTest {
    @Rule
    public StandIn standIn = new StandIn();
    /**
     * Subscribers default to the posting thread, so events may be added from another thread while
     * the test thread reads the list, which is why a thread-safe list is used.
     */
    public final List<RankLoadEvent> events = new CopyOnWriteArrayList<RankLoadEvent>();
    private AirQualityManager manager;

    @Subscribe
    public void onEvent(RankLoadEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        manager = AirQualityManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A false return from ensureDataLoaded means the data was not usable and a fetch was started;
     * waiting for exactly count events lets a second call wait for the second event and not see
     * the first.
     */
    private RankLoadEvent load(int count) throws Exception {
        assertFalse(manager.ensureDataLoaded());
        standIn.waitFor(() -> events.size() == count);
        return events.get(count - 1);
    }

    @Test
    public void fetchParsesTheRowsOfThePage() throws Exception {
        assertTrue(load(1).success);
        assertEquals(9, manager.airQualityList.size());
        AirQualityRecord first = manager.airQualityList.get(0);
        // The joined fields pin every parsed column; the double space after 优 is an empty primary
        // pollutant, and /三亚 is the city link's href.
        assertEquals("1 三亚 /三亚 22 优  9 18 0.3 8 75 84 2", first.rank + " " + first.city + " " + first.detailUrl + " "
                + first.aqi + " " + first.quality + " " + first.primaryPollutant + " " + first.pm25 + " " + first.pm10
                + " " + first.co + " " + first.no2 + " " + first.o3 + " " + first.o3Avg8h + " " + first.so2);
        assertEquals("PM10", manager.airQualityList.get(8).primaryPollutant);
        // Matches the stub's label followed by a yyyy-MM-dd HH:mm:ss time.
        assertTrue(manager.updateTime.matches("数据更新时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // under 100 rows every call fetches again
        Thread fetch = manager.fetchThread;
        assertTrue(load(2).success);
        // A different thread object shows that a second fetch really ran.
        assertNotSame(fetch, manager.fetchThread);
        assertEquals(9, manager.airQualityList.size());
    }

    @Test
    public void aFullListIsKeptAnHourThenReplaced() throws Exception {
        // With 120 rows the list is over 100, so it counts as complete and can be cached.
        standIn.writeCities(120);
        load(1);
        Thread fetch = manager.fetchThread;
        // True with the same thread means the cached list was served and no fetch was started.
        assertTrue(manager.ensureDataLoaded());
        assertSame(fetch, manager.fetchThread);

        // Shifts the load time back by one millisecond more than the cache duration, so the next
        // check sees the list as stale.
        manager.lastUpdateTime -= AirQualityManager.cacheDurationMs + 1;
        assertTrue(load(2).success);
        assertEquals(120, manager.airQualityList.size());
        assertTrue(manager.ensureDataLoaded());
    }

    @Test
    public void anUnreachableSiteGivesAFailedEvent() throws Exception {
        standIn.unreachable();
        // A failure still posts an event, with success false, and leaves the list empty.
        assertFalse(load(1).success);
        assertTrue(manager.airQualityList.isEmpty());
    }
}
