/*
 * Drives PlayerActivity through Robolectric with a channel's sources packed into its launch
 * intent, and checks what second parse and plugin handling leave in private fields, read by
 * reflection. setUp starts the local backend and derives base and host from its URL. Each test
 * opens players through play, which records every controller so tearDown can release each media
 * player and destroy each activity before the server stops and the database closes. parsed, plays
 * and failsOver wait on the player's fields through AppHost.until and follow play on the same
 * player. Plugin tests first arrange the package state, then fetch or plant the apk, then open the
 * player.
 */
package org.melvetor.danmaku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.togic.mediacenter.player.AbsMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.AppHost;
import org.melvetor.danmaku.helper.Constants;
import org.melvetor.danmaku.helper.MD5Utils;
import org.melvetor.danmaku.helper.PluginUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/**
 * Second parse (J15) and the P2P plugin (J16) as the player meets them: a channel's sources in
 * the player's intent, the stand-in backend answering the pages and serving the plugin apk.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondParseTest {
	/**
	 * The value mFirstUrl takes when a parse fails; the failure tests compare against it.
	 */
	private static final String INVALID = "htmlContentInvalid";
	private BackendServer server;
	private Application app;
	private SharedPreferences prefs;
	private String base;
	private String host;
	/**
	 * Every controller play has built, so tearDown can take each one down even when a test fails
	 * midway.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		base = server.base();
		host = base.substring("http://".length());
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(Constants.SHAREPREFERENCE_NAME, 0);
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> controller : controllers) {
			// The media player is released before the lifecycle ends so that no playback work runs
			// on into the next test.
			AbsMediaPlayer mp = field((PlayerActivity) controller.get(), "mMediaPlayer");
			if (mp != null) {
				mp.release();
			}
			controller.pause().stop().destroy();
		}
		// pluginInstallDialog is static, so clearing it keeps one test's dialog from reaching the
		// next test.
		PluginUtils.pluginInstallDialog = null;
		server.stop();
		AppHost.closeDatabase();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(PlayerActivity player, String name) {
		try {
			Field field = PlayerActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(player);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The player on channel tvId with these sources, as the splash or the channel list opens it. A
	 * collection while a parse's reply waits for the main thread must lose no reply.
	 */
	private PlayerActivity play(int tvId, String... urls) throws Exception {
		// urls must hold at least one element. The first goes into the playlist and the rest into
		// "secondurl" as JSON array text; with a single url that array is empty.
		JSONArray second = new JSONArray(Arrays.asList(urls).subList(1, urls.length));
		Intent intent = new Intent(app, PlayerActivity.class).putExtra("selected", 0)
				.putExtra("playlist", new ArrayList<String>(Arrays.asList(urls[0]))).putExtra("tvname", "频道")
				.putExtra("tvtitle", "节目").putExtra("isfavourite", false).putExtra("tvid", tvId)
				.putExtra("secondurl", second.toString()).putExtra("filtertype", 0).putExtra("channeltype", 1)
				.putExtra("starttime", 0L).putExtra("endtime", 0L).putExtra("path", "");
		ActivityController<?> controller = Robolectric.buildActivity(PlayerActivity.class, intent).create();
		controllers.add(controller);
		// The sleep and the explicit collection come between create and the rest of the lifecycle,
		// so a parse reply still queued for the main thread must survive a garbage collection.
		Thread.sleep(300);
		System.gc();
		controller.start().postCreate(null).resume().visible();
		return (PlayerActivity) controller.get();
	}

	/** Waits for the parse's answer, which the player keeps for its surface, and returns it. */
	private static String parsed(final PlayerActivity player, final String url) throws Exception {
		// Waits until mFirstUrl differs from the source it started as. The result of until is
		// ignored, so on a timeout the unchanged url is returned and the caller's assertEquals
		// reports it.
		AppHost.until(() -> !url.equals(field(player, "mFirstUrl")));
		return field(player, "mFirstUrl");
	}

	/** The surface comes up and its player buffers the whole stream of the first source. */
	private static void plays(PlayerActivity player, int tvId) throws Exception {
		AppHost.createSurfaces(player.getWindow().getDecorView());
		// Reaching the channel with the playlist index still 0 means the first source played and
		// no failover happened.
		assertTrue(AppHost.until(() -> (Integer) field(player, "currentTVID") == tvId));
		assertEquals(0, (int) field(player, "mPlayListSelected"));
	}

	/** The invalid source fails in the player, which moves on to the next one, and only once. */
	private static void failsOver(PlayerActivity player) throws Exception {
		AppHost.createSurfaces(player.getWindow().getDecorView());
		assertTrue(AppHost.until(() -> (Integer) field(player, "mPlayListSelected") == 1));
		// A further second of run time, then the index must still be 1, so a second failover would
		// show up as index 2.
		AppHost.run(1000);
		assertEquals(1, (int) field(player, "mPlayListSelected"));
		assertEquals("当前源失效，切换到下一源", AppHost.latestToast());
		assertNull(AppHost.dialog());
	}

	@Test
	public void pageSchemesResolveToTheStreamThatPlays() throws Exception {
		// Each pair holds a page url and the channel id whose stream that page resolves to. The
		// first case, page /cntv/104, must parse to base + "/live/104.m3u8". The backup source is
		// the same for every case.
		String[][] cases = { { "cntvhtml://" + base + "/cntv/104", "104" }, { "letvhtml://" + base + "/letv/105", "105" },
				{ "rtmphtml://" + base + "/rtmp/107", "107" }, { "tvnow://" + base + "/lunbo/108", "108" } };
		for (String[] c : cases) {
			PlayerActivity player = play(Integer.parseInt(c[1]), c[0], base + "/live/101.m3u8");
			assertEquals(c[0], base + "/live/" + c[1] + ".m3u8", parsed(player, c[0]));
			plays(player, Integer.parseInt(c[1]));
		}
	}

	@Test
	public void hftvAsksTheOnlineHeaderAndRenewsTheTokenTime() throws Exception {
		// Writes the header into the online config preferences so that the player sends its hftv
		// request to the local server's apply endpoint.
		app.getSharedPreferences("umeng_online_config", 0).edit()
				.putString("hftv_url_header", base + "/hftv/apply?VideoId=").commit();
		PlayerActivity player = play(109, "hftvhtml://109", base + "/live/101.m3u8");
		String url = parsed(player, "hftvhtml://109");
		// The parsed url must look like base/hftv/live/<token>,109.m3u8. Group 1 captures the
		// token, which is Base64 text decoded on the next line.
		Matcher m = Pattern.compile(Pattern.quote(base + "/hftv/live/") + "(\\w+),109\\.m3u8").matcher(url);
		assertTrue(url, m.matches());
		String token = new String(Base64.decode(m.group(1), Base64.DEFAULT));
		// a 24-hour clock: 00:00:30 is nn_begin=235930 of the day before, never 24xxxx
		assertTrue(token, token.matches("nn_day=\\d{8}&nn_begin=([01]\\d|2[0-3])[0-5]\\d[0-5]\\d&id=109&*"));
		plays(player, 109);
	}

	@Test
	public void unreadableOrFailedRepliesEndInvalidAndMoveToTheNextSource() throws Exception {
		String[] urls = { "cntvhtml://" + base + "/letv/104", // JSON without hls_url
				"letvhtml://" + base + "/rtmp/105", // not JSON
				"tvnow://" + base + "/cntv/108", // no data array
				"rtmphtml://" + base + "/rtmp/999", // not found
				"letvhtml://" + base + "/letv/999" }; // not found, reported as the parser's error
		for (String url : urls) {
			// Every case uses channel 104 with a playable second source, so failOver lands on a
			// working stream.
			PlayerActivity player = play(104, url, base + "/live/104.m3u8");
			assertEquals(url, INVALID, parsed(player, url));
			failsOver(player);
		}
	}

	private File apk() {
		// The download location of the plugin apk in external storage. Some tests write here
		// directly to plant an existing file.
		return new File(Environment.getExternalStorageDirectory(), "plugin_letv5_p2p.tmp");
	}

	/** At start the splash allows the install dialog and downloads the plugin apk. */
	private void splashFetchesThePlugin() throws Exception {
		PluginUtils.setShowLetv5P2PPluginInstallDialog(true);
		PluginUtils.fetchEvvovoPlugin(app, prefs);
		// The server serves the apk built under target, so a matching length at the download path
		// means the download has finished.
		long size = new File("target/plugin_letv5_p2p.apk").length();
		assertTrue(AppHost.until(() -> apk().length() == size));
	}

	/** As on a device, the plugin's service can't be bound while its package is not installed. */
	private void pluginNotInstalled() {
		// Declaring the service unbindable makes binding fail the way it does when the package is
		// absent.
		shadowOf(app).declareComponentUnbindable(new ComponentName(PluginUtils.getLetv5P2PPluginPackageName(),
				"com.letv.android.letvlive.LetvP2PService"));
	}

	private PlayerActivity playLetv5() throws Exception {
		// The letv5 source comes first and the letv1 source second, both pointing at
		// /live/114.m3u8 on the local host.
		return play(114, "letv5://" + host + "/live/114.m3u8", "letv1://" + host + "/live/114.m3u8");
	}

	@Test
	public void installDialogOkStartsTheInstallerAndStoresTheApkMd5() throws Exception {
		pluginNotInstalled();
		splashFetchesThePlugin();
		PlayerActivity player = playLetv5();
		assertTrue(AppHost.until(() -> AppHost.dialog() != null));
		assertTrue(AppHost.dialog(), AppHost.dialog().startsWith("安装P2P插件"));
		// Clicking OK must start the installer on the downloaded file and record that file's md5,
		// upper-cased, under plugin_letv5_p2p_apk_md5.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertTrue(AppHost.until(() -> prefs.contains("plugin_letv5_p2p_apk_md5")));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk()), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(MD5Utils.getFileMD5String(apk()).toUpperCase(), prefs.getString("plugin_letv5_p2p_apk_md5", ""));
		// the parse waits for the installed plugin
		assertEquals("letv5://" + host + "/live/114.m3u8", field(player, "mFirstUrl"));
	}

	@Test
	public void aFileAtThePluginPathThatIsNoApkIsOfferedForInstallButNeverAsAnUpdate() throws Exception {
		apk().getParentFile().mkdirs();
		// A non-apk file is planted at the plugin path without any fetch. The dialog must still
		// offer an install, while a later start with the plugin installed must not offer it as an
		// update.
		Files.write(apk().toPath(), "old plugin".getBytes());
		pluginNotInstalled();
		PluginUtils.setShowLetv5P2PPluginInstallDialog(true);
		playLetv5();
		assertTrue(AppHost.until(() -> AppHost.dialog() != null));
		assertTrue(AppHost.dialog(), AppHost.dialog().startsWith("安装P2P插件"));
		ShadowDialog.getLatestDialog().cancel();
		// After the dialog is cancelled, the plugin is marked installed, so the next player's
		// letv5 parse can resolve to the plain stream.
		AppHost.installPlugin();
		PluginUtils.setShowLetv5P2PPluginInstallDialog(true);
		PlayerActivity player = playLetv5();
		assertEquals(base + "/live/114.m3u8", parsed(player, "letv5://" + host + "/live/114.m3u8"));
		assertNull(AppHost.dialog());
	}

	@Test
	public void withoutTheApkOrWhenTheDialogIsClosedTheParseMovesToTheNextSource() throws Exception {
		pluginNotInstalled();
		// way 0 has no apk and expects no dialog. way 1 fetches the apk and closes the dialog with
		// its close button. way 2 reuses that apk and cancels the dialog. Each way must end
		// INVALID and fail over.
		for (int way = 0; way < 3; way++) {
			if (way == 1) {
				splashFetchesThePlugin();
			}
			PluginUtils.setShowLetv5P2PPluginInstallDialog(true); // as a click on the channel does
			PlayerActivity player = playLetv5();
			if (way > 0) {
				assertTrue(AppHost.until(() -> AppHost.dialog() != null));
				if (way == 1) {
					ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).performClick();
				} else {
					ShadowDialog.getLatestDialog().cancel();
				}
			}
			assertEquals(INVALID, parsed(player, "letv5://" + host + "/live/114.m3u8"));
			failsOver(player);
		}
	}

	@Test
	public void anOlderPluginIsOfferedTheUpdateWhileItsServiceBuildsThePlayedUrl() throws Exception {
		splashFetchesThePlugin();
		AppHost.installPlugin();
		PackageInfo older = new PackageInfo();
		older.packageName = PluginUtils.getLetv5P2PPluginPackageName();
		older.versionCode = 1;
		// A package of versionCode 1 under the plugin's name, installed after installPlugin, makes
		// the dialog offer an update rather than an install.
		shadowOf(app.getPackageManager()).installPackage(older);
		PlayerActivity player = playLetv5();
		assertTrue(AppHost.until(() -> AppHost.dialog() != null));
		assertTrue(AppHost.dialog(), AppHost.dialog().startsWith("更新P2P插件"));
		// The parse does not wait for that update: the installed service already turns the letv5
		// url into the local stream.
		assertEquals(base + "/live/114.m3u8", parsed(player, "letv5://" + host + "/live/114.m3u8"));
		plays(player, 114);
		// the P2P urls LeService knows are rewritten before they are played
		assertEquals(base + "/live/114.m3u8", field(play(114, "letv1://" + host + "/live/114.m3u8"), "mFirstUrl"));
	}
}
