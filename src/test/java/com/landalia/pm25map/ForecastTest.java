package com.landalia.pm25map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.landalia.pm25map.data.ForecastImageManager;
import com.landalia.pm25map2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForecastTest {
    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity activity;

    private void start() {
        activity = standIn.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_forecast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("空气质量预报", activity.getTitle().toString());
    }

    /** Picks an hour and waits for the shown image; returns its colour. */
    private int pick(int radioButton) throws Exception {
        final ImageView image = activity.findViewById(R.id.forecastImageView);
        // The drawable is cleared so the wait below sees the new image, not the one from the
        // previous pick.
        image.setImageDrawable(null);
        ((RadioButton) activity.findViewById(radioButton)).setChecked(true);
        standIn.waitFor(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The mask drops alpha, leaving 0xRRGGBB.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Each channel must be within 7 of the expected value, to allow for lossy decoding.
            // For example, 0xca3436 passes against 0xcc3333.
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 8);
        }
    }

    @Test
    public void thePickedHourShowsItsImage() throws Exception {
        start();
        // Each hour's stub image is expected to be a distinct flat colour.
        assertColor(0xcc3333, pick(R.id.radioButton24h));
        assertColor(0x3366cc, pick(R.id.radioButton6h));
        String image6h = ForecastImageManager.getInstance(activity).image6h;
        assertEquals("http://pi.weather.com.cn/i/product/pic/l/aqi_0600.jpg", image6h);

        // a page without a 6-hour image leaves the previous address, whose image is gone now
        assertTrue(new File(standIn.dataDir, "aqi_0600.jpg").delete());
        // Picking 9h reloads the page, which must still succeed.
        assertColor(0x33aa33, pick(R.id.radioButton9h));
        ((RadioButton) activity.findViewById(R.id.radioButton6h)).setChecked(true);
        // The 6h address is kept, but its file is gone, so the download fails and the error toast
        // appears.
        standIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(image6h, ForecastImageManager.getInstance(activity).image6h);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableSiteShowsTheNetworkError() throws Exception {
        // This must be set before start, so the first load is already refused.
        standIn.unreachable();
        start();
        ((RadioButton) activity.findViewById(R.id.radioButton24h)).setChecked(true);
        standIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // A failed load leaves the 24h address as an empty string.
        assertEquals("", ForecastImageManager.getInstance(activity).image24h);
    }
}
