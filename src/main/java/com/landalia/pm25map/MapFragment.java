/*
 * Shows one marker per air-quality record on an AMap 2D map, placed at the city's coordinates from
 * the shared AirQualityManager singleton. refreshMap writes the current camera zoom into the
 * manager, asks it for a marker scale, redraws every marker and shows the record count and update
 * time in a text view. It runs when the view is created if data is already loaded, and again
 * whenever a successful RankLoadEvent arrives while the fragment is resumed. Camera moves redraw
 * the markers only when the manager reports a scale change. Tapping a marker toggles its info
 * window, and tapping the info window opens the city detail activity.
 */
package com.landalia.pm25map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map.data.AirQualityRecord;
import com.landalia.pm25map.data.RankLoadEvent;
import com.landalia.pm25map2.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MapFragment extends Fragment {
    /**
     * Initial camera target, applied at zoom 5.5 in onCreateView.
     */
    public static final LatLng DEFAULT_CENTER = new LatLng(39.90403, 116.407525);
    private String title;
    private String secondParam;
    private TextView updateTextView;
    private AMap aMap;
    private MapView mapView;
    /**
     * Created in onCreateView on the main thread, so messages posted from the event handler run
     * refreshMap on that thread's looper.
     */
    Handler updateHandler;

    /**
     * param1 is read back in onCreate and becomes the activity title when the view is created.
     */
    public static MapFragment newInstance(String param1, String param2) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returning true marks the click as handled, so this toggle alone decides whether the info
     * window is shown.
     */
    AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }
            return true;
        }
    };

    /**
     * Requires aMap to be set, so it is only reached after onCreateView has configured the map.
     * The result of updateMarkerScale is ignored here, so all markers are redrawn even if the
     * scale is unchanged.
     */
    private void refreshMap() {
        AirQualityManager manager = AirQualityManager.getInstance(null);
        float zoom = aMap.getCameraPosition().zoom;
        manager.zoomLevel = zoom;

        float scale = manager.getMarkerScale();
        manager.updateMarkerScale(scale);
        this.addAllMarkers(scale);
        String updateText = String.format("城市数量:%d %s",
                manager.airQualityList.size(),
                manager.updateTime
        );
        updateTextView.setText(updateText);
    }

    /**
     * Builds the indices 0 to size-1 so addMarkers draws every record. With 3 records the list is
     * [0, 1, 2]; with none, the map is just cleared.
     */
    private void addAllMarkers(float scale) {
        List<Integer> list = new ArrayList<Integer>();
        AirQualityManager manager = AirQualityManager.getInstance(null);
        for (int i = 0; i < manager.airQualityList.size(); ++i) {
            list.add(i);
        }
        addMarkers(list, scale);
    }

    /**
     * Only onCameraChangeFinish acts, so markers are not rescaled during a pinch or pan, only once
     * the camera settles.
     */
    AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition pos) {

        }

        @Override
        public void onCameraChangeFinish(CameraPosition pos) {
            float zoom = aMap.getCameraPosition().zoom;
            AirQualityManager.getInstance(null).zoomLevel = zoom;

            float scale = AirQualityManager.getInstance(null).getMarkerScale();
            // markers are only redrawn when the manager reports that the scale changed
            if (AirQualityManager.getInstance(null).updateMarkerScale(scale)) {
                addAllMarkers(scale);
            }
        }
    };

    /**
     * Clears the map first, so only markers for the given indices remain afterwards. A record
     * whose city has no entry in cityLocations gets no marker and is skipped without notice.
     */
    private void addMarkers(List<Integer> list, float scale) {
        aMap.clear();
        for (int index : list) {
            MarkerOptions options = new MarkerOptions();
            AirQualityManager manager = AirQualityManager.getInstance(null);
            String city = manager.airQualityList.get(index).city;
            LatLng cityLocation = manager.cityLocations.get(city);
            if (cityLocation != null) {
                options.position(cityLocation);
                AirQualityRecord record = manager.airQualityList.get(index);
                // The rank must stay the first space-separated token, because
                // infoWindowClickListener parses it back out of the title.
                String title = String.format("%s   %s   AQI: %s   %s",
                        record.rank,
                        record.city,
                        record.aqi,
                        record.quality
                );
                final String text;
                // The extra primary-pollutant line is added only when that field is non-empty.
                if (TextUtils.isEmpty(record.primaryPollutant)) {
                    text = String.format("PM2.5: %s   PM10: %s   CO: %s \nNO2: %s   O3: %s   O3_8h: %s   SO2: %s",
                            record.pm25,
                            record.pm10,
                            record.co,
                            record.no2,
                            record.o3,
                            record.o3Avg8h,
                            record.so2
                    );
                } else {
                    text = String.format("PM2.5: %s   PM10: %s   CO: %s\nNO2: %s   O3: %s   O3_8h: %s   SO2: %s\n首要污染物: %s",
                            record.pm25,
                            record.pm10,
                            record.co,
                            record.no2,
                            record.o3,
                            record.o3Avg8h,
                            record.so2,
                            record.primaryPollutant
                    );
                }
                options
                        .title(title)
                        .snippet(text);
                options.draggable(false);
                int icon = AirQualityManager.getAqiMarkerIcon(record.aqi);
                // Bitmaps are cached per icon resource id and scaled only when first decoded. This
                // method never evicts an entry, so a cached bitmap keeps the scale it had when it
                // was decoded.
                Bitmap bitmap = manager.markerBitmaps.get(icon);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(manager.context.getResources(), icon);
                    // At scale 1.0 the decoded resource is used as is. At 0.5, a 64×64 icon would
                    // become 32×32, with filtering enabled.
                    if (scale != 1.0) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    }
                    manager.markerBitmaps.put(icon, bitmap);
                }
                options.icon(BitmapDescriptorFactory
                        .fromBitmap(bitmap));

                aMap.addMarker(options);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    /**
     * For a title "3   CityName   AQI: …", splitting on a single space gives parts[0] = "3", so
     * selectedIndex becomes 2. This assumes the record with rank r sits at index r-1 in
     * airQualityList. Any exception, such as a non-numeric first token, is caught, and the click
     * then does nothing.
     */
    AMap.OnInfoWindowClickListener infoWindowClickListener = new AMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                String[] parts = marker.getTitle().split(" ");
                int rank = Integer.parseInt(parts[0]);
                AirQualityManager manager = AirQualityManager.getInstance(null);
                manager.selectedIndex = rank - 1;
                Intent intent = CityAQIDetailActivity.newIntent();
                getActivity().startActivity(intent);
            } catch (Exception e) {

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        updateHandler = new Handler() {

            @Override
            public void handleMessage(android.os.Message msg) {
                refreshMap();
            }
        };

        View view = inflater.inflate(R.layout.fragment_pm25_map, container, false);
        updateTextView = view.findViewById(R.id.updateTextView);

        mapView = view.findViewById(R.id.map);
        // MapView needs the fragment's lifecycle forwarded to it: onCreate here, then onResume,
        // onPause, onSaveInstanceState and onDestroyView below.
        mapView.onCreate(savedInstanceState);
        // aMap is null on first creation and again after onDestroyView. A recreated view therefore
        // gets its camera, listeners and initial drawing set up again on the new MapView.
        if (aMap == null) {
            aMap = mapView.getMap();
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(DEFAULT_CENTER)
                    .zoom(5.5f)
                    .build());
            aMap.moveCamera(cu);
            aMap.setOnMarkerClickListener(markerClickListener);
            aMap.setOnInfoWindowClickListener(infoWindowClickListener);
            aMap.setOnCameraChangeListener(cameraChangeListener);

            // When this returns true the data can be drawn at once; otherwise drawing waits for a
            // RankLoadEvent.
            if (AirQualityManager.getInstance(null).ensureDataLoaded()) {
                refreshMap();
            }
        }
        getActivity().setTitle(title);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // Dropped together with the destroyed MapView so the next onCreateView fetches a fresh
        // map.
        aMap = null;
    }

    @Override
    public void onPause() {
        // Registration is paired with onResume, so events that fire while the fragment is paused
        // are not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onPause();
        mapView.onPause();

    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
        mapView.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);

    }

    /**
     * EventBus delivers this on the main thread. On success, it posts message 1 to updateHandler,
     * which runs refreshMap. On failure, it shows a network-error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RankLoadEvent event) {
        if (event.success) {
            updateHandler.sendEmptyMessage(1);
        } else {
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }
}
