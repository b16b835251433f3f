package org.melvetor.danmaku.weather;

/**
 * One match of the city search: the code the forecast service takes, and the city's name.
 */
public class YahooCity {
	private String citycode;
	private String cityname;

	public YahooCity(String citycode, String cityname) {
		this.citycode = citycode;
		this.cityname = cityname;
	}

	public String getCitycode() {
		return citycode;
	}

	public String getCityname() {
		return cityname;
	}
}
