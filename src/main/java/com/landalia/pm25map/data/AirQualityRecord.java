/*
 * Holds one ranking row as trimmed strings, numeric readings included; getAqiColor and
 * getAqiMarkerIcon parse the aqi string when they need a number.
 */
package com.landalia.pm25map.data;

import android.text.TextUtils;

/**
 * 空气质量记录
 */
public final class AirQualityRecord {
	public String rank;// 排名
	public String city;// 城市
	public String detailUrl; // 城市详情地址，拼接http://www.pm25.in即可访问
	public String aqi;// AQI
	public String quality;// 空气质量
	public String primaryPollutant;// 首要污染物
	public String pm25;// PM2.5
	public String pm10;// PM10
	public String co;// CO
	public String no2;// NO2
	public String o3;// O3
	public String o3Avg8h;// O3-8h
	public String so2;// SO2

	@Override
	public String toString() {
		// Both layouts print the same eleven values over three lines; a non-empty primary
		// pollutant adds a fourth line naming it.
		if (TextUtils.isEmpty(this.primaryPollutant)) {
			return String
					.format("%s   %s   AQI: %s   %s\nPM2.5: %s   PM10: %s   CO: %s \nNO2: %s   O3: %s   O3_8h: %s   SO2: %s",
							this.rank, this.city, this.aqi, this.quality, this.pm25,
							this.pm10, this.co, this.no2, this.o3, this.o3Avg8h,
							this.so2);
		}
		return String
				.format("%s   %s  AQI: %s   %s\nPM2.5: %s   PM10: %s   CO: %s\nNO2: %s   O3: %s   O3_8h: %s   SO2: %s\n首要污染物: %s",
						this.rank, this.city, this.aqi, this.quality, this.pm25,
						this.pm10, this.co, this.no2, this.o3, this.o3Avg8h,
						this.so2, this.primaryPollutant);
	}
}
