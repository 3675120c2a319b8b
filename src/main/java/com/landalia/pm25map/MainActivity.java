/*
 * Hosts the app's screens, one fragment at a time in the content view, and swaps them from the
 * options menu. It creates the shared AirQualityManager with the application context before any
 * screen needs it.
 */
package com.landalia.pm25map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map2.R;

/**
 * Shows one screen at a time in the content view; the action-bar menu switches between them.
 */
public final class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager keeps the application context; every fragment calls getInstance(null) later.
        AirQualityManager.getInstance(getApplicationContext());
        // On recreation the fragment manager restores the shown screen itself, so this adds the
        // map screen only on first creation.
        if (savedInstanceState == null) {
            show(MapFragment.newInstance(getString(R.string.title_map), ""));
        }
    }

    private void show(Fragment fragment) {
        // replace removes the previous screen, so only one fragment occupies the content view at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item builds a new fragment whose title is its string resource. The second argument
        // is empty for every screen.
        switch (item.getItemId()) {
            case R.id.action_map:
                show(MapFragment.newInstance(getString(R.string.title_map), ""));
                return true;
            case R.id.action_rank:
                show(RankListFragment.newInstance(getString(R.string.title_rank), ""));
                return true;
            case R.id.action_concern:
                show(ConcernListFragment.newInstance(getString(R.string.title_concern), ""));
                return true;
            case R.id.action_forecast:
                show(ForecastFragment.newInstance(getString(R.string.title_forecast), ""));
                return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
