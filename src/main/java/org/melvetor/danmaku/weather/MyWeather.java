/*
 * Downloads one city's weather as JSON text and copies the city, its id, and today's description,
 * temperature and image code into pref_weather. getWeather builds nothing itself: it fetches the
 * URL set in the constructor through WebConnect and hands the text to setWeather, which can also
 * be given text obtained elsewhere.
 */
package org.melvetor.danmaku.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.melvetor.danmaku.helper.Constants;
import org.json.JSONObject;

public class MyWeather {
	 	private String url;
	    private Context context;
	public MyWeather(Context context,String cityid) {
		this.context = context;
		// The URL is fixed at construction as the base constant, then the city id, then .html.
		this.url=Constants.URL_WEATHER+cityid+".html";
	
	}
	
	public void getWeather(){
		Log.e("i", "i am run");
	    WebConnect  web=new WebConnect(context);
		String  weatherinfo=web.ConnectWeb(url);
		setWeather(weatherinfo);
		
		return ;
	}
	
	/**
	 * Writes to the same pref_weather keys info, tmp and img that MyForeignWeather uses.
	 */
	public void setWeather(String info){
		JSONObject json;
		// Null text leaves the stored preferences untouched.
		if(info!=null){
			try {
				// Throws JSONException when the weatherinfo object is absent, which ends the
				// method in the catch below.
				json = new JSONObject(info).getJSONObject("weatherinfo");
				SharedPreferences preferences = context.getSharedPreferences("pref_weather", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

					String cityname;
					cityname = json.getString("city");
					editor.putString("cityname", cityname);
					String cityid = json.getString("cityid");
					editor.putString("cityid", cityid);
					// read only to require the field; the value is not stored
					json.getString("date_y");
					String  weather = json.getString("weather1");
					editor.putString("info", weather);
				    String  temp =json.getString("temp1");
					editor.putString("tmp", temp);
					String img = json.getString("img1");
	                editor.putString("img", img);
		            // Reached only when every getString above succeeded. A missing field jumps to
		            // the catch before this commit, so the staged values are dropped and nothing
		            // is saved.
		            editor.commit();
					
			} catch (JSONException e) {

				e.printStackTrace();
			
			}
		}
		
		return ;
	}

}
