/*
 * Covers MainActivityHD2's mapping from weather codes to icons, and how the weather classes change
 * the weather preferences, with the local backend answering requests. The icon test calls the
 * private getResourceId by reflection on an activity that is built but not created. The second
 * test saves a known state and runs each path that must not change it. It then compares all
 * preferences and finally checks that one complete reply is stored. tearDown only stops the
 * server.
 */
package org.melvetor.danmaku.weather;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.AppHost;
import org.melvetor.danmaku.activity.MainActivityHD2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private BackendServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void iconFollowsTheWeatherCode() throws Exception {
		Method icon = MainActivityHD2.class.getDeclaredMethod("getResourceId", String.class);
		icon.setAccessible(true);
		MainActivityHD2 screen = Robolectric.buildActivity(MainActivityHD2.class).get();
		// Codes and icons pair up by index. The empty code, the non-numeric "fog", "0" and "32"
		// all map to sunny03.
		String[] codes = { "", "fog", "0", "1", "3", "14", "20", "31", "32" };
		int[] icons = { R.drawable.sunny03, R.drawable.sunny03, R.drawable.sunny03, R.drawable.cloudy03, R.drawable.h_rain03,
				R.drawable.h_snow03, R.drawable.sand_storm02, R.drawable.h_sand_storm03, R.drawable.sunny03 };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i], icons[i], icon.invoke(screen, codes[i]));
		}
	}

	@Test
	public void weatherStaysForAnUnknownAreaAnIncompleteReplyOrNoCodeToday() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences(MainActivityHD2.PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString("cityname", "北京").putString("tmp", "9℃~-2℃").putString("img", "0").commit();
		// A copy of all entries, so the later comparison catches any key that was changed, added
		// or removed.
		Map<String, ?> before = new HashMap<String, Object>(prefs.getAll());

		Robolectric.buildActivity(MainActivityHD2.class).get().copyDatabase(app);
		DBHelperWeather db = new DBHelperWeather(app);
		String id = db.getWeatherIdByArea("火星");
		db.closeDB();
		// An area missing from the database yields an empty id, and getWeather with that id must
		// leave the preferences alone.
		assertEquals("", id);
		new MyWeather(app, id).getWeather();

		String full = "{\"weatherinfo\":{\"city\":\"海淀\",\"cityid\":\"101010200\",\"date_y\":\"d\","
				+ "\"weather1\":\"多云\",\"temp1\":\"8℃~-3℃\",\"img1\":\"1\"}}";
		// Each pass removes one key from the full reply, so setWeather gets six replies, each
		// missing a different field.
		for (String key : new String[] { "city", "cityid", "date_y", "weather1", "temp1", "img1" }) {
			JSONObject reply = new JSONObject(full);
			reply.getJSONObject("weatherinfo").remove(key);
			new MyWeather(app, "101010200").setWeather(reply.toString());
		}
		new MyForeignWeather(app, "970072", "Reykjavik").getWeather();
		assertEquals(before, prefs.getAll());

		// The complete reply is stored: city becomes cityname and img1 becomes img.
		new MyWeather(app, "101010200").setWeather(full);
		assertEquals("海淀", prefs.getString("cityname", ""));
		assertEquals("1", prefs.getString("img", ""));
	}
}
