/*
 * Robolectric tests of the map screen against the stub site. They cover the markers and their icon
 * colours, tapping a marker and then its info window, icon size across zooms, setting the screen
 * up again after its view is recreated, and the error toast on a failed load.
 */
package com.landalia.pm25map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h800dp")
public class MapScreenTest {
    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity activity;
    private AMap map;

    private void start() throws Exception {
        activity = standIn.startMain();
        final TextView status = activity.findViewById(R.id.updateTextView);
        // The status text is filled only after data loads, so the markers exist by then.
        standIn.waitFor(() -> status.getText().length() > 0);
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    private void zoomTo(float zoom) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        // Idling lets the listeners that react to the camera change run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Marker marker(String city) {
        for (Marker marker : map.getMapScreenMarkers()) {
            // Titles pad the city with spaces, so the match is on the whole name and not part of
            // another one.
            if (marker.getTitle().contains(" " + city + " ")) return marker;
        }
        return null;
    }

    private void tap(Point point) {
        long now = SystemClock.uptimeMillis();
        MapView view = activity.findViewById(R.id.map);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Idling one second lets handlers that react to the tap, including delayed ones, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsAMarkerPerPlacedCity() throws Exception {
        start();
        // The stub data holds 9 cities, and the time must follow the yyyy-MM-dd HH:mm:ss pattern.
        assertTrue(((TextView) activity.findViewById(R.id.updateTextView)).getText().toString()
                .matches("城市数量:9 数据更新时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // At zoom 4, 8 markers are expected on screen, with 三亚 not among them.
        zoomTo(4);
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMapScreenMarkers()) {
            titles.add(marker.getTitle());
            // For example, "5   北京   AQI: 85   良" splits to "85   良" and then to "85".
            String aqi = marker.getTitle().split("AQI: ")[1].split(" ")[0];
            android.graphics.Bitmap icon = marker.getIcons().get(0).getBitmap();
            // The centre pixel of each icon must be exactly the colour for its AQI.
            assertEquals(AirQualityManager.getAqiColor(aqi), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        }
        assertEquals(8, titles.size());
        assertTrue(titles.contains("5   北京   AQI: 85   良"));
        assertFalse(titles.toString().contains("三亚"));
    }

    @Test
    public void aMarkerTapTogglesItsInfoWindowWhoseTapOpensTheDetail() throws Exception {
        start();
        zoomTo(8);
        Marker beijing = marker("北京");
        Point point = map.getProjection().toScreenLocation(beijing.getPosition());
        // The same point is tapped three times: the info window shows, hides, and shows again.
        tap(new Point(point.x, point.y - 10));
        assertTrue(beijing.isInfoWindowShown());
        tap(new Point(point.x, point.y - 10));
        assertFalse(beijing.isInfoWindowShown());
        tap(new Point(point.x, point.y - 10));
        assertTrue(beijing.isInfoWindowShown());

        // A point above the icon's height plus 20 pixels is taken to hit the open info window,
        // which opens 北京's detail at index 4.
        tap(new Point(point.x, point.y - beijing.getIcons().get(0).getHeight() - 20));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CityAQIDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, AirQualityManager.getInstance(null).selectedIndex);
    }

    @Test
    public void aZoomRedrawsTheMarkersOnlyWhenTheScaleMovesOverAFifth() throws Exception {
        start();
        zoomTo(8);
        // The icon is expected to stay 51 pixels high at zoom 8.3 and to be redrawn 38 pixels high
        // at zoom 7.
        assertEquals(51, marker("北京").getIcons().get(0).getHeight());
        zoomTo(8.3f);
        assertEquals(51, marker("北京").getIcons().get(0).getHeight());
        zoomTo(7);
        assertEquals(38, marker("北京").getIcons().get(0).getHeight());
    }

    @Test
    public void aNewViewOfTheSameScreenIsSetUpAgain() throws Exception {
        start();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment screen = fragments.findFragmentById(android.R.id.content);
        // Detaching and attaching destroys and recreates the fragment's view, so the new MapView
        // must get the 5.5 zoom and its markers again.
        fragments.beginTransaction().detach(screen).commitNow();
        fragments.beginTransaction().attach(screen).commitNow();
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        assertEquals(5.5f, map.getCameraPosition().zoom, 0.01f);
        standIn.waitFor(() -> marker("北京") != null);
    }

    @Test
    public void aFailedLoadShowsTheNetworkError() throws Exception {
        // Every request is refused, so the load fails.
        standIn.unreachable();
        activity = standIn.startMain();
        standIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
