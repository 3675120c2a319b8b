/*
 * Robolectric tests of the concern flow, run against the served stub site. They toggle a city on
 * its detail screen, check the concern list and its row click, and check that the saved list is
 * read back after a simulated restart. They also check that a saved city missing from the rank
 * list is left out.
 */
package com.landalia.pm25map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConcernTest {
    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity activity;

    private void start() throws Exception {
        activity = standIn.startMain();
        // The map screen's status text is filled only once data has loaded, so after this the
        // manager holds the list.
        standIn.waitFor(() -> ((TextView) activity.findViewById(R.id.updateTextView)).length() > 0);
    }

    /** Opens the detail of the city at index, checks its text and taps the concern control. */
    private String toggleConcern(int index) {
        AirQualityManager manager = AirQualityManager.getInstance(null);
        // The index is set before building the screen, because onCreate reads it.
        manager.selectedIndex = index;
        CityAQIDetailActivity detail = Robolectric.buildActivity(CityAQIDetailActivity.class, CityAQIDetailActivity.newIntent()).setup().get();
        assertEquals(manager.airQualityList.get(index).toString(), ((TextView) detail.findViewById(R.id.recordTextView)).getText().toString());
        Button button = detail.findViewById(R.id.concernButton);
        button.performClick();
        // After the click, the button must offer the action opposite to the city's new state.
        assertEquals(detail.getString(manager.isConcerned() ? R.string.remove_concern : R.string.add_concern), button.getText().toString());
        return ShadowToast.getTextOfLatestToast();
    }

    private ListView concernList() {
        shadowOf(activity).clickMenuItem(R.id.action_concern);
        // The transaction runs on the main looper, so it must idle before the fragment's view, the
        // ListView itself, can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    @Test
    public void aCityIsAddedKeptAcrossStartsAndRemoved() throws Exception {
        start();
        AirQualityManager manager = AirQualityManager.getInstance(null);
        // In the stub data, index 4 is 北京.
        assertEquals("北京已加到我的关注", toggleConcern(4));
        ListView list = concernList();
        assertEquals(1, list.getCount());
        assertEquals(manager.airQualityList.get(4), list.getItemAtPosition(0));
        // The index is reset to 0 first, so the next assertion proves the row click wrote 4.
        manager.selectedIndex = 0;
        list.performItemClick(null, 0, 0);
        assertEquals(CityAQIDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, manager.selectedIndex);

        // Clearing the singletons stands in for a restart; the new manager must read the saved
        // concern back.
        StandIn.resetSingletons();
        manager = AirQualityManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("北京"), manager.cityNames);
        start();
        assertEquals("北京已从我的关注删除", toggleConcern(4));
        assertEquals(0, concernList().getCount());
    }

    @Test
    public void aConcernedCityMissingFromTheRankIsLeftOut() throws Exception {
        // The saved file holds one unknown city and then 上海, one per line in UTF-8. Only 上海 should
        // get a row.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("myconcern.dat", 0)) {
            out.write("不存在\n上海\n".getBytes("UTF-8"));
        }
        start();
        ListView list = concernList();
        assertEquals(1, list.getCount());
        assertEquals("上海", ((com.landalia.pm25map.data.AirQualityRecord) list.getItemAtPosition(0)).city);
    }
}
