package org.melvetor.danmaku.weather;

import android.content.Context;

import org.json.JSONObject;
import org.melvetor.danmaku.helper.Constants;

/**
 * Finds where the device is from its IP: the area name for the domestic weather database, or the
 * city name for the foreign city search.
 */
public class GetIpWeather {
	private WebConnect web;

	public GetIpWeather(Context context) {
		web = new WebConnect(context);
	}

	/**
	 * Cuts the place out of the IP-location page, after the come-from label: "来自：北京市海淀区 联通"
	 * gives 海淀 and "来自：广东省深圳市 电信" gives 深圳, the area when there is one, else the city.
	 * Returns "" when the page or the label is missing.
	 */
	public String getCity(String province, String city, String area, String comeFrom) {
		String page = web.ConnectWeb(Constants.URL_IP_LOCATION);
		String label = comeFrom.replaceAll("[:：\\s]+$", "");
		int start = page == null || label.length() == 0 ? -1 : page.indexOf(label);
		if (start < 0)
			return "";
		String place = page.substring(start + label.length()).replaceFirst("^[:：\\s]+", "")
				.split("[\\s<]")[0];
		int p = place.indexOf(province);
		if (p >= 0)
			place = place.substring(p + province.length());
		int c = place.indexOf(city);
		String cityName = c >= 0 ? place.substring(0, c) : place;
		String rest = c >= 0 ? place.substring(c + city.length()) : "";
		int a = rest.indexOf(area);
		return a > 0 ? rest.substring(0, a) : cityName;
	}

	/**
	 * The city name (e.g. London) from the IP-location JSON service, "" when it cannot be had.
	 */
	public String getLocation() {
		try {
			return new JSONObject(web.ConnectWeb(Constants.URL_IP_LOCATION_JSON)).getString("city");
		} catch (Exception e) {
			return "";
		}
	}
}
