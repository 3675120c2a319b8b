/*
 * Lists the concerned cities that the current rank list holds and opens a city's detail screen
 * when its row is tapped. onResume rebuilds the rows and the parallel indexes list together. The
 * click handler uses indexes to turn a row position back into an index in airQualityList, which it
 * stores as the manager's selectedIndex.
 */
package com.landalia.pm25map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map.data.AirQualityRecord;

import java.util.ArrayList;

/**
 * 我的关注: one row per concerned city that the current rank list holds, refilled each time it
 * is shown.
 */
public final class ConcernListFragment extends Fragment {
    private String title;
    private ListView listView;
    /**
     * Entry i holds the airQualityList index shown in row i. It must be rebuilt together with the
     * adapter's rows.
     */
    private final ArrayList<Integer> indexes = new ArrayList<Integer>();

    public static ConcernListFragment newInstance(String param1, String param2) {
        ConcernListFragment fragment = new ConcernListFragment();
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
            // Only param1 is read, as the screen title.
            title = getArguments().getString("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(title);
        listView = new ListView(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is mapped through indexes, because rows skip cities that are
                // missing from the rank list.
                AirQualityManager.getInstance(null).selectedIndex = indexes.get(position);
                startActivity(CityAQIDetailActivity.newIntent());
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AirQualityManager manager = AirQualityManager.getInstance(null);
        ArrayList<AirQualityRecord> records = new ArrayList<AirQualityRecord>();
        // The list is refilled on every resume, so a concern changed on the detail screen shows up
        // on return. It is cleared first so that positions line up with the new rows.
        indexes.clear();
        for (int i = 0; i < manager.cityNames.size(); ++i) {
            // indexOfCity takes a position in cityNames and gives a position in airQualityList, or
            // a negative number. For example, with cityNames ["不存在", "上海"], the first entry is
            // skipped and 上海 becomes row 0.
            int index = manager.indexOfCity(i);
            // Cities missing from the current rank list are left out.
            if (index >= 0) {
                indexes.add(index);
                records.add(manager.airQualityList.get(index));
            }
        }
        listView.setAdapter(new ArrayAdapter<AirQualityRecord>(getActivity(), android.R.layout.simple_list_item_1, records));
    }
}
