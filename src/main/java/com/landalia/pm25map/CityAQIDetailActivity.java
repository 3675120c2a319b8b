/*
 * Shows the air-quality record the manager has selected and lets the user add or remove that city
 * from the saved concern list. The screen keeps no city of its own. Both the shown record and each
 * toggle read AirQualityManager.selectedIndex at the moment they run, so a caller must set that
 * index before starting the screen.
 */
package com.landalia.pm25map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map2.R;

/**
 * Shows the record at AirQualityManager.selectedIndex and adds it to or removes it from my concern.
 */
public final class CityAQIDetailActivity extends Activity {
    private Button concernButton;

    /**
     * An intent for this screen; the city is the one at selectedIndex when it starts.
     */
    public static Intent newIntent() {
        // The context comes from the existing manager instance, so the manager must already have
        // been created with a context, as MainActivity does at start.
        return new Intent(AirQualityManager.getInstance(null).context, CityAQIDetailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_aqi_detail);
        final AirQualityManager manager = AirQualityManager.getInstance(null);
        TextView recordTextView = findViewById(R.id.recordTextView);
        // The record is read once, in onCreate, so a later change to selectedIndex does not alter
        // the text already shown.
        recordTextView.setText(manager.airQualityList.get(manager.selectedIndex).toString());
        concernButton = findViewById(R.id.concernButton);
        concernButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is read before cityNames changes, so isAdd names the action just taken and
                // the toast reports that action rather than the new state.
                boolean isAdd = !manager.isConcerned();
                String city = manager.airQualityList.get(manager.selectedIndex).city;
                if (isAdd) {
                    manager.cityNames.add(city);
                } else {
                    manager.cityNames.remove(city);
                }
                // The list is saved on every toggle, so a concern survives a restart of the app.
                manager.saveCityNames();
                Toast.makeText(CityAQIDetailActivity.this, manager.getConcernMessage(isAdd), Toast.LENGTH_SHORT).show();
                // The button then offers the opposite action to the one just taken.
                updateConcernButton();
            }
        });
        updateConcernButton();
    }

    private void updateConcernButton() {
        concernButton.setText(AirQualityManager.getInstance(null).isConcerned() ? R.string.remove_concern : R.string.add_concern);
    }
}
