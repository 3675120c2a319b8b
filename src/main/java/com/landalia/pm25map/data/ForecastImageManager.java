/*
 * Finds the address of an AQI forecast image for a 6, 9 or 24 hour horizon. It scrapes a product
 * page on a background thread and stores the matching img src in the field for that horizon.
 * Completion is announced with an ImageLoadEvent on the event bus, and callers read the field
 * afterwards.
 */
package com.landalia.pm25map.data;

import android.content.Context;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class ForecastImageManager {

	private static ForecastImageManager instance;
	final String url6h = "http://products.weather.com.cn/product/Index/index/procode/JC_DM_AQIINDEX_6";
	final String url9h = "http://products.weather.com.cn/product/Index/index/procode/JC_DM_AQIINDEX_9";
	final String url24h = "http://products.weather.com.cn/product/Index/index/procode/JC_DM_AQIINDEX_24";

	public String image6h = "";
	public String image9h = "";
	public String image24h = "";

	public static ForecastImageManager getInstance(Context context) {
		if (instance == null) {
			instance = new ForecastImageManager(context);
		}

		return instance;
	}

	private Context context;

	private ForecastImageManager(Context context) {
		// Keeps the application context rather than the caller's context.
		this.context = context.getApplicationContext();
	}

	public void loadForecastImage(final int hour) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String imgUrl = "";
				String foreImgUrl = "";
				String foreImgSuffix = "";
				switch (hour) {
				case 6:
					foreImgUrl = url6h;
					foreImgSuffix = "0600.jpg";
					break;
				case 9:
					foreImgUrl = url9h;
					foreImgSuffix = "0900.jpg";
					break;
				case 24:
					foreImgUrl = url24h;
					foreImgSuffix = "2400.jpg";
					break;

				default:
					break;
				}

				// Any hour other than 6, 9 or 24 returns here, before any request, and posts no
				// event.
				if (TextUtils.isEmpty(foreImgUrl)) {
					return;
				}
				try {
					Document doc = Jsoup
							.connect(foreImgUrl)
							.userAgent("Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)")
							.referrer("http://products.weather.com.cn/").timeout(10000).get();
					Elements imgs = doc.select("img");
					for (Element img : imgs) {
						imgUrl = img.attr("src");
						// Only the first image with this fixed address prefix and the horizon's
						// file suffix is kept. If none match, the field keeps its old value, but
						// success is still posted.
						if (imgUrl.startsWith("http://pi.weather.com.cn/i/product/pic/l/")
								&& imgUrl.endsWith(foreImgSuffix)) {
							switch (hour) {
							case 6:
								image6h = imgUrl;
								break;
							case 9:
								image9h = imgUrl;
								break;
							case 24:
								image24h = imgUrl;
								break;

							default:
								break;
							}
							break;
						}
					}

					EventBus.getDefault().post(new ImageLoadEvent(true, ""));
				} catch (Exception e) {
					EventBus.getDefault().post(new ImageLoadEvent(false, e.getMessage()));
				}
			}
		}).start();
	}
}
