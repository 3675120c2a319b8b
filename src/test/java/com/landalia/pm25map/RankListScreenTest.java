/*
 * Robolectric tests of the rank list screen against the stub site. They cover row text and colour
 * in both orders, a row tap that shakes the row before opening the city's detail, and the network
 * error shown once on each screen.
 */
package com.landalia.pm25map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RankListScreenTest {
    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity activity;
    private RecyclerView list;

    private void start() throws Exception {
        activity = standIn.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_rank);
        // list is assigned inside the condition, and the wait also requires the update-time text
        // to be filled.
        standIn.waitFor(() -> (list = activity.findViewById(R.id.list_recycler_view)) != null
                && ((TextView) activity.findViewById(R.id.upateTimeTextView)).length() > 0);
    }

    private void reverse() {
        ((RadioButton) activity.findViewById(R.id.radioButtonTopBad)).setChecked(true);
        // Idling applies the new order before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRow(int row, String textStart, String aqi) {
        // A row's text starts with rank, city, AQI and level, then PM2.5 on the next line.
        assertTrue(((TextView) list.getChildAt(row).findViewById(R.id.titleTextView)).getText().toString().startsWith(textStart));
        // The colour strip's background must be a ColorDrawable in the AQI colour.
        assertEquals(AirQualityManager.getAqiColor(aqi),
                ((ColorDrawable) list.getChildAt(row).findViewById(R.id.colorView).getBackground()).getColor());
    }

    @Test
    public void rowsShowTheRecordsInTheChosenOrder() throws Exception {
        start();
        assertEquals(9, list.getAdapter().getItemCount());
        // The default order is best first. The worst-first button reverses it, so 乌鲁木齐 (320)
        // leads.
        assertRow(0, "1   三亚   AQI: 22   优\nPM2.5: 9", "22");
        assertRow(1, "2   拉萨   AQI: 28", "28");
        assertTrue(((TextView) activity.findViewById(R.id.upateTimeTextView)).getText().toString()
                .startsWith("数据更新时间：\n20"));
        reverse();
        assertRow(0, "1   乌鲁木齐  AQI: 320   严重污染\nPM2.5: 180", "320");
        assertRow(1, "2   哈尔滨  AQI: 220", "220");
    }

    @Test
    public void aRowTapShakesItThenOpensThatCity() throws Exception {
        start();
        reverse();
        // In worst-first order, row 1 sets selectedIndex to 7 at once but delays the detail
        // screen.
        list.getChildAt(1).performClick();
        // a tap while the row shakes is ignored
        list.getChildAt(0).performClick();
        // The ignored second tap leaves the index from the first tap.
        assertEquals(7, AirQualityManager.getInstance(null).selectedIndex);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After the shake, exactly one detail screen has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(CityAQIDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedLoadShowsTheNetworkErrorOnEachScreen() throws Exception {
        standIn.unreachable();
        activity = standIn.startMain();
        // The map screen's load fails first. Switching to the rank list must show a second toast.
        standIn.waitFor(() -> ShadowToast.shownToastCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_rank);
        standIn.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
