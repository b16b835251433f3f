/*
 * Runs SplashActivity against the local backend server and checks what it stores and which player
 * intent it starts. startSplash starts the activity and waits until either a started activity or a
 * dialog appears, then takes the next started intent; started only peeks at it. Tests that need a
 * failing network stop the server and set it to null so that tearDown skips it. Tests that point
 * the static Constants URLs elsewhere restore them in finally blocks. The plugin test also runs
 * its own HttpServer, which shapes its metadata and apk replies by request path.
 */
package org.melvetor.danmaku.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.evvovo.fungolivehd.aliyun.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.AppHost;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.db.ItemBean;
import org.melvetor.danmaku.helper.Constants;
import org.melvetor.danmaku.helper.MD5Utils;
import org.melvetor.danmaku.helper.PluginUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private BackendServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.stop();
		}
		AppHost.closeDatabase();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(Constants.SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** Starts the splash and returns the player intent it sends, or null when none comes. */
	private Intent startSplash() throws Exception {
		AppHost.start(new Intent(app, SplashActivity.class));
		// The result of until is ignored. If nothing starts, getNextStartedActivity returns null,
		// which is the "none comes" case. Taking the intent also removes it, so a later call sees
		// only newer starts.
		AppHost.until(() -> started() != null || AppHost.dialog() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Intent started() {
		// Peeking leaves the intent queued, so a wait condition can test for it without consuming
		// it.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	@Test
	public void startDownloadsBothListsAndOpensPlayerOnFirstHotChannel() throws Exception {
		Intent intent = startSplash();
		DBHelper helper = OpenHelperManager.getHelper(app, DBHelper.class);
		// Counts above 12 and above 5 show that both lists were downloaded into their tables.
		assertTrue(helper.getChannelDao().countOf() > 12);
		assertTrue(helper.getContiesDao().countOf() > 5);
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(101, intent.getIntExtra("tvid", 0));
		assertEquals("CCTV-1 综合", intent.getStringExtra("tvname"));
		// The playlist's first entry must be the stored row's stream url, so the intent is built
		// from the database.
		assertEquals(helper.getChannelDao().queryForId(101).getStream_url(),
				((ArrayList<?>) intent.getSerializableExtra("playlist")).get(0));
		assertEquals(1, intent.getIntExtra("channeltype", 0));
		// the box flavour (UMENG_CHANNEL aliyun) decodes in hardware
		assertFalse(prefs().getBoolean("decodemode", true));
	}

	@Test
	public void aLaterStartStoresTheListItDownloads() throws Exception {
		startSplash();
		Dao<ItemBean, Integer> channels = OpenHelperManager.getHelper(app, DBHelper.class).getChannelDao();
		ItemBean stored = channels.queryForId(101);
		// The stored row is renamed, and the next start must overwrite it with the downloaded
		// name.
		stored.setTvName("renamed since");
		channels.update(stored);
		assertEquals("CCTV-1 综合", startSplash().getStringExtra("tvname"));
	}

	@Test
	public void savedLastChannelIsOpenedAndServerFailureOffersThePlayer() throws Exception {
		startSplash();
		// Channel 105 with type 3 is saved before the server stops. The second start then shows
		// the network error dialog, whose positive button must open that channel with the type
		// passed as filtertype.
		prefs().edit().putInt("lastChannel", 105).putInt("lastType", 3).commit();
		server.stop();
		server = null;
		startSplash();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("网络错误", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(105, intent.getIntExtra("tvid", 0));
		assertEquals(3, intent.getIntExtra("filtertype", 0));
	}

	@Test
	public void aFailedDownloadNeitherEndsOnAnEmptyTableNorHoldsTheStart() throws Exception {
		server.stop();
		AppHost.start(new Intent(app, SplashActivity.class));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs queued work for 100 ms so that anything the button click scheduled would have
		// started by now.
		AppHost.run(100);
		assertNull(started()); // no channel stored yet, so nothing to open
		server = AppHost.startServer();
		String conties = Constants.URL_STRING_CONTIES;
		try {
			// Only the local list's URL points at a path the server does not serve. The channel
			// list still downloads, so the player opens on 101.
			Constants.URL_STRING_CONTIES = server.base() + "/gone/conties";
			assertEquals(101, startSplash().getIntExtra("tvid", 0)); // the local list failed
		} finally {
			Constants.URL_STRING_CONTIES = conties;
		}
	}

	@Test
	public void leavingTheSplashDropsTheOpeningThatItHadQueued() throws Exception {
		ActivityController<?> splash = AppHost.start(new Intent(app, SplashActivity.class));
		ImageView pic = (ImageView) splash.get().findViewById(R.id.splash_pic);
		// Waiting for the splash picture means the activity has reached the point where the player
		// opening is queued. Destroying it then and running 2 s must start nothing.
		assertTrue(AppHost.until(() -> shadowOf(pic.getDrawable()).getCreatedFromResId() == R.drawable.splash_huanshi));
		splash.pause().stop().destroy();
		AppHost.run(2000);
		assertNull(started());
	}

	@Test
	public void pluginApkIsDownloadedOnlyWhenItsMd5Differs() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "plugin_letv5_p2p.tmp");
		apk.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(apk);
		out.write("old plugin".getBytes());
		out.close();
		// The md5 of the apk the backend serves, which the plugin metadata names.
		String served = MD5Utils.getFileMD5String(new File("target/plugin_letv5_p2p.apk"));
		PluginUtils.fetchEvvovoPlugin(app, prefs());
		// The planted file's md5 differs from the served one, so the fetch replaces it. The length
		// check sees the download begin, and the extra second lets it finish.
		assertTrue(AppHost.until(() -> apk.length() > 100));
		AppHost.run(1000);
		assertEquals(served, MD5Utils.getFileMD5String(apk));
		// A marked modification time of 1000 lets the test tell an untouched file from a rewritten
		// one.
		apk.setLastModified(1000);
		PluginUtils.fetchEvvovoPlugin(app, prefs());
		AppHost.run(3000);
		assertEquals(1000, apk.lastModified());
		// an apk of another md5 than the metadata names, or one whose download breaks off, replaces
		// nothing
		byte[] apkBytes = Files.readAllBytes(new File("target/plugin_letv5_p2p.apk").toPath());
		// Port 0 on loopback lets the system pick a free port, which the at line reads back.
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String at = "http://127.0.0.1:" + host.getAddress().getPort();
		AtomicInteger apks = new AtomicInteger();
		// Paths starting with /apk get the apk bytes. Any other path gets metadata whose link is
		// at + "/apk" + that path. For a path ending in cut, the metadata names the served md5 but
		// the apk body stops halfway with an IOException. Otherwise it names a fixed md5 that
		// differs from the served one.
		host.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean cut = path.endsWith("cut"), apkAsked = path.startsWith("/apk");
			byte[] body = apkAsked ? apkBytes : String.format("{\"letv5_p2p_apk\":{\"md5\":\"%s\",\"link\":\"%s\"}}",
					cut ? served.toUpperCase() : "0123456789ABCDEF0123456789ABCDEF", at + "/apk" + path).getBytes();
			// Length 0 sends a chunked body, so a body cut short is not caught by a declared
			// length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body, 0, cut && apkAsked ? body.length / 2 : body.length);
			exchange.getResponseBody().flush();
			if (apkAsked) {
				// Counts apk requests so the test can wait for each download attempt.
				apks.incrementAndGet();
			}
			if (apkAsked && cut) {
				throw new IOException("connection lost"); // the server closes the connection midway
			}
			exchange.close();
		});
		host.start();
		String meta = Constants.URL_PLUGIN_META;
		try {
			Constants.URL_PLUGIN_META = at + "/tampered?";
			PluginUtils.fetchEvvovoPlugin(app, prefs());
			assertTrue(AppHost.until(() -> apks.get() == 1));
			AppHost.run(1000);
			// The time is still 1000, so the apk whose md5 mismatched the metadata replaced
			// nothing.
			assertEquals(1000, apk.lastModified());
			// The old content is restored so the cut download's outcome shows in the file's bytes.
			out = new FileOutputStream(apk);
			out.write("old plugin".getBytes());
			out.close();
			Constants.URL_PLUGIN_META = at + "/cut?";
			PluginUtils.fetchEvvovoPlugin(app, prefs());
			assertTrue(AppHost.until(() -> apks.get() == 2));
			AppHost.run(1000);
			assertEquals("old plugin", new String(Files.readAllBytes(apk.toPath())));
		} finally {
			Constants.URL_PLUGIN_META = meta;
			host.stop(0);
		}
	}

	@Test
	public void onlineParametersReplaceSpecialChannelsAndMoney() throws Exception {
		app.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).edit()
				.putString("special_channel", "7|8|9").putString("special_channel_money", "1|2|3")
				.putString("enough_money", "many").commit();
		server.stop();
		server = null;
		// With the server stopped, only the stored online parameters apply: the two lists are
		// split on "|", and the non-numeric enough_money leaves max_money at 50.
		AppHost.start(new Intent(app, SplashActivity.class));
		assertArrayEquals(new String[] {"7", "8", "9"}, Constants.channelList.toArray());
		assertArrayEquals(new String[] {"1", "2", "3"}, Constants.moneyList.toArray());
		assertEquals(50, Constants.max_money);
		app.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).edit()
				.putString("special_channel", "").putString("enough_money", "80").commit();
		// An empty special_channel falls back to the list split from SPECIAL_CHANNEL, and "80" is
		// read as a number.
		AppHost.start(new Intent(app, SplashActivity.class));
		assertEquals(Constants.SPECIAL_CHANNEL.split("\\|").length, Constants.channelList.size());
		assertEquals(80, Constants.max_money);
	}
}
