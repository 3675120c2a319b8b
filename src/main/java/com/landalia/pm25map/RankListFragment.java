/*
 * Shows the ranking list in a RecyclerView backed by RankAdapter, plus an update-time label.
 * Creating the view resets topGoodFirst to true, and after that the radio button's checked state
 * drives the ordering. Rows refresh at once if data is already loaded, or later when a successful
 * RankLoadEvent arrives while the fragment is resumed. A failed load shows a toast instead.
 */
package com.landalia.pm25map;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map.data.RankLoadEvent;
import com.landalia.pm25map2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class RankListFragment extends Fragment {
    private String title;
    private String secondParam;
    private TextView updateTimeTextView;
    private RecyclerView recyclerView;
    private RankAdapter adapter;
    /**
     * Created in onCreateView on the main thread; the event handler posts to it so refreshRank
     * runs on that thread.
     */
    Handler updateHandler;

    /**
     * param1 is read in onCreate and set as the activity title in onCreateView.
     */
    public static RankListFragment newInstance(String param1, String param2) {
        RankListFragment fragment = new RankListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires the views and adapter created in onCreateView. It updates the label from
     * getUpdateTimeText(true) and then rebinds every row.
     */
    private void refreshRank() {
        updateTimeTextView.setText(AirQualityManager.getInstance(null).getUpdateTimeText(true));
        adapter.notifyDataSetChanged();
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
     * The checked state becomes manager.topGoodFirst, which RankAdapter uses to choose forward or
     * reversed order. All rows are then rebound.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            AirQualityManager.getInstance(null).topGoodFirst = isChecked;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        updateHandler = new Handler() {

            @Override
            public void handleMessage(android.os.Message msg) {
                refreshRank();
            }
        };
        View view = inflater.inflate(R.layout.fragment_pm25_rank, container, false);
        getActivity().setTitle(title);

        updateTimeTextView = view.findViewById(R.id.upateTimeTextView);
        recyclerView = view.findViewById(R.id.list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RankAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        RadioButton radioButtonTopGood = view.findViewById(R.id.radioButtonTopGood);
        // Set before the listener is attached, so each new view starts in good-first order
        // whatever was chosen before, and this assignment triggers no rebind.
        AirQualityManager.getInstance(null).topGoodFirst = true;
        radioButtonTopGood.setOnCheckedChangeListener(checkedChangeListener);

        // When this returns false the list stays as bound until a RankLoadEvent arrives.
        if (AirQualityManager.getInstance(null).ensureDataLoaded()) {
            refreshRank();
        }
        return view;
    }

    /**
     * A successful load posts message 1 so refreshRank runs via updateHandler. A failed one shows
     * a long network-error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RankLoadEvent event) {
        if (event.success) {
            updateHandler.sendEmptyMessage(1);
        } else {
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onPause() {
        // Pairs with registration in onResume, so load events reach this fragment only while it is
        // resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
    }

}
