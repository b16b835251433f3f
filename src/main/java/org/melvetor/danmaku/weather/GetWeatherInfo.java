package org.melvetor.danmaku.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.melvetor.danmaku.helper.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Foreign weather: city search by name and the two-day forecast of a city code.
 */
public class GetWeatherInfo {

	/**
	 * The cities whose name matches, in the service's order; empty when none match or the search
	 * fails.
	 */
	public ArrayList<YahooCity> getCityWOEID(String name) {
		ArrayList<YahooCity> list = new ArrayList<YahooCity>();
		try {
			String page = new WebConnect(null).ConnectWeb(Constants.URL_CITY_SEARCH
					+ URLEncoder.encode(name, "UTF-8"));
			JSONArray places = new JSONObject(page).getJSONArray("places");
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				list.add(new YahooCity(place.getString("woeid"), place.getString("name")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Today's and tomorrow's forecast. A failed request or a reply without a today code leaves
	 * todaycode null, which callers take as no result.
	 */
	public WeatherInfo getWeather(String code) {
		WeatherInfo info = new WeatherInfo();
		try {
			String page = new WebConnect(null).ConnectWeb(Constants.URL_FORECAST
					+ URLEncoder.encode(code, "UTF-8"));
			JSONArray days = new JSONObject(page).getJSONArray("forecast");
			JSONObject today = days.getJSONObject(0);
			info.setTodayDate(text(today, "date"));
			info.setTodaylowtemp(text(today, "low"));
			info.setTodayhightemp(text(today, "high"));
			info.setTodaytext(text(today, "text"));
			info.setTodaycode(text(today, "code"));
			if (days.length() > 1) {
				JSONObject tomorrow = days.getJSONObject(1);
				info.setTomDate(text(tomorrow, "date"));
				info.setTomlowtemp(text(tomorrow, "low"));
				info.setTomhightemp(text(tomorrow, "high"));
				info.setTomtext(text(tomorrow, "text"));
				info.setTomcode(text(tomorrow, "code"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	private static String text(JSONObject day, String key) throws JSONException {
		return day.isNull(key) ? null : day.getString(key);
	}
}
