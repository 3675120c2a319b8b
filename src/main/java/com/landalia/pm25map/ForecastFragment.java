/*
 * Shows the forecast image for the hour the user picks. A radio change records the hour and asks
 * ForecastImageManager to load the image addresses. The result comes back as an ImageLoadEvent on
 * the main thread. The handler then picks the address for the current hour, downloads the bitmap
 * on a worker thread and posts it to the ImageView. Events reach the fragment only between
 * onResume and onPause.
 */
package com.landalia.pm25map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.landalia.pm25map.data.ForecastImageManager;
import com.landalia.pm25map.data.ImageLoadEvent;
import com.landalia.pm25map2.R;

import java.io.InputStream;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The AQI forecast image for the picked hour (6, 9 or 24).
 */
public final class ForecastFragment extends Fragment {
    private String title;
    private ImageView forecastImageView;
    /**
     * This is set by the radio listener and read when the load event arrives, so the image shown
     * is for the latest pick.
     */
    private int hour;

    public static ForecastFragment newInstance(String param1, String param2) {
        ForecastFragment fragment = new ForecastFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forecast, container, false);
        getActivity().setTitle(title);
        forecastImageView = view.findViewById(R.id.forecastImageView);
        ((RadioGroup) view.findViewById(R.id.radioButton6h).getParent()).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the 6-hour and 9-hour buttons maps to 24.
                hour = checkedId == R.id.radioButton6h ? 6 : checkedId == R.id.radioButton9h ? 9 : 24;
                ForecastImageManager.getInstance(getActivity()).loadForecastImage(hour);
            }
        });
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ImageLoadEvent event) {
        // A failed page load shows the error, and no download is tried.
        if (!event.success) {
            showNetworkError();
            return;
        }
        ForecastImageManager manager = ForecastImageManager.getInstance(getActivity());
        // The address is chosen from the hour at event time. For example, hour 9 gives
        // manager.image9h.
        final String imageUrl = hour == 6 ? manager.image6h : hour == 9 ? manager.image9h : manager.image24h;
        // The image is downloaded off the main thread and shown there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here, such as a malformed address or an unreachable host, falls
                    // into the catch block below.
                    InputStream input = new URL(imageUrl).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // The view is only touched from the main thread, by posting to it.
                    forecastImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            forecastImageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    forecastImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            showNetworkError();
                        }
                    });
                }
            }
        }).start();
    }

    private void showNetworkError() {
        // The fragment may be detached by the time a posted error runs, so it shows no toast
        // without an activity.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        // Unregistering here means load events that finish while the screen is paused are not
        // delivered.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The fragment registers before the user can pick an hour, so it receives the event for
        // that pick.
        EventBus.getDefault().register(this);
        super.onResume();
    }
}
