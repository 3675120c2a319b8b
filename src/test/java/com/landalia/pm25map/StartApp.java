/*
 * Runs MainActivity under Robolectric with plain HTTP routed through a local proxy, pumps the main
 * thread until the status text fills, then prints the title, the status and the titles of the
 * map's on-screen markers, and saves a picture of the window.
 */
package com.landalia.pm25map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.landalia.pm25map2.R;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, not part of the test run: MainActivity with the proxy setting pointing at the
 * stand-in on port -Dstandin.port; prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The properties are set before the activity is created, so that its first requests
        // already use the proxy; they cover http URLs only, and https ones would bypass it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Without -Dstandin.port the proxy is expected on 8080.
        System.setProperty("http.proxyPort", System.getProperty("standin.port", "8080"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final TextView status = activity.findViewById(R.id.updateTextView);
        // The loop runs at most 500 rounds of 20 ms each, about 10 s plus idling time, and stops
        // once the status has text; if the text stays empty the run still goes on and prints it
        // empty.
        for (int i = 0; i < 500 && status.getText().length() == 0; i++) {
            // Runs the tasks queued on the main thread so far, such as UI updates posted from
            // other threads, which would otherwise never run here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println(activity.getTitle() + "\n" + status.getText());
        for (Marker marker : ((MapView) activity.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
            System.out.println(marker.getTitle());
        }
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets draw fill real pixels; a window of zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and a missing target folder makes
        // the open fail.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
