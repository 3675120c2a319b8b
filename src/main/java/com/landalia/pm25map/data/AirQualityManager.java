/*
 * Keeps the app's shared air quality state: city coordinates read from an asset file, the user's
 * followed cities kept in a private file, and the latest ranking records scraped from a web page
 * on a background thread. Callers use ensureDataLoaded to start a fetch, then wait for the
 * RankLoadEvent posted on the event bus before reading airQualityList. Records are addressed by
 * list position, so selectedIndex and the city-to-index cache both depend on the current list, and
 * the cache is replaced whenever a fetch succeeds. Static helpers map an AQI string to a colour or
 * marker drawable across six bands.
 */
package com.landalia.pm25map.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.amap.api.maps2d.model.LatLng;
import com.landalia.pm25map2.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class AirQualityManager {

	/**
	 * Map zoom level read by getMarkerScale; the starting value 6 gives a scale of 0.2.
	 */
	public float zoomLevel = 6;
	private static AirQualityManager instance;
	final String rankUrl = "http://www.pm25.in/rank";
	final String baseUrl = "http://www.pm25.in";

	public static String cityGeosFile = "CityGeos.txt";
	public Context context;
	public HashMap<String, LatLng> cityLocations;
	public boolean topGoodFirst;

	public HashMap<String, Integer> cityIndexCache; // 加快查询，缓存城市在原始数据中的索引
	public ArrayList<AirQualityRecord> airQualityList; // 所有数据：从网上获取
	public int selectedIndex = 0; // 选中的城市，从airQualityList中获取
	public String updateTime = ""; // 所有空气质量数据的更新时间
	public boolean loading = false;

	/**
	 * Bitmaps keyed by an Integer; updateMarkerScale empties this map whenever it accepts a new
	 * scale.
	 */
	public HashMap<Integer, Bitmap> markerBitmaps;
	public ArrayList<String> cityNames; // 自己关注的城市
	public String concernFileName = "myconcern.dat";
	private SharedPreferences preferences;
	Thread fetchThread;
	static long cacheDurationMs = 1000 * 3600; // 缓存时间，1小时

	/**
	 * Adopts a new scale only when it differs from the current one by more than 20 percent of the
	 * current value, and then drops every cached bitmap. From 0.5, a new value of 0.55 gives a
	 * ratio of 0.1 and is ignored, while 0.35 gives 0.3 and is taken. Returns whether the scale
	 * changed.
	 */
	public boolean updateMarkerScale(float markerScale) {
		// 百分比误差大于0.2才做变化
		double ratio = Math.abs(markerScale - this.markerScale) / this.markerScale;
		if (ratio > 0.2) {
			this.markerScale = markerScale;
			this.markerBitmaps.clear();
			return true;
		}

		return false;
	}

	/**
	 * Maps a numeric AQI string to one of six colours using inclusive upper bounds of 50, 100,
	 * 150, 200 and 300, so 50 stays in the first band and 50.5 falls in the second. Text that is
	 * not a number makes parseDouble throw NumberFormatException.
	 */
	public static int getAqiColor(String aqi) {
		double aqiValue = Double.parseDouble(aqi);

		if (aqiValue <= 50)
			return Color.parseColor("#00e400");
		else if (aqiValue <= 100)
			return Color.parseColor("#ffff00");
		else if (aqiValue <= 150)
			return Color.parseColor("#ff7e00");
		else if (aqiValue <= 200)
			return Color.parseColor("#ff0000");
		else if (aqiValue <= 300)
			return Color.parseColor("#99004c");
		else
			return Color.parseColor("#7e0023");

	}

	/**
	 * Uses the same six bands as getAqiColor to pick a marker drawable.
	 */
	public static int getAqiMarkerIcon(String aqi) {
		double aqiValue = Double.parseDouble(aqi);

		if (aqiValue <= 50)
			return R.drawable.marker0_128;
		else if (aqiValue <= 100)
			return R.drawable.marker1_128;
		else if (aqiValue <= 150)
			return R.drawable.marker2_128;
		else if (aqiValue <= 200)
			return R.drawable.marker3_128;
		else if (aqiValue <= 300)
			return R.drawable.marker4_128;
		else
			return R.drawable.marker5_128;
	}

	/**
	 * Lazily creates the single shared instance; the context passed on any later call is ignored.
	 */
	public static AirQualityManager getInstance(Context context) {
		if (instance == null) {
			instance = new AirQualityManager(context);
		}

		return instance;
	}

	private AirQualityManager(Context context) {
		this.context = context;
		cityLocations = new HashMap<String, LatLng>();
		airQualityList = new ArrayList<AirQualityRecord>();
		markerBitmaps = new HashMap<Integer, Bitmap>();
		cityIndexCache = new HashMap<String, Integer>();
		preferences = this.context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		topGoodFirst = true;
		cityNames = new ArrayList<String>();
		try {
			// 每行：城市 纬度 经度
			for (String line : readLines(new InputStreamReader(context.getAssets().open(cityGeosFile), "UTF-8"))) {
				// Splits on runs of whitespace, so each line needs at least three fields; the
				// first becomes the city key in cityLocations.
				String[] parts = line.split("\\s+");
				cityLocations.put(parts[0], new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[2])));
			}
			try {
				// A missing file means no followed cities yet and is caught here, before the outer
				// handler turns any other I/O error into a RuntimeException.
				cityNames.addAll(readLines(new InputStreamReader(context.openFileInput(concernFileName), "UTF-8")));
			} catch (FileNotFoundException e) {
				// 还没有关注的城市
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns each non-blank line trimmed, and closes the reader even when reading throws.
	 */
	private static ArrayList<String> readLines(InputStreamReader input) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(input);
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.trim().isEmpty())
					lines.add(line.trim());
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	/**
	 * 保存我的关注，每行一个城市
	 */
	public void saveCityNames() {
		try {
			// MODE_PRIVATE replaces the previous file, so the result mirrors cityNames exactly, in
			// the one-per-line form the constructor reads back.
			Writer writer = new OutputStreamWriter(context.openFileOutput(concernFileName, Context.MODE_PRIVATE), "UTF-8");
			try {
				for (String cityName : cityNames)
					writer.write(cityName + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getUpdateTimeText(boolean withBreak) {
		// With withBreak, a line break follows each full-width colon, putting the time on its own
		// line after the label.
		return withBreak ? this.updateTime.replace("：", "：\n") : this.updateTime;
	}

	/**
	 * Time of the last successful fetch in milliseconds; ensureDataLoaded compares it against
	 * cacheDurationMs.
	 */
	long lastUpdateTime = 0;

	/**
	 * 从网上获取最新的空气质量排行数据
	 */
	private void fetchRankData() {
		// Downloads and parses off the calling thread; results reach callers only through the
		// RankLoadEvent posted at the end.
		fetchThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Document doc = Jsoup
							.connect(rankUrl)
							.userAgent("Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)")
							.timeout(10000).get();
					// If no paragraph with the update label is found, updateTime keeps its
					// previous value.
					Element updateTimeElement = doc.select("p:contains(数据更新时间：)").first();
					if (updateTimeElement != null) {
						updateTime = updateTimeElement.text();
					}

					Elements elements = doc.select("tr");
					ArrayList<AirQualityRecord> records = new ArrayList<AirQualityRecord>();

					for (Element element : elements) {
						Elements childrens = element.select("td");
						// Rows with fewer than 12 cells, such as header rows, are skipped.
						if (childrens.size() < 12)
							continue;
						// 分别是排名，城市（含城市详情链接），aqi，空气质量，首要污染物，pm2.5，pm10，co，no2，o3，o3（8小时），so2
						int index = 0;
						String rank = childrens.get(index++).text();
						// index is not advanced here, so the city name and its link href both come
						// from the same second cell.
						String city = childrens.get(index).text();
						String detailUrl = childrens.get(index++).select("a").attr("href");
						String aqi = childrens.get(index++).text();
						String quality = childrens.get(index++).text();
						String primaryPollutant = childrens.get(index++).text();

						String pm25 = childrens.get(index++).text();
						String pm10 = childrens.get(index++).text();
						String co = childrens.get(index++).text();
						String no2 = childrens.get(index++).text();
						String o3 = childrens.get(index++).text();
						String o3_8h = childrens.get(index++).text();
						String so2 = childrens.get(index++).text();

						AirQualityRecord airQualityRecord = new AirQualityRecord();
						airQualityRecord.rank = rank.trim();
						airQualityRecord.city = city.trim();
						airQualityRecord.detailUrl = detailUrl.trim();
						airQualityRecord.aqi = aqi.trim();
						airQualityRecord.quality = quality.trim();
						airQualityRecord.primaryPollutant = primaryPollutant.trim();
						airQualityRecord.pm25 = pm25.trim();
						airQualityRecord.pm10 = pm10.trim();
						airQualityRecord.co = co.trim();
						airQualityRecord.no2 = no2.trim();
						airQualityRecord.o3 = o3.trim();
						airQualityRecord.o3Avg8h = o3_8h.trim();
						airQualityRecord.so2 = so2.trim();

						records.add(airQualityRecord);
					}
					// 重新获取时替换旧数据，索引缓存随之作废
					airQualityList = records;
					cityIndexCache = new HashMap<String, Integer>();

					// Set only on success, so a failed fetch leaves both lastUpdateTime and the
					// list unchanged.
					lastUpdateTime = System.currentTimeMillis();

					EventBus.getDefault().post(new RankLoadEvent(true, ""));
				} catch (Exception e) {
					// Any failure, whether network or parsing, is reported with the exception
					// message instead of being thrown.
					EventBus.getDefault().post(new RankLoadEvent(false, e.getMessage()));
				}
			}
		});
		fetchThread.start();
	}

	/**
	 * Translates a position in cityNames into a position in airQualityList by exact name match and
	 * caches each hit. A city that is not found returns -1 and is not cached, so it is searched
	 * again on every call.
	 */
	public int indexOfCity(int cityNameIndex) {
		String cityName = cityNames.get(cityNameIndex);

		if (cityIndexCache.get(cityName) == null) {
			int index = 0;
			for (AirQualityRecord item : airQualityList) {
				if (item.city.compareTo(cityName) == 0) {
					cityIndexCache.put(cityName, index);
					return index;
				} else {
					index++;
				}
			}
			return -1;

		} else {
			return cityIndexCache.get(cityName);
		}
	}

	/**
	 * Scale last accepted by updateMarkerScale, which divides by it, so it must stay non-zero.
	 */
	float markerScale = 0.5f;

	public float getMarkerScale() {
		// 0.1*x-0.4
		double scale = 0.1 * zoomLevel - 0.4;
		if (scale > 0.5)
			scale = 0.5;
		else if (scale < 0.05)
			scale = 0.05;
		return (float) scale;
	}

	LatLng selectedLocation = null;

	/**
	 * 
	 * @return 数据已加载且未过期时返回true，否则重新获取数据并返回false
	 */
	public boolean ensureDataLoaded() {
		// Fewer than 100 records counts as not loaded, which also covers the empty list before the
		// first fetch.
		if (this.airQualityList.size() < 100) {
			fetchRankData();
			return false;
		}

		long nowTime = System.currentTimeMillis();

		// Data fetched 30 minutes ago returns true. Data fetched 61 minutes ago starts a new fetch
		// and returns false, and the old list stays readable until the fetch replaces it.
		if ((nowTime - lastUpdateTime) > cacheDurationMs)
			// 缓存超过1小时，重新获取城市记录
			fetchRankData();
		else
			return true;

		return false;
	}

	/**
	 * Both this and getConcernMessage read the record at selectedIndex, which must lie inside the
	 * current list.
	 */
	public boolean isConcerned() {
		AirQualityRecord selectedRecord = airQualityList.get(selectedIndex);
		return cityNames.contains(selectedRecord.city);
	}

	public String getConcernMessage(boolean isAdd) {
		AirQualityRecord selectedRecord = this.airQualityList.get(selectedIndex);
		if (isAdd) {
			return selectedRecord.city + "已加到我的关注";
		} else
			return selectedRecord.city + "已从我的关注删除";
	}
}
