/*
 * Checks that MainActivity opens on the map screen with a real MapView, and that the menu switches
 * to the rank list and its title.
 */
package com.landalia.pm25map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.amap.api.maps2d.MapView;
import com.landalia.pm25map2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void startsOnTheMapAndTheMenuSwitchesToTheRankList() throws Exception {
        MainActivity activity = standIn.startMain();
        assertEquals("空气质量地图", activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.map));
        // The exact class is checked, not just that a view with the map id exists.
        assertEquals(MapView.class, activity.findViewById(R.id.map).getClass());

        shadowOf(activity).clickMenuItem(R.id.action_rank);
        // The fragment change commits on the main looper, so the test waits for the rank list's
        // view.
        standIn.waitFor(() -> activity.findViewById(R.id.list_recycler_view) != null);
        assertEquals("空气质量排行", activity.getTitle().toString());
    }
}
