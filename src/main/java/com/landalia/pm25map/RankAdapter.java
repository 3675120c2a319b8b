/*
 * Binds the shared AirQualityManager's record list to RecyclerView cards, each showing a row
 * number, city, AQI, quality, pollutant readings and a colour strip derived from the AQI. Row
 * order follows manager.topGoodFirst. Tapping a row stores the matching list index in
 * manager.selectedIndex and plays a shake animation. When the animation ends, the city detail
 * activity starts, and the animating flag ignores further taps until then.
 */
package com.landalia.pm25map;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map.data.AirQualityRecord;
import com.landalia.pm25map2.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

public final class RankAdapter extends RecyclerView.Adapter {

    private static String TAG = "MyListRecyclerViewAdapter";
    private Context context;
    /**
     * Shared by all rows and cleared only in onAnimationEnd, so while one shake plays every tap is
     * ignored.
     */
    boolean animating = false;
    /**
     * Runs after the shake finishes; by then the click handler has already set selectedIndex. The
     * activity is started from the context given to the constructor.
     */
    AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            animating = false;
            Intent intent = CityAQIDetailActivity.newIntent();
            context.startActivity(intent);
        }
    };

    public RankAdapter(Context context) {

        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Reads the live list size on every call, so callers must call notifyDataSetChanged after
        // the list or its order changes.
        return AirQualityManager.getInstance(null).airQualityList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_list_rank, parent, false);
        return new RankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RankViewHolder rankViewHolder = (RankViewHolder) holder;
        AirQualityManager manager = AirQualityManager.getInstance(null);
        int index;
        // Row order depends on manager.topGoodFirst: true shows the list as stored, false shows it
        // reversed. With 10 records, position 0 maps to index 9 when reversed.
        if (manager.topGoodFirst) {
            index = position;
        } else {
            index = manager.airQualityList.size() - 1 - position;
        }
        AirQualityRecord airQualityRecord = manager.airQualityList.get(index);
        final String text;
        if (TextUtils.isEmpty(airQualityRecord.primaryPollutant)) {
            // The first field is the row number position+1, not record.rank. In reversed order,
            // the top row shows 1 for the last stored record.
            text = String.format("%s   %s   AQI: %s   %s\nPM2.5: %s   PM10: %s   CO: %s \nNO2: %s   O3: %s   O3_8h: %s   SO2: %s",
                    position + 1,
                    airQualityRecord.city,
                    airQualityRecord.aqi,
                    airQualityRecord.quality,
                    airQualityRecord.pm25,
                    airQualityRecord.pm10,
                    airQualityRecord.co,
                    airQualityRecord.no2,
                    airQualityRecord.o3,
                    airQualityRecord.o3Avg8h,
                    airQualityRecord.so2
            );
        } else {
            text = String.format("%s   %s  AQI: %s   %s\nPM2.5: %s   PM10: %s   CO: %s\nNO2: %s   O3: %s   O3_8h: %s   SO2: %s\n首要污染物: %s",
                    position + 1,
                    airQualityRecord.city,
                    airQualityRecord.aqi,
                    airQualityRecord.quality,
                    airQualityRecord.pm25,
                    airQualityRecord.pm10,
                    airQualityRecord.co,
                    airQualityRecord.no2,
                    airQualityRecord.o3,
                    airQualityRecord.o3Avg8h,
                    airQualityRecord.so2,
                    airQualityRecord.primaryPollutant
            );
        }
        rankViewHolder.titleTextView.setText(text);
        rankViewHolder.colorView.setBackgroundColor(AirQualityManager.getAqiColor(airQualityRecord.aqi));
        // The index is recomputed at click time with the same topGoodFirst mapping used for
        // binding, from the position captured when the row was bound.
        rankViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!animating) {
                    animating = true;
                    AirQualityManager manager = AirQualityManager.getInstance(null);
                    if (manager.topGoodFirst) {
                        manager.selectedIndex = position;
                    } else {
                        manager.selectedIndex = manager.airQualityList.size() - 1 - position;
                    }
                    // The detail activity is started from the animation listener rather than here,
                    // so navigation happens only after the shake completes.
                    YoYo.with(Techniques.Shake).duration(BaseViewAnimator.DURATION).withListener(animationListener).playOn(view);
                }
            }
        });
    }

    /**
     * Holds the card's text and colour views so binding skips repeated lookups.
     */
    public static final class RankViewHolder extends RecyclerView.ViewHolder {

        private static String TAG = "ViewHolder";
        public TextView titleTextView;
        public View colorView;

        public RankViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.titleTextView);
            colorView = view.findViewById(R.id.colorView);
        }
    }

}
