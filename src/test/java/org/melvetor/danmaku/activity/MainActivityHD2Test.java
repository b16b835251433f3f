/*
 * Robolectric tests of MainActivityHD2 against a local backend that AppHost starts before each
 * test and stops after it, together with closing the database. The first test checks that a sync
 * fills the tiles and their reflections, runs the flip animation and sets the status clock and
 * wifi icon. It then toggles the decode setting and follows a tile click into the player, which
 * picks its surface from that setting. The second test compares the weather lookup by area under a
 * Chinese default locale with the lookup by city under a US locale. The third stops the server and
 * checks that a tile click starts nothing and that no thread throws.
 */
package org.melvetor.danmaku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.evvovo.fungolivehd.aliyun.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.AppHost;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.helper.Constants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHD2Test {
	/**
	 * Started in setUp and stopped in tearDown; base() gives the URL prefix that playlist extras
	 * are compared against.
	 */
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// The Robolectric application that owns the preferences, databases and the record of
		// started activities read by the tests.
		app = RuntimeEnvironment.getApplication();
		// flips left running by an earlier test would keep new ones from getting frames
		ValueAnimator.clearAllAnimations();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		AppHost.closeDatabase();
	}

	/**
	 * Casts the found view to TextView, so an id that names any other view type throws
	 * ClassCastException here.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads, through Robolectric's shadow, the drawable resource an ImageView's current drawable
	 * was created from, so it can be compared with R.drawable ids.
	 */
	static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void syncFillsTheTilesAndSettingsDecodeModeReachesThePlayer() throws Exception {
		// A 25 % signal is the level expected to show the normal2 icon checked at the end of this
		// block.
		ShadowWifiManager.setSignalLevelInPercent(0.25f);
		// The channel table starts empty, so any tile text seen below must have come from this
		// sync.
		assertEquals(0, OpenHelperManager.getHelper(app, DBHelper.class).getChannelDao().countOf());
		Activity a = Robolectric.buildActivity(MainActivityHD2.class).setup().get();
		// Polls app time until the first and fourth reflections both have drawables, which happens
		// only after the images have loaded.
		assertTrue(AppHost.until(() -> ((ImageView) a.findViewById(R.id.reflect1)).getDrawable() != null
				&& ((ImageView) a.findViewById(R.id.reflect4)).getDrawable() != null));
		assertEquals("00 CCTV-1 综合", text(a, R.id.text1));
		assertEquals("11 江苏卫视", text(a, R.id.text12));
		BitmapDrawable pic = (BitmapDrawable) ((ImageView) a.findViewById(R.id.pic9)).getDrawable();
		BitmapDrawable reflection = (BitmapDrawable) ((ImageView) a.findViewById(R.id.reflect1)).getDrawable();
		// A reflection bitmap is half the height of a tile picture; integer division means an odd
		// height of 301 expects 150.
		assertEquals(pic.getBitmap().getHeight() / 2, reflection.getBitmap().getHeight());
		// The flip animation ends at a rotation of exactly 360, which is why setUp clears
		// animations left over from earlier tests.
		assertTrue(AppHost.until(() -> a.findViewById(R.id.view1).getRotationX() == 360f));
		assertTrue(text(a, R.id.main_time).matches("\\d\\d:\\d\\d"));
		assertEquals(R.drawable.normal2, icon(a, R.id.wifipic));

		// Focusing the settings tab swaps the areas: settings become visible and the main area
		// invisible rather than gone.
		a.findViewById(R.id.settings_tab).requestFocus();
		assertEquals(View.VISIBLE, a.findViewById(R.id.settingArea).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.mainarea).getVisibility());
		assertEquals("软解优先", text(a, R.id.context_view));
		a.findViewById(R.id.decodearea).requestFocus();
		// DPAD_RIGHT on the focused decode row switches the label from 软解优先 to 硬解优先.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("硬解优先", text(a, R.id.context_view));
		// The default of true makes this fail if the key was never written, so it proves the
		// toggle stored false.
		assertFalse(app.getSharedPreferences(Constants.SHAREPREFERENCE_NAME, 0).getBoolean("decodemode", true));
		// BACK from the settings returns to the main area instead of finishing the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, a.findViewById(R.id.mainarea).getVisibility());
		assertFalse(a.isFinishing());

		// view2 maps to channel 102, whose only source in the playlist extra is the /gone/ URL.
		a.findViewById(R.id.view2).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(102, intent.getIntExtra("tvid", 0));
		assertEquals(Arrays.asList(server.base() + "/gone/102.m3u8"), intent.getStringArrayListExtra("playlist"));
		// With decodemode stored as false, the player shows the platform surface and hides the VLC
		// one.
		Activity player = AppHost.start(intent).get();
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_surface_def).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.player_surface_vlc).getVisibility());
	}

	@Test
	public void weatherComesByAreaInChinaAndByCityElsewhere() throws Exception {
		// The default locale is read when the activity is set up, so it has to be set before
		// buildActivity.
		Locale.setDefault(Locale.CHINA);
		Activity cn = Robolectric.buildActivity(MainActivityHD2.class).setup().get();
		assertTrue(AppHost.until(() -> text(cn, R.id.cityname).length() > 0));
		assertEquals("海淀", text(cn, R.id.cityname));
		assertEquals("8℃~-3℃", text(cn, R.id.temptext));
		assertEquals(R.drawable.cloudy03, icon(cn, R.id.weatherpic));
		// A non-empty weather.db file shows the Chinese path wrote its database.
		assertTrue(app.getDatabasePath("weather.db").length() > 0);

		// The second activity is built under the US locale, which takes the city lookup instead.
		Locale.setDefault(Locale.US);
		Activity en = Robolectric.buildActivity(MainActivityHD2.class).setup().get();
		assertTrue(AppHost.until(() -> text(en, R.id.cityname).length() > 0));
		assertEquals("London", text(en, R.id.cityname));
		assertEquals("6℃~12℃", text(en, R.id.temptext));
		assertEquals(R.drawable.h_rain03, icon(en, R.id.weatherpic));
		// The code returned for the city is kept under yahoocode in the activity's own PREF_NAME
		// file, not in the Constants.SHAREPREFERENCE_NAME file.
		assertEquals("44418", app.getSharedPreferences(MainActivityHD2.PREF_NAME, 0).getString("yahoocode", ""));
	}

	@Test
	public void withoutTheBackendNeitherATileNorTheWeatherThreadFails() throws Exception {
		// Stopped before the activity starts, so every request it makes fails.
		server.stop();
		// Synchronized because the handler is called from whichever background thread throws.
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Records uncaught exceptions from any thread instead of letting them end the run; the
		// finally block puts back the previous handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			Locale.setDefault(Locale.US); // no location, so no city is found
			Activity a = Robolectric.buildActivity(MainActivityHD2.class).setup().get();
			// Two seconds of app time let the failing requests and the weather thread finish.
			AppHost.run(2000);
			a.findViewById(R.id.view1).performClick(); // no channel stored for it
			// No channel row exists for view1, so the click must start no activity.
			assertNull(shadowOf(app).getNextStartedActivity());
			assertEquals("", text(a, R.id.cityname));
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
