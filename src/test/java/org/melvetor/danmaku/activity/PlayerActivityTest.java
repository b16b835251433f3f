/*
 * Robolectric tests of PlayerActivity, each reached through SplashActivity: the tests write
 * lastChannel, lastType and other preferences, let the splash store the channel lists and take the
 * intent it starts. Helpers read private player fields by reflection, send key down/up pairs, read
 * list rows and wait in app time for a condition. The tests cover both decode modes, source
 * failover, the programme guide, the category and channel panels, local channels, favourites,
 * history, gestures, the five-minute refresh, surface loss and VIEW intents. Every player started
 * goes into a list so tearDown can release its media player before the server stops and the
 * database closes.
 */
package org.melvetor.danmaku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.togic.mediacenter.player.AbsMediaPlayer;
import com.togic.mediacenter.player.DefMediaPlayer;
import com.togic.mediacenter.player.VlcMediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.evvovo.fungolivehd.aliyun.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.AppHost;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.db.ItemBean;
import org.melvetor.danmaku.db.ModeItem;
import org.melvetor.danmaku.helper.Constants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/**
 * The player as the app reaches it: the splash stores the stand-in backend's lists and sends the
 * player its intent for the saved channel and filter type.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private BackendServer server;
	private Application app;
	private SharedPreferences prefs;
	private DBHelper db;
	private ActivityController<?> controller;
	/**
	 * Every player a test started, so tearDown can release each one's media player, including
	 * those from earlier starts in the same test.
	 */
	private final List<PlayerActivity> players = new ArrayList<PlayerActivity>();

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(Constants.SHAREPREFERENCE_NAME, 0);
		// The same ORMLite helper the app uses, so tests can read and change the rows it stores.
		db = OpenHelperManager.getHelper(app, DBHelper.class);
	}

	/** Ends the players' streams and closes the database, which ORMLite would keep for the next test. */
	@After
	public void tearDown() throws Exception {
		for (PlayerActivity player : players) {
			// mMediaPlayer is null for a player that never began playing, hence the check before
			// release.
			if (mp(player) != null) {
				mp(player).release();
			}
		}
		server.stop();
		AppHost.closeDatabase();
	}

	/** The intent the splash sends once it has stored the lists. */
	private Intent fromSplash() throws Exception {
		AppHost.start(new Intent(app, SplashActivity.class));
		Intent next = null;
		// Up to 300 rounds of 100 ms, or 30 s of app time, for the splash to store the lists and
		// start its next activity.
		for (int i = 0; i < 300 && next == null; i++) {
			AppHost.run(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(next);
		return next;
	}

	private PlayerActivity start(Intent intent) throws Exception {
		// Kept in a field so tests can later drive pause, stop, restart and destroy on the latest
		// player.
		controller = AppHost.start(intent);
		PlayerActivity player = (PlayerActivity) controller.get();
		players.add(player);
		// Surfaces are created by hand so the player's surface callbacks fire and playback can
		// begin.
		AppHost.createSurfaces(player.getWindow().getDecorView());
		return player;
	}

	private PlayerActivity player(int lastChannel, int lastType) throws Exception {
		// Written before the splash runs, because it puts these saved values into the intent it
		// sends.
		prefs.edit().putInt("lastChannel", lastChannel).putInt("lastType", lastType).commit();
		return start(fromSplash());
	}

	/** Runs app time until the check holds, for about ten seconds of real time at most. */
	private static void until(Callable<Boolean> check) throws Exception {
		// Up to 400 steps of 250 ms of app time; the final assertion fails the test when the check
		// never held.
		for (int i = 0; i < 400 && !check.call(); i++) {
			AppHost.run(250);
		}
		assertTrue(check.call());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(PlayerActivity player, String name) throws Exception {
		// getDeclaredField looks only at PlayerActivity itself, so a field inherited from a
		// superclass would throw NoSuchFieldException.
		Field field = PlayerActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		// The cast is unchecked: a field of another type fails with ClassCastException at the
		// caller's assignment.
		return (T) field.get(player);
	}

	private static AbsMediaPlayer mp(PlayerActivity player) throws Exception {
		return field(player, "mMediaPlayer");
	}

	private static boolean playing(PlayerActivity player) throws Exception {
		return mp(player) != null && mp(player).isPlaying();
	}

	private static int tvId(PlayerActivity player) throws Exception {
		return (Integer) field(player, "mTVID");
	}

	private static void key(PlayerActivity player, int code) {
		// Both the down and the up event are sent, so a handler acting on either one sees the key.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static String text(PlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static boolean shown(PlayerActivity player, int id) {
		return player.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int background(PlayerActivity player, int id) {
		return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static List<String> names(PlayerActivity player, int listId) {
		ListView list = (ListView) player.findViewById(listId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// ModeItem rows give their tvName; any other item is cast to String, and a non-String
			// would throw.
			names.add(item instanceof ModeItem ? ((ModeItem) item).getTvName() : (String) item);
		}
		return names;
	}

	/**
	 * Clicks with no view, passing the position as the item id as well.
	 */
	private static void click(PlayerActivity player, int listId, int position) {
		((ListView) player.findViewById(listId)).performItemClick(null, position, position);
	}

	@Test
	public void playsInEitherDecodeModeAndReloadsOnCompletion() throws Exception {
		// One intent serves both players; the decode preference is read when each player starts,
		// not when the intent is made.
		Intent intent = fromSplash();
		// The box build turns soft decode off: the platform player on its own surface.
		final PlayerActivity hard = start(intent);
		assertTrue(shown(hard, R.id.player_surface_def));
		assertFalse(shown(hard, R.id.player_surface_vlc));
		until(() -> playing(hard));
		assertTrue(mp(hard) instanceof DefMediaPlayer);

		// With decodemode true the next player uses the VLC surface and player.
		prefs.edit().putBoolean("decodemode", true).commit();
		final PlayerActivity soft = start(intent);
		assertTrue(shown(soft, R.id.player_surface_vlc));
		until(() -> shown(soft, R.id.buffer_percent));
		// While buffering, the label shows a percentage such as 正在缓冲：40%.
		assertTrue(text(soft, R.id.buffer_percent).matches("正在缓冲：\\d+%"));
		until(() -> playing(soft));
		// Kept to tell a replacement player apart from this one.
		final AbsMediaPlayer first = mp(soft);
		assertTrue(first instanceof VlcMediaPlayer);
		// The stream ends after about ten seconds: the same source plays again in a new player.
		until(() -> mp(soft) != first && playing(soft));
		// Still index 0: the replay used the same first source instead of failing over to the
		// next.
		assertEquals(0, (int) (Integer) field(soft, "mPlayListSelected"));
	}

	@Test
	public void failsOverWithAToastThenOffersToStayOrQuit() throws Exception {
		PlayerActivity player = player(113, 0); // 东方卫视: both sources are gone
		// The dialog appears only after every source has failed.
		until(() -> AppHost.dialog() != null);
		assertTrue(AppHost.latestToast().contains("当前源失效，切换到下一源"));
		// Index 1 is the second and last of the two sources, so failover moved once before the
		// dialog.
		assertEquals(1, (int) (Integer) field(player, "mPlayListSelected"));
		assertTrue(AppHost.dialog().startsWith("无法播放"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// 50 ms of app time let the negative button's work run before the check.
		AppHost.run(50);
		assertTrue(player.isFinishing());
	}

	@Test
	public void failoverPlaysTheLastSourceWhenTheOthersFail() throws Exception {
		// Written before the splash so its intent names 111.
		prefs.edit().putInt("lastChannel", 111).commit(); // 浙江卫视: two gone, then a live one
		Intent intent = fromSplash();
		// Written after the intent is built but before the player starts, which is when it is
		// read.
		prefs.edit().putBoolean("decodemode", true).commit(); // the VLC player's error branch
		final PlayerActivity player = start(intent);
		until(() -> playing(player));
		// Index 2 of 3 sources: the two gone ones failed and the last plays, with no dialog shown.
		assertEquals(2, (int) (Integer) field(player, "mPlayListSelected"));
		assertEquals(3, (int) (Integer) field(player, "numofUris"));
		assertNull(AppHost.dialog());
	}

	@Test
	public void guideShowsNowAndNextAndNoInfoForABlankPath() throws Exception {
		final PlayerActivity player = player(101, 0);
		// 正在加载... is the placeholder until the guide request has been answered.
		until(() -> !text(player, R.id.info_now).equals("正在加载..."));
		assertTrue(text(player, R.id.info_now).matches("正在播出： \\d\\d:\\d\\d \\S+"));
		assertTrue(text(player, R.id.info_next).matches("即将播出： \\d\\d:\\d\\d \\S+"));
		click(player, R.id.channellist, 11); // 江苏卫视 has no guide path
		assertEquals("正在播出：暂无信息", text(player, R.id.info_now));
		assertEquals("即将播出：暂无信息", text(player, R.id.info_next));
	}

	/**
	 * Builds one guide entry as JSON with keys t, st, et and showTime, where showTime is the title
	 * followed by 点.
	 */
	private static String programme(String title, long start, long end) {
		return "{\"t\":\"" + title + "\",\"st\":" + start + ",\"et\":" + end + ",\"showTime\":\"" + title + "点\"}";
	}

	@Test
	public void guideTakesTheEntryOnAirAndTheOneAfterIt() throws Exception {
		final PlayerActivity player = player(101, 0);
		until(() -> !text(player, R.id.info_now).equals("正在加载..."));
		// The player's own current time, so the entries below line up with the clock it compares
		// them against.
		long now = field(player, "mCurrentTime");
		// The guide response handler, fed JSON directly below without a network request.
		AsyncHttpResponseHandler guide = field(player, "asyncChannelResponseHandlerNew");
		// Entry 7 runs from now-900 to now+2700, so 900 of its 3600 have passed, and entry 8
		// follows it.
		guide.onSuccess("[" + programme("6", now - 7200, now - 900) + "," + programme("7", now - 900, now + 2700) + ","
				+ programme("8", now + 2700, now + 6300) + "]");
		// 900 / 3600 gives the 25 % progress checked on the next line.
		assertEquals("正在播出： 7点 7 | 即将播出： 8点 8", text(player, R.id.info_now) + " | " + text(player, R.id.info_next));
		assertEquals(25, ((ProgressBar) player.findViewById(R.id.progress_bar_hd)).getProgress());
		// The last entry on air has no next one, and the bar shows half.
		guide.onSuccess("[" + programme("6", now - 7200, now - 900) + "," + programme("7", now - 900, now + 2700) + "]");
		assertEquals("正在播出： 7点 7 | 即将播出： 暂无信息", text(player, R.id.info_now) + " | " + text(player, R.id.info_next));
		assertEquals(50, ((ProgressBar) player.findViewById(R.id.progress_bar_hd)).getProgress());
		// A programme just begun (0 %) shows 5.
		guide.onSuccess("[" + programme("9", now, now + 3600) + "," + programme("10", now + 3600, now + 7200) + "]");
		assertEquals("正在播出： 9点 9 | 即将播出： 10点 10", text(player, R.id.info_now) + " | " + text(player, R.id.info_next));
		assertEquals(5, ((ProgressBar) player.findViewById(R.id.progress_bar_hd)).getProgress());
	}

	@Test
	public void channelPanelChangesCategoryAndPlaysTheClickedChannel() throws Exception {
		final PlayerActivity player = player(101, 0);
		// DPAD_CENTER opens the channel panel on the saved category, 1 热门频道.
		key(player, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(shown(player, R.id.player_channel));
		assertEquals("1 热门频道", text(player, R.id.channel_category));
		player.findViewById(R.id.next_channel).performClick();
		assertEquals("2 央视频道", text(player, R.id.channel_category));
		// DPAD_RIGHT steps the category like next_channel does, and DPAD_LEFT steps it back.
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("3 卫视频道", text(player, R.id.channel_category));
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		// Back from category 1 wraps round to 10 我的收藏.
		player.findViewById(R.id.before_channel).performClick();
		assertEquals("10 我的收藏", text(player, R.id.channel_category));
		player.findViewById(R.id.next_channel).performClick();
		// Two steps on from 10 reach 2, so 10 wraps forward to 1.
		player.findViewById(R.id.next_channel).performClick();
		assertEquals("2 央视频道", text(player, R.id.channel_category));
		// The third channel of 央视 is CCTV-3, channel 103.
		click(player, R.id.channellist, 2);
		assertEquals("CCTV-3 综艺", text(player, R.id.player_tvname));
		until(() -> tvId(player) == 103 && playing(player));
		// Back closes the open panels first, then leaves.
		key(player, KeyEvent.KEYCODE_DPAD_CENTER);
		key(player, KeyEvent.KEYCODE_BACK);
		// One BACK closes the open panels but leaves the activity running.
		assertFalse(shown(player, R.id.player_channel) || shown(player, R.id.player_panel) || player.isFinishing());
		key(player, KeyEvent.KEYCODE_BACK);
		assertTrue(player.isFinishing());
	}

	@Test
	public void dpadZapsAroundTheListAndChangesCategorySkippingEmptyFavourites() throws Exception {
		// Starts on 110 under the saved 卫视 filter, type 2.
		final PlayerActivity player = player(110, 2);
		key(player, KeyEvent.KEYCODE_DPAD_UP); // wraps to the last 卫视 channel
		assertEquals(201, tvId(player));
		key(player, KeyEvent.KEYCODE_DPAD_DOWN); // and back to the first
		assertEquals(110, tvId(player));
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		// Two steps left from 卫视 pass 央视 and reach 热门.
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("1 热门频道", text(player, R.id.channel_category));
		// Left from 热门: the favourites are empty, so 资讯 and its first channel, a tvnow:// one.
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("9 资讯频道", text(player, R.id.channel_category));
		assertEquals("资讯", text(player, R.id.player_title_category));
		// The first 资讯 channel, 108, plays even though its source uses the tvnow scheme.
		until(() -> tvId(player) == 108 && playing(player));
		// RIGHT from 资讯 passes over the empty favourites again and lands on 101.
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(101, tvId(player));
	}

	@Test
	public void categoriesFilterByTagByRatingWithoutInvalidStreams() throws Exception {
		PlayerActivity player = player(110, 2); // saved filter: 卫视
		assertEquals(Arrays.asList("湖南卫视", "浙江卫视", "江苏卫视", "东方卫视", "北京卫视", "凤凰卫视中文台"),
				names(player, R.id.channellist)); // 旅游卫视 is marked invalid
		// Each click moves one category on and rebuilds the list from its filter.
		player.findViewById(R.id.next_channel).performClick();
		assertEquals(Arrays.asList("CCTV-1 综合", "CCTV-5 体育", "湖南卫视", "东方卫视", "CHC高清电影"),
				names(player, R.id.channellist));
		player.findViewById(R.id.next_channel).performClick();
		assertEquals(Arrays.asList("CCTV-2 财经", "第一财经"), names(player, R.id.channellist));
	}

	@Test
	public void localChannelsByProvincePlayAndTheProvinceIsRestored() throws Exception {
		// contiesflag 1 and lastType 10 open the local lists, so the splash intent carries them.
		prefs.edit().putInt("contiesflag", 1).commit();
		prefs.edit().putInt("lastType", 10).commit();
		Intent intent = fromSplash();
		final PlayerActivity player = start(intent);
		// The local layout shows the province list and its sub list in place of the plain channel
		// list.
		assertTrue(shown(player, R.id.contieslistView) && shown(player, R.id.subListView));
		assertFalse(shown(player, R.id.channellist));
		assertEquals("地方频道", text(player, R.id.channel_category));
		// The province shown at first lists these two channels.
		assertEquals(Arrays.asList("上海新闻综合", "上海外语频道"), names(player, R.id.subListView));
		// The third province's channels replace the sub list.
		click(player, R.id.contieslistView, 2);
		assertEquals(Arrays.asList("广东珠江", "广州综合", "深圳都市"), names(player, R.id.subListView));
		click(player, R.id.subListView, 0);
		assertEquals("广东珠江", text(player, R.id.player_tvname));
		// Clicking the first sub list row plays 3201.
		until(() -> tvId(player) == 3201 && playing(player));
		// A new player from the same intent opens on the province chosen last, so the choice is
		// stored.
		PlayerActivity again = start(intent);
		assertEquals(Arrays.asList("广东珠江", "广州综合", "深圳都市"), names(again, R.id.subListView));
	}

	@Test
	public void favouriteToggleListsTheChannelUnderFavourites() throws Exception {
		PlayerActivity player = player(101, 0);
		// The favourite button toggles the channel on: checked icon and a stored row for 101.
		player.findViewById(R.id.favourite).performClick();
		assertEquals(R.drawable.ic_fav_checked, background(player, R.id.favourite));
		assertTrue(db.getFavouriteDao().idExists(101));
		// Back from 热门 reaches the favourites category, which now holds only this channel.
		player.findViewById(R.id.before_channel).performClick();
		assertEquals(Arrays.asList("CCTV-1 综合"), names(player, R.id.channellist));
		player.findViewById(R.id.favourite_settings).performClick(); // the settings row toggles it off
		assertEquals("收藏", text(player, R.id.favourite_settings));
		// The settings row toggles the same row off and its label returns to 收藏.
		assertFalse(db.getFavouriteDao().idExists(101));
	}

	@Test
	public void favouriteTableFollowsTheChannelType() throws Exception {
		PlayerActivity player = player(101, 10);
		// Stored in the favourite table because 101 is a main channel.
		player.findViewById(R.id.favourite).performClick(); // a main channel
		click(player, R.id.subListView, 0); // 北京新闻, a local one
		// Stored in the local favourite table because 3001 is a local channel.
		player.findViewById(R.id.favourite).performClick();
		// Each id is in exactly one table, which shows that the table follows the channel's type.
		assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(db.getFavouriteDao().idExists(101),
				db.getFavouriteDao().idExists(3001), db.getContiesFavouriteDao().idExists(101),
				db.getContiesFavouriteDao().idExists(3001)));
		player.findViewById(R.id.before_channel).performClick(); // from the local lists to favourites
		assertEquals(Arrays.asList("CCTV-1 综合", "北京新闻"), names(player, R.id.channellist));
	}

	@Test
	public void aspectRatioCyclesAndPlayPauseToggles() throws Exception {
		final PlayerActivity player = player(101, 0);
		until(() -> playing(player));
		long t = SystemClock.uptimeMillis(); // a tap, in portrait too, shows the bar
		player.findViewById(R.id.video_area).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(shown(player, R.id.player_control_bar));
		// The order the switch button steps through, one ratio per click, each announced by a
		// toast.
		String[] ratios = { "4:3", "16:9", "16:10", "全屏" };
		for (int i = 0; i < 4; i++) {
			player.findViewById(R.id.player_button_switch_aspect_ratio).performClick();
			assertEquals("当前画面比例 " + ratios[i], AppHost.latestToast());
			// The button's icon alternates: btn_aspect_ratio_1 after the first and third clicks,
			// btn_aspect_ratio_0 after the second and fourth.
			assertEquals(i % 2 == 0 ? R.drawable.btn_aspect_ratio_1 : R.drawable.btn_aspect_ratio_0,
					background(player, R.id.player_button_switch_aspect_ratio));
		}
		// The play button pauses and resumes the same media player and swaps its icon each time.
		player.findViewById(R.id.player_button_toggle_play).performClick();
		assertFalse(mp(player).isPlaying());
		assertEquals(R.drawable.btn_play_0, background(player, R.id.player_button_toggle_play));
		player.findViewById(R.id.player_button_toggle_play).performClick();
		assertTrue(mp(player).isPlaying());
		assertEquals(R.drawable.btn_play_1, background(player, R.id.player_button_toggle_play));
	}

	/** The source bar's rows as SourceAdapter draws them, the selected one marked with a star. */
	private static List<String> sources(PlayerActivity player) {
		ListView list = (ListView) player.findViewById(R.id.sourcelist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sourcename);
			// The selected row is drawn in R.color.orange and gets a star appended.
			rows.add(name.getText() + (name.getCurrentTextColor() == player.getResources().getColor(R.color.orange) ? "*" : ""));
		}
		return rows;
	}

	@Test
	public void sourceBarListsTheSourcesAndARowPlaysItsSource() throws Exception {
		final PlayerActivity player = player(104, 0); // 央视网 page, then a plain stream
		until(() -> playing(player));
		final AbsMediaPlayer first = mp(player);
		player.findViewById(R.id.player_button_change_source).performClick();
		assertTrue(shown(player, R.id.player_source));
		// The first source, a 央视网 page, is the one playing and carries the star.
		assertEquals(Arrays.asList("  1.  央视网[cntv]*", "  2.  普通线路"), sources(player));
		click(player, R.id.sourcelist, 1);
		// Choosing a row closes the source bar.
		assertFalse(shown(player, R.id.player_source));
		// The second source plays in a new player instance.
		until(() -> mp(player) != first && playing(player));
		// Reads the path the current player was given, a private field of AbsMediaPlayer.
		Field path = AbsMediaPlayer.class.getDeclaredField("mPath");
		path.setAccessible(true);
		assertEquals(server.base() + "/live/104.m3u8", path.get(mp(player)));
		player.findViewById(R.id.player_button_change_source).performClick();
		// The star has moved to the second row.
		assertEquals(Arrays.asList("  1.  央视网[cntv]", "  2.  普通线路*"), sources(player));
	}

	@Test
	public void reportPostsTheChannelAndTheProblem() throws Exception {
		PlayerActivity player = player(102, 0);
		// The error button opens the feedback dialog.
		player.findViewById(R.id.player_error).performClick();
		assertTrue(AppHost.dialog().startsWith("播放问题反馈"));
		// The third item gives err_id=2 in the report the server records.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("您的反馈已提交，感谢：)", AppHost.latestToast());
		// The report is posted in the background, so the test waits for the server to receive it.
		until(() -> !server.reports.isEmpty());
		assertEquals("tv_id=102 err_id=2", server.reports.get(0));
	}

	@Test
	public void menuShowsRecentChannelsAndATilePlaysOne() throws Exception {
		final PlayerActivity player = player(101, 0);
		until(() -> playing(player)); // the first channel counts once it has buffered
		// Two steps down play 102, then 103; a channel is recorded when it is left.
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		key(player, KeyEvent.KEYCODE_MENU);
		assertTrue(shown(player, R.id.settings_area));
		// The tiles show the newest recorded channels, 102 then 101; the third slot has nothing to
		// show.
		assertEquals("CCTV-2 财经 | CCTV-1 综合 | 暂无信息", text(player, R.id.often_name_1) + " | "
				+ text(player, R.id.often_name_2) + " | " + text(player, R.id.often_name_3));
		player.findViewById(R.id.often_2).performClick();
		assertEquals(101, tvId(player));
		// Leaving 103 for 101 puts 103 first; the history is newest first, comma terminated.
		assertEquals("103,102,101,", prefs.getString("historylist", ""));
	}

	@Test
	public void historyKeepsTheTenNewestWithoutRepeats() throws Exception {
		PlayerActivity player = player(101, 0);
		for (int i = 0; i < 12; i++) {
			key(player, KeyEvent.KEYCODE_DPAD_DOWN); // 102 .. 113; 101 had not buffered yet
		}
		key(player, KeyEvent.KEYCODE_DPAD_UP); // 112
		key(player, KeyEvent.KEYCODE_DPAD_UP); // 111
		// Each channel is recorded when left: 102 to 113 on the way down, then 113 and 112 on the
		// way up, with 112 moved to the front rather than repeated; only ten are kept, so 102 and
		// 103 drop off.
		assertEquals("112,113,111,110,109,108,107,106,105,104,", prefs.getString("historylist", ""));
		controller.pause().stop().destroy(); // leaving records the channel on screen
		// Destroying the player records 111, which moves it to the front.
		assertEquals("111,112,113,110,109,108,107,106,105,104,", prefs.getString("historylist", ""));
	}

	@Test
	@Config(qualifiers = "+land")
	public void edgeDragsSetVolumeAndBrightnessAndTheBarShowsBatteryAndClock() throws Exception {
		PlayerActivity player = player(101, 0);
		View video = player.findViewById(R.id.video_area);
		int width = player.getWindowManager().getDefaultDisplay().getWidth();
		int height = player.getWindowManager().getDefaultDisplay().getHeight();
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		drag(video, width - 2, height * 3 / 4, height / 4); // up half the height on the right fifth
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
		assertTrue(shown(player, R.id.operation_volume_brightness));
		drag(video, 2, height * 3 / 4, height / 4); // and on the left fifth
		assertEquals(0.75f, player.getWindow().getAttributes().screenBrightness, 0.01f);

		// Battery level 25 is expected to give the text 25% and the battery_icon_7 background.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 25));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// Runs the main looper so the receivers handle both broadcasts before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("25%", text(player, R.id.player_battery_text));
		assertEquals(R.drawable.battery_icon_7, background(player, R.id.player_battery_icon));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(player, R.id.player_systime));
	}

	/**
	 * Sends a DOWN, a MOVE and an UP at the same x, 50 and 60 ms apart, so the move is from fromY
	 * to toY.
	 */
	private static void drag(View view, float x, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void channelListRefreshesEveryFiveMinutesAndLeavingSavesTheChannel() throws Exception {
		final PlayerActivity player = player(101, 0);
		// The last listed channel renamed in the table and on screen: the refresh restores both.
		Dao<ItemBean, Integer> channels = db.getChannelDao();
		// Channel 114 is renamed in the table; the row at index 13 of the player's list is renamed
		// to match.
		ItemBean row = channels.queryForId(114);
		row.setTvName("旧名");
		channels.update(row);
		List<ModeItem> shown = field(player, "itemBeans");
		((ItemBean) shown.get(13)).setTvName("旧名");
		// Five minutes of main-looper time trigger the channel list refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		until(() -> names(player, R.id.channellist).get(13).equals("北京卫视"));
		// The refresh also writes the backend's name back into the table.
		assertEquals("北京卫视", channels.queryForId(114).getTvName());
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT); // 央视, its first channel
		// Down from 央视's first channel plays 102.
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		controller.pause().stop().destroy();
		// Leaving saves 102 and type 1, and the next splash intent carries both.
		assertEquals(102, prefs.getInt("lastChannel", 0));
		assertEquals(1, prefs.getInt("lastType", 0));
		Intent next = fromSplash();
		assertEquals(102, next.getIntExtra("tvid", 0));
		assertEquals(1, next.getIntExtra("filtertype", 0));
	}

	@Test
	public void anIntentWithoutAPlaylistEndsThePlayerAtOnce() throws Exception {
		ActivityController<PlayerActivity> empty = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(app, PlayerActivity.class).putExtra("secondurl", "[]")).create();
		assertTrue(empty.get().isFinishing());
		// Destroyed so the activity does not outlive the test.
		empty.destroy();
	}

	@Test
	public void aChannelPlaysOnlyItsOwnSourcesAndAgainWhenItsSurfaceReturns() throws Exception {
		final PlayerActivity player = player(101, 0);
		List<ModeItem> shown = field(player, "itemBeans");
		((ItemBean) shown.get(2)).setSecond_url(""); // 103's backups unreadable
		key(player, KeyEvent.KEYCODE_DPAD_DOWN); // 102: gone, then live
		// The second step reaches 103, whose blank backups must not pull in any URL from 102's
		// list.
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(Arrays.asList(server.base() + "/live/103.m3u8"), field(player, "mPlayListArray"));
		until(() -> playing(player));
		// the app is left and shown again: its surface goes and comes back
		controller.pause().stop();
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.player_surface_def);
		// Each registered callback is told by hand that the surface was destroyed.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(surface.getHolder());
		}
		controller.restart().resume();
		// After restart and resume, the callbacks are told the surface is back, and the player
		// should start again.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		until(() -> playing(player));
		Field path = AbsMediaPlayer.class.getDeclaredField("mPath");
		path.setAccessible(true);
		// The restarted player opens the same source of 103.
		assertEquals(server.base() + "/live/103.m3u8", path.get(mp(player)));
	}

	@Test
	public void viewIntentPlaysItsUri() throws Exception {
		// A VIEW intent carries only a URI, with no channel id and no playlist extra.
		final PlayerActivity player = start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.base() + "/live/106.m3u8"),
				app, PlayerActivity.class));
		until(() -> playing(player));
		key(player, KeyEvent.KEYCODE_DPAD_CENTER); // the channel panel and its categories stay at hand
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		// DPAD_RIGHT still moves the category, from 1 to 2.
		assertEquals("2 央视频道", text(player, R.id.channel_category));
	}
}
