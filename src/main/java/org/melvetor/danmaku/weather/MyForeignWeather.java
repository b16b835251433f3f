/*
 * Fetches a report for a stored city code through GetWeatherInfo and saves today's part of it to
 * the pref_weather preferences, along with the city name and code. getWeather runs the lookup and
 * then the save, in that order, on the calling thread.
 */
package org.melvetor.danmaku.weather;

import android.content.Context;
import android.content.SharedPreferences;

import org.evvovo.fungolivehd.aliyun.R;

public class MyForeignWeather {
	private String cityCode;
	private String cityname;
	private Context context;
	public MyForeignWeather(Context context,String id,String name) {
		this.context=context;
		this.cityCode=id;
		this.cityname=name;
	}
	public void getWeather() {
		GetWeatherInfo info=new GetWeatherInfo();
		WeatherInfo weainfo=info.getWeather(cityCode);
		
		setWeatherByInfo(weainfo);
		
	}
	private void setWeatherByInfo(WeatherInfo weainfo) {
		// Nothing is written unless today's code is present, so values saved earlier stay in
		// place.
		if(weainfo.getTodaycode()!=null){	
			SharedPreferences preferences = context.getSharedPreferences("pref_weather", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("yahooname",cityname);
			editor.putString("yahoocode", cityCode);
			editor.putString("date", weainfo.getTodayDate());
			editor.putString("info", weainfo.getTodaytext());
			// The unit string from resources follows each bound, so a low of 12 and a high of 20
			// become 12, unit, tilde, 20, unit.
			String temp=weainfo.getTodaylowtemp()+context.getResources().getString(R.string.ssd)+"~"+weainfo.getTodayhightemp()+context.getResources().getString(R.string.ssd);
			editor.putString("tmp", temp);
		    editor.putString("img", weainfo.getTodaycode());
			editor.commit();
		}
	}

	
}
