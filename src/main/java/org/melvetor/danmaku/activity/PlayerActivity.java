/*
 * Plays a live TV channel full screen and lets the user switch channels, sources, categories and
 * overlays by touch or by remote keys. The launching Intent supplies a playlist of stream URLs: a
 * primary URL plus alternates from a JSON "secondurl" extra. The selected entry passes through
 * encodeUri and rebuildUrl, and possibly through HtmlContentParser, and is then played by an
 * AbsMediaPlayer of the Def or the Vlc kind on that kind's own SurfaceView. Player callbacks are
 * re-sent as Messages to mEventHandler, which runs on the main thread; it moves to the next source
 * on error and starts playback once the player is prepared. Channel lists are read through ORMLite
 * DAOs by category tag, by favourites or by province, and playChannel or a list click replaces the
 * playlist and calls reload. Overlays hide themselves through delayed handler messages, the
 * program guide is fetched per channel, and refreshTask downloads the channel data again every
 * five minutes until onDestroy.
 */
package org.melvetor.danmaku.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.letv.pp.service.LeService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.orhanobut.logger.Logger;
import com.togic.mediacenter.player.AbsMediaPlayer;
import com.togic.mediacenter.player.DefMediaPlayer;
import com.togic.mediacenter.player.VlcMediaPlayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.melvetor.danmaku.adapter.PlayerChannelAdapter;
import org.melvetor.danmaku.adapter.PlayerSubChannelAdapter;
import org.melvetor.danmaku.db.ContiesFavouriteItem;
import org.melvetor.danmaku.db.ContiesItem;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.db.FavouriteItem;
import org.melvetor.danmaku.db.ItemBean;
import org.melvetor.danmaku.db.ModeItem;
import org.melvetor.danmaku.helper.Constants;
import org.melvetor.danmaku.helper.DateUtil;
import org.melvetor.danmaku.helper.HtmlContentParser;
import org.melvetor.danmaku.helper.JSONUtils;
import org.melvetor.danmaku.helper.MD5Utils;
import org.melvetor.danmaku.helper.PluginUtils;
import org.melvetor.danmaku.helper.PostClient;
import org.melvetor.danmaku.helper.StringUtils;
import org.melvetor.danmaku.helper.SystemUtility;
import org.melvetor.danmaku.helper.Utils;
import org.melvetor.danmaku.view.MarqueeTextView;

/**
 * The activity is all seven listeners of the current AbsMediaPlayer, and each of those callback
 * methods only packs its arguments into a Message for mEventHandler. It is also the click, focus
 * and seek-bar listener for its own views. It is the listener passed to
 * PluginUtils.installLetv5P2PPluginApk, and that listener's cancel callback calls
 * htmlContentParseFail on the parser.
 */
public class PlayerActivity extends Activity implements
		AbsMediaPlayer.OnBufferingUpdateListener,
		AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnErrorListener,
		AbsMediaPlayer.OnInfoListener, AbsMediaPlayer.OnPreparedListener,
		AbsMediaPlayer.OnProgressUpdateListener,
		AbsMediaPlayer.OnVideoSizeChangedListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener,
		PluginUtils.InstallLetv5P2PPluginListener {

	static final String LOGTAG = "PlayerActivity";
	/**
	 * Message codes for ReloadHandler's countdown. COUNTDOWN steps once a second, COUNTFIVE is the
	 * detour taken when leftSecond reaches 5, and COUNTZERO triggers reload(null).
	 */
	private static final int COUNTDOWN = 1;
	private static final int COUNTFIVE = 2;
	private static final int COUNTZERO = 3;

	/**
	 * The what values that the AbsMediaPlayer listener methods put on their Messages.
	 * mEventHandler switches on them, and msg.obj always holds the player that reported.
	 */
	private static final int MEDIA_PLAYER_BUFFERING_UPDATE = 0x4001;
	private static final int MEDIA_PLAYER_COMPLETION = 0x4002;
	private static final int MEDIA_PLAYER_ERROR = 0x4003;
	private static final int MEDIA_PLAYER_INFO = 0x4004;
	private static final int MEDIA_PLAYER_PREPARED = 0x4005;
	private static final int MEDIA_PLAYER_PROGRESS_UPDATE = 0x4006;
	private static final int MEDIA_PLAYER_VIDEO_SIZE_CHANGED = 0x4007;

	/**
	 * Aspect modes for changeSurfaceSize. The aspect button cycles through 0 to 3 with (mode + 1)
	 * % SURFACE_MAX. SURFACE_NONE lies outside that cycle and sizes the view to the video's own
	 * width and height.
	 */
	private static final int SURFACE_FILL = 0;
	private static final int SURFACE_4_3 = 1;
	private static final int SURFACE_16_9 = 2;
	private static final int SURFACE_16_10 = 3;
	private static final int SURFACE_MAX = 4;
	private static final int SURFACE_NONE = 100;

	/**
	 * Fetched from getHelper() in initializeControls. An SQLException there is only printed, and
	 * any DAO not yet assigned stays null. channelDao and contiesDao hold the main and the local
	 * channel tables. The two favourite DAOs are keyed by channel id, as the idExists(tv_id) and
	 * deleteById(mTVID) calls show.
	 */
	private Dao<FavouriteItem, Integer> favouriteDao;
	private Dao<ItemBean, Integer> channelDao;
	private Dao<ContiesItem, Integer> contiesDao;
	private Dao<ContiesFavouriteItem, Integer> contiesFavouriteDao;

	/**
	 * The one current player. createMediaPlayer overwrites this field, so callers release the old
	 * player first through destroyMediaPlayer. That method nulls the field only when the player's
	 * kind matches its argument.
	 */
	private AbsMediaPlayer mMediaPlayer = null;
	/**
	 * Each backend draws on its own surface, and selectMediaPlayer makes exactly one of them
	 * visible. That surface's surfaceCreated callback plays mFirstUrl the first time and calls
	 * reload(null) on every later creation.
	 */
	private SurfaceView mSurfaceViewVlc;
	private SurfaceHolder mSurfaceHolderVlc;
	private SurfaceView mSurfaceViewDef;
	private SurfaceHolder mSurfaceHolderDef;
	/**
	 * URLs for the channel now playing: the primary stream first, then the alternates parsed from
	 * the second-URL JSON. mPlayListSelected indexes into this list. The error path increments the
	 * index and the source picker sets it directly.
	 */
	private ArrayList<String> mPlayListArray = null;

	private int mPlayListSelected = -1;
	private SharedPreferences prefs;
	/**
	 * numofUris is the playlist size at the moment the list was built. The error path compares
	 * mPlayListSelected + 1 against it to choose between trying the next source and showing the
	 * cannot-play dialog.
	 */
	private String[] secondUrls = null;
	private int numofUris = 0;
	private boolean isVerticalLock = false;

	/**
	 * resetMediaPlayer clears mMediaPlayerLoaded, and prepare, 100% buffering and errors set it
	 * again. It gates startMediaPlayer, the play toggle and the aspect button. mMediaPlayerStarted
	 * stops startMediaPlayer from starting the same player twice, and destroyMediaPlayer clears it
	 * whenever a player is present.
	 */
	private boolean mMediaPlayerLoaded = false;
	private boolean mMediaPlayerStarted = false;

	/**
	 * mAspectRatio is the mode applied now. defaultRatio keeps the last mode the user picked, so
	 * resetMediaPlayer carries that mode over to each new player.
	 */
	private int mAspectRatio = SURFACE_FILL;
	private int defaultRatio = SURFACE_FILL;

	/**
	 * Channel id of what is playing now. It goes into the guide URL, the favourite DAO calls, the
	 * error report and saveCurrentChannel. The Intent default is -1.
	 */
	private int mTVID;
	public String mTvName;
	private String mTvTitle;
	/**
	 * Category selector. Values 0 to 8 are tag filters in filterForItemBeans, 9 is the favourites
	 * list and 10 shows the province lists.
	 */
	private int currType;
	/**
	 * Guide path of the channel. When it is blank, showCurrentInfo skips the network request and
	 * shows the no-information text.
	 */
	private String mPath;
	private boolean isFirstTime = true;
	/**
	 * Backing list of itemAdapter. filterForItemBeans and addFavouriteChannel clear and refill
	 * this same list object, so the adapter only needs notifyDataSetChanged. Assigning a new list
	 * to the field would leave the adapter showing the old one.
	 */
	private List<ModeItem> itemBeans = new ArrayList<ModeItem>();
	private ListView channelView;

	private ItemAdapter itemAdapter;

	private TextView mChannelTitle;
	/**
	 * Target of ReloadHandler's delayed messages. Each countdown step checks it for null before
	 * posting. onPause sets it to null, which stops further steps from being posted.
	 */
	private ReloadHandler handler;
	/**
	 * Index into mChannelCategory and mChannelCategoryShort. The next/previous wrap keeps it
	 * within 0 to 9; only initChannelPanel sets it to 10.
	 */
	private int currCategory = 0;
	/**
	 * Table the current channel came from: 1 for the main table, 0 for local channels. It decides
	 * which favourite DAO the favourite button writes to, and whether SourceAdapter draws badges.
	 */
	private int currChannelType = 1;

	/**
	 * refreshHandler runs refreshTask every refreshTime milliseconds: 5 * 60 * 1000 = 300000,
	 * which is five minutes.
	 */
	private Handler postHandler = new Handler();
	private Handler refreshHandler = new Handler();
	private int refreshTime = 5 * 60 * 1000;

	private DBHelper databaseHelper = null;

	private View mVolumeBrightnessLayout;
	private ImageView mOperationBg;
	private ImageView mOperationPercent;
	private AudioManager mAudioManager;
	private int mMaxVolume;
	/**
	 * Baselines for a slide gesture; -1 means no slide is in progress. The first scroll event of a
	 * gesture captures the current volume or brightness, and later events offset from that value.
	 * endALGesture resets both on the next touch down.
	 */
	private int mVolume = -1;
	private float mBrightness = -1f;
	/**
	 * Two detectors of the same listener type. VideoTouchListener feeds the first in landscape and
	 * the second otherwise, so each keeps its own gesture state.
	 */
	private GestureDetector mGestureDetector;
	private GestureDetector mVerticalGestureDetector;
	private boolean isFavourite = false;
	private ImageButton mFavouriteToggleButton;

	private ImageButton mImageButtonTogglePlay;
	private ImageButton mImageButtonChannel;
	private ImageButton mImageButtonSource;
	private ImageButton mImageButtonLockUp;
	private ImageButton mImageButtonLockDown;
	private ImageButton mImageButtonSwitchAspectRatio;
	private ImageButton mImageButtonExit;
	private ImageButton mReportErrorButton;

	private TextView mTimeView;
	private TextView mTvNameView;
	private TextView mTvTitleView;
	private TextView mPlayerTimeView;
	private TextView mBatteryTextView;
	private TextView playerTitleView;
	private TextView playerTitleCategory;
	private RelativeLayout playerTitleArea;
	private RelativeLayout oftenArea1;
	private RelativeLayout oftenArea2;
	private RelativeLayout oftenArea3;
	private RelativeLayout oftenArea4;
	private RelativeLayout oftenArea5;
	private TextView oftenTitle1;
	private TextView oftenTitle2;
	private TextView oftenTitle3;
	private TextView oftenTitle4;
	private TextView oftenTitle5;
	private TextView favView;
	private TextView favViewHint;
	private ImageView oftenView1;
	private ImageView oftenView2;
	private ImageView oftenView3;
	private ImageView oftenView4;
	private ImageView oftenView5;
	private ImageView oftenBorder1;
	private ImageView oftenBorder2;
	private ImageView oftenBorder3;
	private ImageView oftenBorder4;
	private ImageView oftenBorder5;

	private TextView nowProgramView;
	private TextView nextProgramView;
	private ProgressBar programProgressView;
	private TextView mEventChannelName;
	private RelativeLayout mRelativeLayoutInfoPanel;
	private RelativeLayout mRelativeLayoutControlBar;
	private RelativeLayout mRelativeLayoutVideoArea;
	private RelativeLayout mRelativeLayoutInfoBar;
	private ImageView mPlayerLogoView;

	private Handler mEventHandler;

	private ProgressBar mProgressBarPreparing;
	private TextView mPercentTxt;

	private HtmlContentParser mHtmlContentParser;
	private RelativeLayout mNextChannelLayout;
	private RelativeLayout mBeforeChannelLayout;
	private LinearLayout mLinearLayoutChannelBar;
	private LinearLayout mLinearLayoutSourceBar;
	private RelativeLayout mRelativeLayoutSettingsPanel;
	/**
	 * Read from the "decodemode" preference, default true. Together with Constants.isSupportVlc it
	 * selects the Vlc backend; otherwise the Def backend plays.
	 */
	boolean decodeMode;

	/**
	 * Seconds left in ReloadHandler's countdown; the trace at that class shows how it falls from
	 * 7.
	 */
	private int leftSecond = 7;
	/**
	 * Province names, and the channels of the selected province. contiesItems is cleared and
	 * refilled in place, and each refill builds a new PlayerSubChannelAdapter over it.
	 */
	final List<String> provinces = Utils.getProvinces();
	final List<ContiesItem> contiesItems = new ArrayList<ContiesItem>();
	private ListView contiesList;
	private ListView subContiesList;
	private PlayerSubChannelAdapter subContiesAdapter;
	private PlayerChannelAdapter contiesAdapter;
	/**
	 * Channel id that addToHistory records. It is set when buffering reaches 100% and when
	 * playChannel switches channel. Because playChannel calls addToHistory before that switch, the
	 * stored id is the channel being left.
	 */
	private int currentTVID;

	/**
	 * True after a user pause or a playback error, false once a player starts. ReloadHandler holds
	 * its countdown while this is true.
	 */
	private boolean isVideoStop = false;
	private ImageView settingsfavView;
	private TextView historyTitleView;

	private ImageView mBatteryImageView;
	private List<String> mChannelCategory;
	private List<String> mChannelCategoryShort;

	/**
	 * Province row saved under "contiesflag" by a province click, and restored by selectDefault at
	 * start.
	 */
	private int defaultPosition = 0;

	/**
	 * mFirstUrl is the URL the first created surface will play. mFirstCome stays true until that
	 * first surfaceCreated. While it holds, parser results replace mFirstUrl instead of going
	 * through reload.
	 */
	private String mFirstUrl;
	private boolean mFirstCome;
	/**
	 * Obtained once in onCreate before the first rebuildUrl; stopped and dropped in onDestroy.
	 */
	private LeService mLeService;

	/**
	 * Set by mPackageAddedReceiver. onResume then reloads the selected URL and clears the flag, so
	 * the next resume after an install restarts playback.
	 */
	private boolean letv5P2PPluginInstalled = false;
	private final BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The package named in the intent data is not examined, so any added package sets the
			// flag.
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_INSTALL_PACKAGE)) {
				letv5P2PPluginInstalled = true;
			}
		}
	};

	/**
	 * Compares the exact class name, so a subclass of DefMediaPlayer gives false, and null gives
	 * false. mEventHandler applies it to msg.obj to tell the backends apart. destroyMediaPlayer
	 * uses it to decide whether to release.
	 */
	private static boolean isDefMediaPlayer(Object obj) {
		return obj != null
				&& obj.getClass().getName()
						.compareTo(DefMediaPlayer.class.getName()) == 0;
	}

	private static boolean isVlcMediaPlayer(Object obj) {
		return obj != null
				&& obj.getClass().getName()
						.compareTo(VlcMediaPlayer.class.getName()) == 0;
	}

	/**
	 * Order matters here. prefs is read first because initContiesChannel uses defaultPosition,
	 * mEventHandler must exist before any player can call back, and the views must exist before
	 * initializeData writes into them. Playback does not start in this method: selectMediaPlayer
	 * only shows a surface, and that surface's surfaceCreated callback creates the player from
	 * mFirstUrl.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(Constants.SHAREPREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Must be read before initializeControls, whose initContiesChannel selects this province
		// row.
		defaultPosition = prefs.getInt("contiesflag", 0);
		initializeEvents();
		decodeMode = prefs.getBoolean("decodemode", true);
		setContentView(R.layout.player);
		initializeControls();
		// initializeData calls finish() on an empty playlist. The isFinishing check below catches
		// that before anything indexes into the list.
		initializeData();
		if (isFinishing()) {
			return; // an empty playlist: nothing to play
		}
		// Needed before rebuildUrl below, which rewrites P2P URLs only when the service is
		// present.
		mLeService = LeService.getLeService(getApplicationContext());

		initHtmlContentParser();

		// Takes the Intent's "selected" index, or 0 for a viewed URI. encodeUri adds the signature
		// parameters, and rebuildUrl applies the P2P rewrite.
		String uri = mPlayListArray.get(mPlayListSelected);
		uri = encodeUri(uri);
		uri = rebuildUrl(uri);
		mFirstUrl = uri;
		mFirstCome = true;

		initHtmlContentParser();

		// A URL with the LETV_P2P_HEADER5 prefix needs the plugin. This activity is passed as the
		// install listener.
		if (uri.startsWith(Constants.LETV_P2P_HEADER5)) {
			PluginUtils.installLetv5P2PPluginApk(this, this);
		}

		// When needSecondParse is false, the surface of the chosen kind is shown now for this URL.
		// Otherwise the parser's startVideo(String) callback later sets mFirstUrl and shows the
		// surface, because mFirstCome is still true at that point.
		if (Constants.isSupportVlc && decodeMode) {
			if (!mHtmlContentParser.needSecondParse(uri, false)) {
				selectMediaPlayer(uri, true);
			}

		} else {
			MobclickAgent.onEvent(this, "player_sdk4_3");
			if (!mHtmlContentParser.needSecondParse(uri, false)) {
				selectMediaPlayer(uri, false);
			}
			// Only the Def branch adds the keep-screen-on flag here.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// The first refresh runs after five minutes; refreshTask then re-posts itself.
		refreshHandler.postDelayed(refreshTask, refreshTime);

		mRelativeLayoutInfoPanel.setVisibility(View.VISIBLE);
		showCurrentInfo();
		playerTitleView.setText(mTvName);
		playerTitleCategory.setText(mChannelCategoryShort
				.get(currCategory));
		playerTitleArea.setVisibility(View.VISIBLE);
		// Shows the title and the guide for 10 seconds, after which mDismissTitleHandler hides
		// both.
		endTitleAndInfoPanel();

		// The history is stored as ids, each followed by a comma. split drops the trailing empty
		// string, so "12,7," becomes ["12", "7"], most recent first.
		String historyStr = prefs.getString("historylist", null);
		if (historyStr != null && !historyStr.equals("")) {
			String[] historyArray = historyStr.split(",");
			historyList.addAll(Arrays.asList(historyArray));
		}

	}

	/**
	 * Only URLs that contain Constants.AGENCY_ADDRESS change. They get &nwtime= with the current
	 * seconds since the epoch, cast to int, and &sign= with the MD5 of a fixed prefix followed by
	 * those same seconds. If hashing throws, the URL is returned unchanged because the assignment
	 * comes last.
	 */
	private String encodeUri(String url) {
		// 代理地址需附带时间戳和签名
		if (url.contains(Constants.AGENCY_ADDRESS)) {
			Date date = new Date();
			int time = (int) (date.getTime() / 1000);
			try {
				String md5Url = MD5Utils.getStringMD5String("SIGN_KEY_PLACEHOLDER" + time);
				StringBuffer sb = new StringBuffer(url);
				sb.append("&nwtime=").append(time).append("&sign=")
						.append(md5Url);
				url = sb.toString();

			} catch (Exception e) {
				if (Constants.Debug) {
					e.printStackTrace();
				}

			}

		}

		return url;
	}

	/**
	 * Replaces mHtmlContentParser with a new parser wired to this activity. onError plays
	 * Constants.HTML_CONTENT_INVALID, pauseVideo releases the player of the active backend, and
	 * the two startVideo forms feed playback. The playlist and program-message callbacks do
	 * nothing.
	 */
	private void initHtmlContentParser() {
		mHtmlContentParser = new HtmlContentParser(this);
		mHtmlContentParser.addCallBack(new HtmlContentParser.CallBack() {

			@Override
			public void onError() {
				startVideo(Constants.HTML_CONTENT_INVALID);
			}

			@Override
			public void pauseVideo() {
				if (Constants.isSupportVlc && decodeMode) {
					destroyMediaPlayer(false);
				} else {
					destroyMediaPlayer(true);
				}
			}

			@Override
			public void fillPlaylist(ArrayList<String> urls) {
			}

			@Override
			public void setVideoMessage(String tvTitle, long startTime,
					long endTime) {
			}

			@Override
			public void setNextVideoMessage(String tvTitle, long startTime,
					long endTime) {
			}

			// timeOffset is not used; only the first URL of the list plays.
			@Override
			public void startVideo(ArrayList<String> urls, int timeOffset) {
				// The first listed url plays, without its lunbo:// header and #tag.
				String url = urls.get(0).replace(Constants.LUNBO_URL_HEADER, "");
				startVideo(url.substring(0, url.lastIndexOf('#')));
			}

			// Before the first surface exists, the resolved URL becomes mFirstUrl and its surface
			// is shown, so surfaceCreated plays it. After that, a resolved URL goes through reload
			// like any other switch.
			@Override
			public void startVideo(String url) {
				if (mFirstCome) {
					mFirstUrl = url;
					if (Constants.isSupportVlc && decodeMode) {
						selectMediaPlayer(url, true);
					} else {
						selectMediaPlayer(url, false);
					}
				} else {
					reload(url);
				}
			}
		});

	}

	/**
	 * Handles every player event on the thread that created this Handler, which is the main thread
	 * in onCreate. This lets view updates triggered by player callbacks run where views may be
	 * touched.
	 */
	protected void initializeEvents() {
		mEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AbsMediaPlayer mp;
				switch (msg.what) {
				// arg1 is a percent. The percent text shows only with the Vlc backend, but any
				// backend reaching 100 marks the player loaded and records currentTVID for
				// history.
				case MEDIA_PLAYER_BUFFERING_UPDATE:
					Utils.Logging("MEDIA_PLAYER_BUFFERING_UPDATE: " + msg.arg1);
					// 软解码才显示buff
					if (Constants.isSupportVlc && decodeMode) {
						mPercentTxt.setVisibility(View.VISIBLE);
						mProgressBarPreparing.setVisibility(View.VISIBLE);
						mPercentTxt.setText(getResources().getString(
								R.string.buffer_percent)
								+ String.valueOf(msg.arg1) + "%");

					}

					if (msg.arg1 >= 100) {
						currentTVID = mTVID;
						mMediaPlayerLoaded = true;
						mPercentTxt.setVisibility(View.GONE);
						mProgressBarPreparing.setVisibility(View.INVISIBLE);
						mPlayerLogoView.setVisibility(View.GONE);
					}
					break;
				// Reloads the selected entry with a new player, so a stream that ends is reopened.
				case MEDIA_PLAYER_COMPLETION:
					reload(null);
					break;
				// The failing kind hides its surface and playback is marked stopped. Then either
				// the next playlist entry is tried or, past the last entry, a dialog offers to
				// stay or to exit. With three entries and index 1, 1 + 1 = 2 < 3, so entry 2 is
				// tried; a failure there gives 3 >= 3 and the dialog. A player of neither exact
				// class falls through with no action.
				case MEDIA_PLAYER_ERROR:

					if (mHtmlContentParser != null) {
						mHtmlContentParser.cancelExistParser(null, true);
					}
					// The Def and Vlc branches match except for which surface they hide and show
					// again.
					if (isDefMediaPlayer(msg.obj)) {
						mMediaPlayerLoaded = true;
						mSurfaceViewDef.setVisibility(View.GONE);

						if (mMediaPlayerLoaded) {
							mProgressBarPreparing.setVisibility(View.INVISIBLE);
							mPercentTxt.setVisibility(View.GONE);
							mPlayerLogoView.setVisibility(View.GONE);
						}

						// 从哪边播放出错，就在哪边停止
						isVideoStop = true;
						if ((mPlayListSelected + 1) >= numofUris) {
							MobclickAgent.onEvent(PlayerActivity.this,
									"play_all_error", mTvName);
							new AlertDialog.Builder(PlayerActivity.this)
									.setTitle(
											getResources().getString(
													R.string.dialog_cannot_play_title))
									.setMessage(
											getResources().getString(
													R.string.dialog_cannot_play_content))
									.setPositiveButton(
											getResources().getString(
													R.string.dialog_cannot_play_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											})
									.setNegativeButton(
											"退出",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						} else {
							Utils.toastNow("当前源失效，切换到下一源",
									PlayerActivity.this);
							mPlayListSelected = mPlayListSelected + 1;
							// The surface is shown again and reload plays the new entry in a new
							// player.
							mSurfaceViewDef.setVisibility(View.VISIBLE);
							reload(null);
						}
					} else if (isVlcMediaPlayer(msg.obj)) {
						mMediaPlayerLoaded = true;
						mSurfaceViewVlc.setVisibility(View.GONE);
						if (mMediaPlayerLoaded) {
							mProgressBarPreparing.setVisibility(View.INVISIBLE);
							mPercentTxt.setVisibility(View.GONE);
							mPlayerLogoView.setVisibility(View.GONE);
						}

						isVideoStop = true;
						if (mPlayListSelected + 1 >= numofUris) {
							MobclickAgent.onEvent(PlayerActivity.this,
									"play_all_error", mTvName);
							new AlertDialog.Builder(PlayerActivity.this)
									.setTitle(
											getResources().getString(
													R.string.dialog_cannot_play_title))
									.setMessage(
											getResources().getString(
													R.string.dialog_cannot_play_content))
									.setPositiveButton(
											getResources().getString(
													R.string.dialog_cannot_play_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											})
									.setNegativeButton(
											"退出",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						} else {
							Utils.toastNow("当前源失效，切换到下一源",
									PlayerActivity.this);
							mPlayListSelected = mPlayListSelected + 1;
							mSurfaceViewVlc.setVisibility(View.VISIBLE);
							reload(null);
						}
					}

					break;
				// Info events are not acted on.
				case MEDIA_PLAYER_INFO:
					if (msg.arg1 == 801) {
					}
					break;
				// Marks the player loaded when it is one of the two known classes, hides the
				// loading views and starts it. startMediaPlayer still refuses if the player is
				// gone or already started.
				case MEDIA_PLAYER_PREPARED:
					Utils.Logging("MEDIA_PLAYER_PREPARED: " + msg.arg1);
					if (isDefMediaPlayer(msg.obj)
							|| isVlcMediaPlayer(msg.obj)) {
						mMediaPlayerLoaded = true;
					}
					mProgressBarPreparing.setVisibility(View.INVISIBLE);
					mPercentTxt.setVisibility(View.GONE);
					mPlayerLogoView.setVisibility(View.GONE);
					startMediaPlayer();
					break;
				// The position values are read, but nothing is updated.
				case MEDIA_PLAYER_PROGRESS_UPDATE:
					if (mMediaPlayer != null) {
						int cur = msg.arg1;
						int max = msg.arg2;

					}
					break;
				// Resizes the surface of the reporting player's kind with the current aspect mode.
				// Any class other than exactly DefMediaPlayer is treated as Vlc.
				case MEDIA_PLAYER_VIDEO_SIZE_CHANGED:
					mp = (AbsMediaPlayer) msg.obj;
					SurfaceView surface = isDefMediaPlayer(mp) ? mSurfaceViewDef
							: mSurfaceViewVlc;
					changeSurfaceSize(mp, surface, mAspectRatio);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Binds views and listeners, opens the DAOs, and registers the two broadcast receivers that
	 * onDestroy unregisters. The DAOs must exist before initContiesChannel queries provinces, and
	 * mChannelCategory must exist before mChannelTitle is set from it.
	 */
	protected void initializeControls() {
		// find views

		mSurfaceViewVlc = (SurfaceView) findViewById(R.id.player_surface_vlc);
		mSurfaceHolderVlc = mSurfaceViewVlc.getHolder();
		mSurfaceHolderVlc.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		// A destroyed surface, whether hidden with GONE or lost with the window, releases only a
		// Vlc-kind player. When the surface comes back, surfaceCreated reloads the selected entry.
		mSurfaceHolderVlc.addCallback(new SurfaceHolder.Callback() {

			// The first surface creation ends the mFirstCome phase. From then on, parser results
			// go through reload() instead of mFirstUrl, as does a surface made again later.
			public void surfaceCreated(SurfaceHolder holder) {
				if (!mFirstCome) {
					reload(null);
					return;
				}
				mFirstCome = false;
				mFirstUrl = encodeUri(mFirstUrl);
				createMediaPlayer(false, mFirstUrl, mSurfaceHolderVlc);
			}

			// Rebinds the current player to the holder after a format or size change; with no
			// player it does nothing.
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {

				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(holder);
				}
			}

			public void surfaceDestroyed(SurfaceHolder holder) {

				destroyMediaPlayer(false);
			}
		});

		mSurfaceViewDef = (SurfaceView) findViewById(R.id.player_surface_def);
		mSurfaceHolderDef = mSurfaceViewDef.getHolder();
		// Same lifecycle as the Vlc surface but for the Def kind. The first creation plays
		// mFirstUrl with a Def player, later creations reload, and destruction releases only a
		// Def-kind player.
		mSurfaceHolderDef.addCallback(new SurfaceHolder.Callback() {

			public void surfaceCreated(SurfaceHolder holder) {
				if (!mFirstCome) {
					reload(null);
					return;
				}
				mFirstCome = false;
				mFirstUrl = encodeUri(mFirstUrl);
				createMediaPlayer(true, mFirstUrl, mSurfaceHolderDef);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {

				mMediaPlayer.setDisplay(holder);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {

				destroyMediaPlayer(true);
			}
		});

		// getHelper() creates the DBHelper lazily through OpenHelperManager.
		try {
			favouriteDao = getHelper().getFavouriteDao();
			channelDao = getHelper().getChannelDao();
			contiesDao = getHelper().getContiesDao();
			contiesFavouriteDao = getHelper().getContiesFavouriteDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// initContiesChannel queries contiesDao, so it must follow the DAO block.
		initChannelCategory();
		initContiesChannel();
		mImageButtonTogglePlay = (ImageButton) findViewById(R.id.player_button_toggle_play);
		mImageButtonTogglePlay.setOnClickListener(this);
		mImageButtonSwitchAspectRatio = (ImageButton) findViewById(R.id.player_button_switch_aspect_ratio);
		mImageButtonSwitchAspectRatio.setOnClickListener(this);
		mImageButtonChannel = (ImageButton) findViewById(R.id.player_button_change_channel);
		mImageButtonChannel.setOnClickListener(this);
		mImageButtonSource = (ImageButton) findViewById(R.id.player_button_change_source);
		mImageButtonSource.setOnClickListener(this);
		mImageButtonLockUp = (ImageButton) findViewById(R.id.player_lock);
		mImageButtonLockUp.setOnClickListener(this);
		mImageButtonLockDown = (ImageButton) findViewById(R.id.player_lock_down);
		mImageButtonLockDown.setOnClickListener(this);

		mFavouriteToggleButton = (ImageButton) findViewById(R.id.favourite);
		mFavouriteToggleButton.setOnClickListener(this);
		settingsfavView = (ImageView) findViewById(R.id.settings_fav);
		historyTitleView = (TextView) findViewById(R.id.often_title);

		mReportErrorButton = (ImageButton) findViewById(R.id.player_error);
		mReportErrorButton.setOnClickListener(this);
		mImageButtonExit = (ImageButton) findViewById(R.id.exit_button);
		mImageButtonExit.setOnClickListener(this);
		mTvNameView = (TextView) findViewById(R.id.player_tvname);
		mTvTitleView = (TextView) findViewById(R.id.player_title);
		mPlayerTimeView = (TextView) findViewById(R.id.player_time);
		mBatteryImageView = (ImageView) findViewById(R.id.player_battery_icon);
		mBatteryTextView = (TextView) findViewById(R.id.player_battery_text);
		mTimeView = (TextView) findViewById(R.id.player_systime);
		playerTitleView = (TextView) findViewById(R.id.player_title_hd);
		playerTitleCategory = (TextView) findViewById(R.id.player_title_category);
		playerTitleArea = (RelativeLayout) findViewById(R.id.player_title_area);
		mEventChannelName = (TextView) findViewById(R.id.event_channel_name);
		nowProgramView = (TextView) findViewById(R.id.info_now);
		nextProgramView = (TextView) findViewById(R.id.info_next);
		programProgressView = (ProgressBar) findViewById(R.id.progress_bar_hd);
		oftenArea1 = (RelativeLayout) findViewById(R.id.often_1);
		oftenArea2 = (RelativeLayout) findViewById(R.id.often_2);
		oftenArea3 = (RelativeLayout) findViewById(R.id.often_3);
		oftenArea4 = (RelativeLayout) findViewById(R.id.often_4);
		oftenArea5 = (RelativeLayout) findViewById(R.id.often_5);
		oftenArea1.setOnFocusChangeListener(this);
		oftenArea2.setOnFocusChangeListener(this);
		oftenArea3.setOnFocusChangeListener(this);
		oftenArea4.setOnFocusChangeListener(this);
		oftenArea5.setOnFocusChangeListener(this);
		oftenView1 = (ImageView) findViewById(R.id.often_pic_1);
		oftenView2 = (ImageView) findViewById(R.id.often_pic_2);
		oftenView3 = (ImageView) findViewById(R.id.often_pic_3);
		oftenView4 = (ImageView) findViewById(R.id.often_pic_4);
		oftenView5 = (ImageView) findViewById(R.id.often_pic_5);
		oftenTitle1 = (TextView) findViewById(R.id.often_name_1);
		oftenTitle2 = (TextView) findViewById(R.id.often_name_2);
		oftenTitle3 = (TextView) findViewById(R.id.often_name_3);
		oftenTitle4 = (TextView) findViewById(R.id.often_name_4);
		oftenTitle5 = (TextView) findViewById(R.id.often_name_5);
		oftenBorder1 = (ImageView) findViewById(R.id.player_boder1);
		oftenBorder2 = (ImageView) findViewById(R.id.player_boder2);
		oftenBorder3 = (ImageView) findViewById(R.id.player_boder3);
		oftenBorder4 = (ImageView) findViewById(R.id.player_boder4);
		oftenBorder5 = (ImageView) findViewById(R.id.player_boder5);
		favView = (TextView) findViewById(R.id.favourite_settings);

		favViewHint = (TextView) findViewById(R.id.favourite_settings_hint);
		favView.setOnFocusChangeListener(this);
		favView.setOnClickListener(this);
		// Sets the clock once now. mReceiver updates it on each ACTION_TIME_TICK, which arrives
		// once a minute.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date curDate = new Date(System.currentTimeMillis());
		String time = sdf.format(curDate);
		mTimeView.setText(time);
		mRelativeLayoutControlBar = (RelativeLayout) this
				.findViewById(R.id.player_control_bar);
		mRelativeLayoutInfoBar = (RelativeLayout) this
				.findViewById(R.id.player_info_bar);
		mLinearLayoutChannelBar = (LinearLayout) this
				.findViewById(R.id.player_channel);
		mRelativeLayoutInfoPanel = (RelativeLayout) this
				.findViewById(R.id.player_panel);
		mRelativeLayoutSettingsPanel = (RelativeLayout) this
				.findViewById(R.id.settings_area);
		mLinearLayoutSourceBar = (LinearLayout) this
				.findViewById(R.id.player_source);
		mRelativeLayoutVideoArea = (RelativeLayout) findViewById(R.id.video_area);

		// Touches on the video area go to the gesture detectors. A tap toggles the overlays, and a
		// vertical slide at a screen edge changes volume or brightness.
		mRelativeLayoutVideoArea.setOnTouchListener(new VideoTouchListener());
		mNextChannelLayout = (RelativeLayout) findViewById(R.id.next_channel);
		mBeforeChannelLayout = (RelativeLayout) findViewById(R.id.before_channel);
		mNextChannelLayout.setOnClickListener(this);
		mBeforeChannelLayout.setOnClickListener(this);
		mChannelTitle = (TextView) findViewById(R.id.channel_category);
		mChannelTitle.setText(mChannelCategory.get(0));
		isFirstTime = prefs.getBoolean("isfirsttime", true);
		mProgressBarPreparing = (ProgressBar) findViewById(R.id.player_prepairing);
		mPercentTxt = (TextView) findViewById(R.id.buffer_percent);
		mPlayerLogoView = (ImageView) findViewById(R.id.player_logo);
		channelView = (ListView) findViewById(R.id.channellist);
		channelView.setOnItemClickListener(new ChannelItemClickListener());
		channelView.setOnScrollListener(onScrollListener);

		initGesture();
		// Battery level and clock for the info bar.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mReceiver, filter);

		// Package broadcasts carry a package: URI, and an IntentFilter without a data scheme
		// matches only intents without data. The scheme is therefore required for this receiver to
		// fire.
		IntentFilter packageIntentFilter = new IntentFilter();
		packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageIntentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		packageIntentFilter.addDataScheme("package");
		registerReceiver(mPackageAddedReceiver, packageIntentFilter);
	}

	/**
	 * Guide state shared by the response handler and showEPGResult. mCurrentTime is in seconds,
	 * captured just before the request. percent is how far the current program has run, from 0 to
	 * 100.
	 */
	private long mCurrentTime;
	public String currentTime = "";
	public String currentTitle = "";
	public String nextTime = "";
	public String nextTitle = "";
	public int percent = 5;

	// 解析节目单，找出当前节目和下一个节目
	private AsyncHttpResponseHandler asyncChannelResponseHandlerNew = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			JSONArray programArray;
			try {
				programArray = new JSONArray(content);
			} catch (JSONException e) {
				showEPGResult(false);
				return;
			}
			// Items are scanned in array order. The first item whose [st, et) range holds
			// mCurrentTime becomes current, the item after it becomes the next program, and the
			// loop stops. The fields read are "t" for the title, "st" and "et" for start and end
			// in seconds, and "showTime" for display text. Entries that are not objects are
			// skipped.
			boolean findCurProgram = false;
			currentTime = currentTitle = nextTime = nextTitle = "";
			percent = 0;
			for (int i = 0; i < programArray.length(); i++) {
				JSONObject itemObj;
				try {
					itemObj = (JSONObject) programArray.get(i);
				} catch (JSONException e) {
					if (Constants.Debug) {
						e.printStackTrace();
					}
					continue;
				}
				String programName = JSONUtils.getString(itemObj, "t", "");
				long startTime = JSONUtils.getLong(itemObj, "st", 0L);
				long endTime = JSONUtils.getLong(itemObj, "et", 0L);
				String showTime = JSONUtils.getString(itemObj, "showTime", "");
				JSONUtils.getInt(itemObj, "pid", 0);
				if (findCurProgram) {
					nextTime = showTime;
					nextTitle = programName;
					break;
				}
				// The range check makes et - st positive, so the division below cannot be by zero.
				// Example: st = 1000, et = 4600 and now = 1900 give 900 / 3600 = 0.25, so percent
				// = 25.
				if (mCurrentTime >= startTime && mCurrentTime < endTime) {
					currentTime = showTime;
					currentTitle = programName;
					long elapsed = mCurrentTime - startTime;
					long duration = endTime - startTime;
					float ratio = (float) elapsed / (float) duration;
					percent = (int) (100.0f * ratio);
					findCurProgram = true;
					// A current program that is the last item has no follower, and the bar is then
					// set to 50 instead of the computed value.
					if (i == programArray.length() - 1) {
						nextTime = "";
						nextTitle = "";
						percent = 50;
					}
				}
			}
			// If no program covers now, the strings stay empty and percent stays 0. showEPGResult
			// turns that into the no-information text and a bar of 5.
			showEPGResult(true);
		}

		@Override
		public void onFailure(Throwable throwable) {
			showEPGResult(false);
		}
	};

	/**
	 * Sets the channel name. With a blank mPath it shows the empty guide at once. Otherwise it
	 * shows the loading text and requests the day's guide for mTVID, built from
	 * Constants.URL_CHANNEL_PROGRAM_NEW and today's date via DateUtil.year2day. The answer lands
	 * in asyncChannelResponseHandlerNew.
	 */
	private void showCurrentInfo() {
		mEventChannelName.setText(mTvName);
		if (StringUtils.isBlank(mPath)) {
			currentTime = "";
			currentTitle = "";
			currentTitle = "";
			currentTitle = "";
			percent = 5;
			showEPGResult(false);
			return;
		}
		prepareEPG();
		// Captured before the request, so the handler compares program times against the moment
		// the guide was asked for.
		mCurrentTime = System.currentTimeMillis() / 1000;
		String url = Constants.URL_CHANNEL_PROGRAM_NEW + mTVID + "&date="
				+ DateUtil.year2day.format(new Date());
		PostClient.get(url, asyncChannelResponseHandlerNew);

	}

	/**
	 * Placeholder text and a 5% bar until the guide answers.
	 */
	private void prepareEPG() {
		nowProgramView.setText("正在加载...");
		nextProgramView.setText("正在加载...");
		programProgressView.setProgress(5);
	}

	/**
	 * On failure both lines show the no-information text. On success each line falls back to that
	 * text when its time or title is empty. The bar takes percent only within 1 to 100 and shows 5
	 * otherwise, so a computed 0 shows as 5.
	 */
	private void showEPGResult(boolean success) {
		if (!success) {
			nowProgramView.setText("正在播出：暂无信息");
			nextProgramView.setText("即将播出：暂无信息");
			programProgressView.setProgress(5);
		} else {
			if (StringUtils.isEmpty(currentTime)
					|| StringUtils.isEmpty(currentTitle)) {
				nowProgramView.setText("正在播出：" + " 暂无信息");
			} else {
				nowProgramView.setText("正在播出： " + currentTime + " "
						+ currentTitle);
			}
			if (StringUtils.isEmpty(nextTime) || StringUtils.isEmpty(nextTitle)) {
				nextProgramView.setText("即将播出：" + " 暂无信息");
			} else {
				nextProgramView.setText("即将播出： " + nextTime + " " + nextTitle);
			}

			if (percent > 0 && percent <= 100) {
				programProgressView.setProgress(percent);
			} else {
				programProgressView.setProgress(5);
			}
		}

	}

	/**
	 * Fills the playlist and channel fields from the Intent. An ACTION_VIEW Intent gives a
	 * one-item playlist from its data URI and leaves every other field at its default; numofUris
	 * stays 0, so the first error shows the cannot-play dialog. Otherwise the extras fill the
	 * fields and the list for currType is loaded. An empty playlist finishes the activity.
	 */
	protected void initializeData() {
		Intent intent = getIntent();
		String action = intent.getAction();

		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			String one = intent.getDataString();
			mPlayListSelected = 0;
			mPlayListArray = new ArrayList<String>();
			mPlayListArray.add(one);
		} else {
			// selected defaults to 0. A missing playlist becomes an empty list, so the emptiness
			// check below finishes the activity.
			mPlayListSelected = intent.getIntExtra("selected", 0);
			mPlayListArray = intent.getStringArrayListExtra("playlist");
			if (mPlayListArray == null) {
				mPlayListArray = new ArrayList<String>();
			}
			mTvName = intent.getStringExtra("tvname");
			mTvTitle = intent.getStringExtra("tvtitle");
			isFavourite = intent.getBooleanExtra("isfavourite", false);
			mTVID = intent.getIntExtra("tvid", -1);
			currType = intent.getIntExtra("filtertype", 0);
			currChannelType = intent.getIntExtra("channeltype", 0);
			mPath = intent.getStringExtra("path");
			String secondUrlsString = intent.getStringExtra("secondurl");

			long startTime = intent.getLongExtra("starttime", 0);
			long endTime = intent.getLongExtra("endtime", 0);

			// The second-URL extra is a JSON array of strings. Anything that fails to parse leaves
			// no alternates.
			try {
				JSONArray arrays = new JSONArray(secondUrlsString);
				secondUrls = new String[arrays.length()];
				for (int i = 0; i < arrays.length(); i++) {
					secondUrls[i] = arrays.getString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				secondUrls = new String[0];
			}

			// Alternates follow the primary, so a primary plus ["a", "b"] gives three entries and
			// numofUris = 3.
			for (int i = 0; i < secondUrls.length; i++) {
				mPlayListArray.add(secondUrls[i]);
			}
			numofUris = mPlayListArray.size();
			mTvNameView.setText(mTvName);
			mTvTitleView.setText("正在播出：" + mTvTitle);
			mPlayerTimeView.setText(getPlayTime(startTime, endTime));
			// The toolbar icon, the settings icon and the settings text start from the Intent's
			// flag, with no database check.
			if (isFavourite) {
				mFavouriteToggleButton
						.setBackgroundResource(R.drawable.ic_fav_checked);
				settingsfavView.setBackgroundResource(R.drawable.fav_yes);
				favView.setText("已收藏");
				favViewHint.setText("（点击取消收藏）");
			} else {
				mFavouriteToggleButton
						.setBackgroundResource(R.drawable.ic_fav);
				settingsfavView.setBackgroundResource(R.drawable.fav_cancel);
				favView.setText("收藏");
				favViewHint.setText("（点击即可收藏）");

			}
			// Sets currCategory and the visible list for currType before the list is filled below.
			// For type 10 the province lists were already filled by initContiesChannel during
			// initializeControls.
			initChannelPanel();
			if (currType == 9) {
				try {
					addFavouriteChannel();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else if (currType == 10) {
				channelView.setVisibility(View.GONE);
				contiesList.setVisibility(View.VISIBLE);
				subContiesList.setVisibility(View.VISIBLE);
			} else {
				try {
					filterForItemBeans();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		}
		// The adapter wraps itemBeans itself, so every later refill only needs
		// notifyDataSetChanged.
		itemAdapter = new ItemAdapter(this, itemBeans, channelView);
		channelView.setAdapter(itemAdapter);
		if (mPlayListArray == null || mPlayListArray.size() == 0) {
			Log.e(LOGTAG, "initializeData(): empty");
			finish();
		}
	}

	/**
	 * Types 0 to 9 map to the same category index and its label. Type 10 uses the local-channels
	 * label and swaps the channel list for the two province lists. Any other value leaves
	 * currCategory as it was.
	 */
	private void initChannelPanel() {
		channelView.setVisibility(View.VISIBLE);
		switch (currType) {
		case 0:
			mChannelTitle.setText(mChannelCategory.get(0));
			currCategory = 0;
			break;
		case 1:
			mChannelTitle.setText(mChannelCategory.get(1));
			currCategory = 1;
			break;
		case 2:
			mChannelTitle.setText(mChannelCategory.get(2));
			currCategory = 2;
			break;
		case 3:
			mChannelTitle.setText(mChannelCategory.get(3));
			currCategory = 3;
			break;
		case 4:
			mChannelTitle.setText(mChannelCategory.get(4));
			currCategory = 4;
			break;
		case 5:
			mChannelTitle.setText(mChannelCategory.get(5));
			currCategory = 5;
			break;
		case 6:
			mChannelTitle.setText(mChannelCategory.get(6));
			currCategory = 6;
			break;
		case 7:
			mChannelTitle.setText(mChannelCategory.get(7));
			currCategory = 7;
			break;
		case 8:
			mChannelTitle.setText(mChannelCategory.get(8));
			currCategory = 8;
			break;
		case 9:
			mChannelTitle.setText(mChannelCategory.get(9));
			currCategory = 9;
			break;
		case 10:
			mChannelTitle.setText(getString(R.string.type_conties));
			currCategory = 10;
			channelView.setVisibility(View.GONE);
			contiesList.setVisibility(View.VISIBLE);
			subContiesList.setVisibility(View.VISIBLE);

			break;
		}

	}

	/**
	 * Both lists are indexed by currCategory (0..9), so they must keep the same order. The long
	 * labels are numbered 1..10 for display; the short list also names the local channels (10),
	 * which the category cycle does not reach.
	 */
	private void initChannelCategory() {
		mChannelCategory = new ArrayList<String>();
		Resources r = this.getResources();
		mChannelCategory.add("1" + " " + r.getString(R.string.type_hot));
		mChannelCategory.add("2" + " " + r.getString(R.string.type_cctv));
		mChannelCategory.add("3" + " " + r.getString(R.string.type_weishi));
		mChannelCategory.add("4" + " " + r.getString(R.string.type_hd));
		mChannelCategory.add("5" + " " + r.getString(R.string.type_oversea));
		mChannelCategory.add("6" + " " + r.getString(R.string.type_sport));
		mChannelCategory.add("7" + " " + r.getString(R.string.type_cartoon));
		mChannelCategory.add("8" + " " + r.getString(R.string.type_movie));
		mChannelCategory.add("9" + " " + r.getString(R.string.type_news));

		// Index 9, the favourites label, is the category whose list comes from addFavouriteChannel
		// rather than from a tag filter.
		mChannelCategory.add("10" + " " + r.getString(R.string.channel_favourite));

		mChannelCategoryShort = new ArrayList<String>();
		mChannelCategoryShort.add(r.getString(R.string.type_hot_short));
		mChannelCategoryShort.add(r.getString(R.string.type_cctv_short));
		mChannelCategoryShort.add(r.getString(R.string.type_weishi_short));
		mChannelCategoryShort.add(r.getString(R.string.type_hd_short));
		mChannelCategoryShort.add(r.getString(R.string.type_oversea_short));
		mChannelCategoryShort.add(r.getString(R.string.type_sport_short));
		mChannelCategoryShort.add(r.getString(R.string.type_cartoon_short));
		mChannelCategoryShort.add(r.getString(R.string.type_movie_short));
		mChannelCategoryShort.add(r.getString(R.string.type_news_short));
		mChannelCategoryShort.add(r
				.getString(R.string.channel_favourite_short));
		mChannelCategoryShort.add(r.getString(R.string.type_conties_short));

	}

	/**
	 * mMaxVolume is the music stream's maximum, the scale onto which onVolumeSlide maps slide
	 * fractions.
	 */
	private void initGesture() {
		mVolumeBrightnessLayout = findViewById(R.id.operation_volume_brightness);
		mOperationBg = (ImageView) findViewById(R.id.operation_bg);
		mOperationPercent = (ImageView) findViewById(R.id.operation_percent);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		mVerticalGestureDetector = new GestureDetector(this, new MyGestureListener());

	}

	/**
	 * The left list shows provinces and the right list shows that province's channels, ordered by
	 * rating ascending. The chosen province index is saved under "contiesflag" and restored by
	 * selectDefault at start.
	 */
	private void initContiesChannel() {
		contiesList = (ListView) this.findViewById(R.id.contieslistView);
		subContiesList = (ListView) this.findViewById(R.id.subListView);
		contiesAdapter = new PlayerChannelAdapter(this, provinces);
		contiesList.setAdapter(contiesAdapter);
		contiesList.setSelection(defaultPosition);
		selectDefault(defaultPosition);
		// A province click highlights the row and reloads contiesItems for that province, ordered
		// by rating. It then rebuilds the right-hand adapter with the clicked position and saves
		// the row under "contiesflag" with a synchronous commit.
		contiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				contiesAdapter.setSelectedPosition(position);
				contiesAdapter.notifyDataSetInvalidated();
				QueryBuilder<ContiesItem, Integer> contiesQueryBuilder = contiesDao
						.queryBuilder();
				try {
					contiesQueryBuilder.where().eq("provinceName",
							provinces.get(position));
					contiesQueryBuilder.orderBy("rating", true);
					PreparedQuery<ContiesItem> contiesPreparedQuery = contiesQueryBuilder
							.prepare();
					contiesItems.clear();
					contiesItems.addAll(contiesDao.query(contiesPreparedQuery));
				} catch (SQLException e) {
					e.printStackTrace();
				}
				subContiesAdapter = new PlayerSubChannelAdapter(
						PlayerActivity.this, contiesItems, position);
				subContiesList.setAdapter(subContiesAdapter);
				subContiesList
						.setOnItemClickListener(new ContiesSubItemClickListener());
				subContiesList.setOnScrollListener(onScrollListener);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("contiesflag", position);
				editor.commit();

			}
		});

		contiesList.setOnScrollListener(onScrollListener);
	}

	/**
	 * Runs the same query as a province click but does not save the preference, and it passes 0 to
	 * the sub adapter instead of the position.
	 */
	private void selectDefault(int position) {
		contiesAdapter.setSelectedPosition(position);
		contiesAdapter.notifyDataSetInvalidated();
		QueryBuilder<ContiesItem, Integer> contiesQueryBuilder = contiesDao
				.queryBuilder();
		try {
			contiesQueryBuilder.where().eq("provinceName",
					provinces.get(position));
			contiesQueryBuilder.orderBy("rating", true);
			PreparedQuery<ContiesItem> contiesPreparedQuery = contiesQueryBuilder
					.prepare();
			contiesItems.clear();
			contiesItems.addAll(contiesDao.query(contiesPreparedQuery));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		subContiesAdapter = new PlayerSubChannelAdapter(this, contiesItems, 0);
		subContiesList.setAdapter(subContiesAdapter);
		subContiesList.setOnItemClickListener(new ContiesSubItemClickListener());
		subContiesList.setOnScrollListener(onScrollListener);
	}

	/**
	 * A cancelled plugin install calls htmlContentParseFail on the parser. A NullPointerException,
	 * such as while mHtmlContentParser is still null, is caught and printed only when
	 * Constants.Debug is set.
	 */
	@Override
	public void onInstallLetv5P2PPluginCancel() {
		try {
			mHtmlContentParser.htmlContentParseFail();
		} catch (NullPointerException npe) {
			if (Constants.Debug) {
				npe.printStackTrace();

			}
		}
	}

	// 频道列表onItemClick
	private class ChannelItemClickListener implements
			AdapterView.OnItemClickListener {
		/**
		 * Restarts the panel's 10-second hide timer and remembers the row for D-pad stepping. For
		 * a P2P stream it asks PluginUtils to show the install dialog, then plays the row.
		 */
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			endChannelPanel();

			MobclickAgent.onEvent(PlayerActivity.this, "player_change",
					mTvName);
			currentPlayPosition = position;
			ModeItem item = itemBeans.get(position);

			// 乐视P2P插件处理
			if (item.getStream_url() != null
					&& item.getStream_url().startsWith(Constants.LETV_P2P_HEADER5)) {
				PluginUtils.setShowLetv5P2PPluginInstallDialog(true);
			}
			playChannel(item);
		}

	}

	/**
	 * Plays a local channel from the province list. It rebuilds the playlist like playChannel but
	 * sets currChannelType to 0, so favourite clicks go to contiesFavouriteDao. It does not call
	 * addToHistory and does not update currentTVID, the guide or the settings favourite view.
	 */
	private class ContiesSubItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			mPlayListSelected = 0;
			mPlayListArray.clear();
			mPlayListArray.add(contiesItems.get(position).getStream_url());
			String secondUrl = contiesItems.get(position).getSecond_url();
			mTvName = contiesItems.get(position).getTvName();
			mTvTitle = "地方台";
			mPath = contiesItems.get(position).getPath();
			mTVID = contiesItems.get(position).getTv_id();
			currChannelType = 0;
			mTvNameView.setText(mTvName);
			mTvTitleView.setText("正在播出：" + mTvTitle);
			mPlayerTimeView.setText(getPlayTime(contiesItems.get(position)));
			try {
				JSONArray arrays = new JSONArray(secondUrl);
				secondUrls = new String[arrays.length()];
				for (int i = 0; i < arrays.length(); i++) {
					secondUrls[i] = arrays.getString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				secondUrls = new String[0];
			}

			for (int i = 0; i < secondUrls.length; i++) {
				mPlayListArray.add(secondUrls[i]);
			}
			numofUris = mPlayListArray.size();
			try {
				if (contiesFavouriteDao.idExists(contiesItems.get(position)
						.getTv_id())) {
					isFavourite = true;
				} else {
					isFavourite = false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (isFavourite) {
				mFavouriteToggleButton
						.setBackgroundResource(R.drawable.ic_fav_checked);

			} else {
				mFavouriteToggleButton
						.setBackgroundResource(R.drawable.ic_fav);
			}
			subContiesList.invalidateViews();
			MobclickAgent.onEvent(PlayerActivity.this, "conties_channel",
					mTvName);

			reload(null);
		}

	}

	/**
	 * Switches to a channel chosen from the list, the history tiles or D-pad stepping. The
	 * playlist becomes the stream URL plus the JSON alternates, and the favourite state is read
	 * from the table that data1 names. reload then starts the stream, and the title and guide show
	 * for 10 seconds.
	 */
	private void playChannel(ModeItem item) {
		// Called before currentTVID is reassigned below, so the channel being left is the one
		// moved to the front of the history.
		addToHistory();
		mPlayListSelected = 0;
		mPlayListArray.clear();
		mPlayListArray.add(item.getStream_url());
		String secondUrl = item.getSecond_url();
		mTvName = item.getTvName();
		mTvTitle = item.getEpg_title();
		mTVID = item.getTv_id();
		currentTVID = mTVID;
		mPath = item.getPath();
		mTvNameView.setText(mTvName);
		mTvTitleView.setText("正在播出：" + mTvTitle);
		mPlayerTimeView.setText(getPlayTime(item));
		try {
			JSONArray arrays = new JSONArray(secondUrl);
			secondUrls = new String[arrays.length()];
			for (int i = 0; i < arrays.length(); i++) {
				secondUrls[i] = arrays.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			secondUrls = new String[0];
		}

		for (int i = 0; i < secondUrls.length; i++) {
			mPlayListArray.add(secondUrls[i]);
		}
		numofUris = mPlayListArray.size();
		// data1 of 1 means the main table and 0 the local table. Any other value keeps the
		// previous currChannelType and isFavourite.
		if (item.getData1() == 1) {
			currChannelType = 1;
			try {
				if (favouriteDao.idExists(item.getTv_id())) {
					isFavourite = true;
				} else {
					isFavourite = false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		} else if (item.getData1() == 0) {
			currChannelType = 0;
			try {
				if (contiesFavouriteDao.idExists(item.getTv_id())) {
					isFavourite = true;
				} else {
					isFavourite = false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		if (isFavourite) {
			mFavouriteToggleButton
					.setBackgroundResource(R.drawable.ic_fav_checked);

		} else {
			mFavouriteToggleButton.setBackgroundResource(R.drawable.ic_fav);
		}

		channelView.invalidateViews();
		MobclickAgent.onEvent(PlayerActivity.this, "player_channel_info",
				mTvName);
		// reload(null) plays entry 0, the primary URL set above.
		reload(null);

		if (playerTitleArea.getVisibility() != View.VISIBLE) {
			playerTitleArea.setVisibility(View.VISIBLE);
		}

		if (mRelativeLayoutInfoPanel.getVisibility() != View.VISIBLE) {
			mRelativeLayoutInfoPanel.setVisibility(View.VISIBLE);
		}
		playerTitleView.setText(item.getTvName());
		playerTitleCategory.setText(mChannelCategoryShort
				.get(currCategory));
		showCurrentInfo();

		endTitleAndInfoPanel();

	
	}

	/**
	 * Channel ids as strings, most recent first, at most 10. The list is saved under "historylist"
	 * and read back in onCreate.
	 */
	private List<String> historyList = new ArrayList<String>();

	/**
	 * Moves currentTVID to the front, drops the oldest entry past 10, and saves the list. Example:
	 * ["5", "9", "3"] with currentTVID 3 becomes ["3", "5", "9"] and is stored as "3,5,9,". Ids of
	 * 0 or less, such as before anything has loaded, are skipped.
	 */
	private void addToHistory() {
		if (currentTVID > 0) {
			int n = historyList.indexOf("" + currentTVID);
			if (n == -1) {
				historyList.add(0, "" + currentTVID);
			} else {
				historyList.remove(n);
				historyList.add(0, "" + currentTVID);
			}
			if (historyList.size() > 10) {
				historyList.remove(historyList.size() - 1);
			}

			SharedPreferences.Editor editor = prefs.edit();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < historyList.size(); i++) {
				buffer.append(historyList.get(i)).append(",");
			}
			editor.putString("historylist", buffer.toString());
			editor.commit();
		}
	}

	/**
	 * Puts the controls into their before-playback state for a new player. It clears the loaded
	 * flag, restores the aspect mode from defaultRatio, shows the play icon and hides both bars.
	 */
	protected void resetMediaPlayer() {
		mMediaPlayerLoaded = false;
		mAspectRatio = defaultRatio;

		mImageButtonTogglePlay.setVisibility(View.VISIBLE);
		int resource = SystemUtility.getDrawableId("btn_play_1");
		mImageButtonTogglePlay.setBackgroundResource(resource);

		mImageButtonSwitchAspectRatio.setVisibility(View.VISIBLE);
		String szResource = String.format("btn_aspect_ratio_%d", mAspectRatio);
		// Two icons serve four modes: modes 0 and 2 show icon 0, and modes 1 and 3 show icon 1.
		if (mAspectRatio == SURFACE_FILL || mAspectRatio == SURFACE_16_9) {
			szResource = String.format("btn_aspect_ratio_%d", SURFACE_FILL);
		} else {
			szResource = String.format("btn_aspect_ratio_%d", SURFACE_4_3);
		}
		resource = SystemUtility.getDrawableId(szResource);
		mImageButtonSwitchAspectRatio.setBackgroundResource(resource);

		mRelativeLayoutControlBar.setVisibility(View.GONE);
		mRelativeLayoutInfoBar.setVisibility(View.GONE);
	}

	/**
	 * Only toggles visibility; link is not used. Making a SurfaceView visible creates its surface
	 * and fires surfaceCreated. Setting the other view to GONE destroys its surface, and that
	 * callback releases a player of the other kind.
	 */
	protected void selectMediaPlayer(String link, boolean vlcPlayer) {
		boolean bUseDef = !vlcPlayer;

		mSurfaceViewDef.setVisibility(bUseDef ? View.VISIBLE : View.GONE);
		mSurfaceViewVlc.setVisibility(!bUseDef ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a player of the requested kind and starts preparing it asynchronously;
	 * MEDIA_PLAYER_PREPARED later starts it. Callers release any earlier player first, because
	 * this method overwrites the field.
	 */
	protected void createMediaPlayer(boolean bUseDef, String path,
			SurfaceHolder holder) {
		resetMediaPlayer();
		mProgressBarPreparing.setVisibility(View.VISIBLE);
		mMediaPlayer = AbsMediaPlayer.getMediaPlayer(bUseDef);
		// Listeners are attached before prepareAsync, so callbacks from the first moments of
		// preparation reach this activity.
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnProgressUpdateListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);

		mMediaPlayer.reset();
		mMediaPlayer.setDisplay(holder);
		mMediaPlayer.setDataSource(path, 0, 0);
		mMediaPlayer.prepareAsync();

	}

	/**
	 * The started flag is cleared whenever a player exists, but release happens only when the kind
	 * matches. Example: a Def surface destroyed while a Vlc player plays clears
	 * mMediaPlayerStarted and keeps the Vlc player.
	 */
	protected void destroyMediaPlayer(boolean bUseDef) {

		if (mMediaPlayer != null) {
			mMediaPlayerStarted = false;

			boolean bThisDef = isDefMediaPlayer(mMediaPlayer);
			if (bUseDef == bThisDef) {
				mMediaPlayer.setDisplay(null);
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Starts each player at most once, and only after it has been marked loaded.
	 */
	protected void startMediaPlayer() {
		if (mMediaPlayerStarted || !mMediaPlayerLoaded || mMediaPlayer == null)
			return;

		mMediaPlayer.start();
		isVideoStop = false;
		mMediaPlayerStarted = true;
	}

	/**
	 * Sets the surface buffer to the video size, then sizes both the surface and the video area.
	 * FILL uses the whole display. A fixed ratio keeps the full height and shrinks the width when
	 * the display is wider than the ratio, and otherwise keeps the width and shrinks the height.
	 * Example: 1920x1080 at 4:3 gives 1080 * 4 / 3 = 1440, so 1440x1080; a 1080x1920 display at
	 * 16:9 gives a height of 1080 * 9 / 16 = 607.
	 */
	protected void changeSurfaceSize(AbsMediaPlayer mp, SurfaceView surface,
			int aspectRatio) {
		int videoHeight = 0, videoWidth = 0, displayWidth, displayHeight;
		if (mp != null) {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
		}
		SurfaceHolder surfaceHolder = surface.getHolder();
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		displayHeight = getWindowManager().getDefaultDisplay().getHeight();

		int targetW = -1, targetH = -1;
		switch (aspectRatio) {
		case SURFACE_FILL:
			break;
		case SURFACE_4_3:
			targetW = 4;
			targetH = 3;
			break;
		case SURFACE_16_9:
			targetW = 16;
			targetH = 9;
			break;
		case SURFACE_16_10:
			targetW = 16;
			targetH = 10;
			break;
		case SURFACE_NONE:
			targetW = videoWidth;
			targetH = videoHeight;
			break;
		}
		// SURFACE_NONE with no video size yet (0 by 0) fails this test and keeps the full display.
		if (targetW > 0 && targetH > 0) {
			double ard = (double) displayWidth / displayHeight;
			double art = (double) targetW / (double) targetH;

			if (ard > art) {
				displayWidth = displayHeight * targetW / targetH;
			} else {
				displayHeight = displayWidth * targetH / targetW;
			}
		}

		// override the layout params at the runtime for SurfaceView
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		lp.width = displayWidth;
		lp.height = displayHeight;
		surface.setLayoutParams(lp);
		surface.invalidate();

		// override the layout params at the runtime for the video area
		lp = mRelativeLayoutVideoArea.getLayoutParams();
		lp.width = displayWidth;
		lp.height = displayHeight;
		mRelativeLayoutVideoArea.setLayoutParams(lp);
		mRelativeLayoutVideoArea.invalidate();

	}

	/**
	 * Always 4:3 by width: height = width * 3 / 4, so 1080 wide gives 810. The same LayoutParams
	 * object is given to both the surface and the video area.
	 */
	protected void changeHorizontalSurfaceSize(AbsMediaPlayer mp,
			SurfaceView surface, int aspectRatio) {
		int videoHeight = 0, videoWidth = 0, displayHeight, displayWidth;
		if (mp != null) {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
		}

		SurfaceHolder surfaceHolder = surface.getHolder();
		surfaceHolder.setFixedSize(videoWidth, videoHeight);

		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		displayHeight = getWindowManager().getDefaultDisplay().getHeight();

		int targetW = -1, targetH = -1;
		targetW = 4;
		targetH = 3;

		if (targetW > 0 && targetH > 0) {
			displayHeight = displayWidth * targetH / targetW;
		}

		// override the layout params at the runtime for SurfaceView
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		lp.width = displayWidth;
		lp.height = displayHeight;

		surface.setLayoutParams(lp);

		surface.invalidate();

		mRelativeLayoutVideoArea.setLayoutParams(lp);
		mRelativeLayoutVideoArea.invalidate();
	}

	/**
	 * Teardown runs in this order: release the parser, save the channel, stop P2P, stop refreshes,
	 * unregister both receivers, record history, then release a Vlc-kind player. A Def-kind player
	 * is left to its surface's surfaceDestroyed callback.
	 */
	@Override
	public void onDestroy() {

		if (mHtmlContentParser != null) {
			mHtmlContentParser.release();
		}

		saveCurrentChannel();
		if (mLeService != null) {
			mLeService.stopCurrentP2P();
			mLeService = null;
		}

		refreshHandler.removeCallbacks(refreshTask);

		// Both receivers are registered in initializeControls, which runs even when onCreate
		// returns early on an empty playlist.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mPackageAddedReceiver);
		addToHistory();
		destroyMediaPlayer(false);

		super.onDestroy();

	}

	/**
	 * Stores the channel id and the category type under "lastChannel" and "lastType".
	 */
	private void saveCurrentChannel() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lastChannel", mTVID);
		editor.putInt("lastType", currType);
		editor.commit();

	}

	@Override
	public void onStart() {
		super.onStart();

		// The update check runs only when Utils.isYuntuBoxVersion returns true.
		if (Utils.isYuntuBoxVersion(this)) {
			UmengUpdateAgent.setUpdateAutoPopup(true);
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
		}
	}

	/**
	 * Cancels pending parses and pauses the player without releasing it; the player can still be
	 * released later when its surface goes away. Nulling handler stops ReloadHandler from posting
	 * more steps.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mHtmlContentParser != null) {
			mHtmlContentParser.cancelExistParser(null, false);
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			mImageButtonTogglePlay.setBackgroundResource(R.drawable.btn_play_0);
		}
		if (handler != null) {
			handler = null;
		}

		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Index in itemBeans of the row last played from the list. D-pad up and down step from it with
	 * wraparound.
	 */
	private int currentPlayPosition = 0;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.before_channel:
			changeToBeforeCategory();
			break;
		case R.id.next_channel:
			changeToNextCategory();
			break;
		// Ignored until the player is loaded. The icon shows the state after the press: a playing
		// player is paused and shows btn_play_0, and a paused one starts and shows btn_play_1.
		case R.id.player_button_toggle_play:
			if (mMediaPlayerLoaded) {
				boolean bPlaying = false;
				if (mMediaPlayer != null) {
					bPlaying = mMediaPlayer.isPlaying();
				}
				if (bPlaying) {
					if (mMediaPlayer != null) {
						mMediaPlayer.pause();
					}
					isVideoStop = true;
				} else {
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
					}
					isVideoStop = false;
				}

				String szResource = String.format("btn_play_%d", bPlaying ? 0
						: 1);

				int resource = SystemUtility.getDrawableId(szResource);
				mImageButtonTogglePlay.setBackgroundResource(resource);

			}
			break;
		case R.id.player_button_change_channel:

			showChannelPanel();

			break;
		case R.id.player_button_switch_aspect_ratio:
			endChannelPanel();
			if (mMediaPlayerLoaded) {
				// 0: fill, 1: 4:3, 2: 16:9, 3: 16:10
				mAspectRatio = (mAspectRatio + 1) % SURFACE_MAX;
				// Saved so the next player keeps the user's mode. Example: 3 (16:10) + 1 = 4, and
				// 4 % 4 = 0 (fill).
				defaultRatio = mAspectRatio;
				if (mMediaPlayer != null) {
					changeSurfaceSize(mMediaPlayer,
							isDefMediaPlayer(mMediaPlayer) ? mSurfaceViewDef
									: mSurfaceViewVlc, mAspectRatio);

				}

				String szResource = String.format("btn_aspect_ratio_%d",
						SURFACE_FILL);
				if (mAspectRatio == SURFACE_FILL
						|| mAspectRatio == SURFACE_16_9) {
					szResource = String.format("btn_aspect_ratio_%d",
							SURFACE_FILL);
				} else {
					szResource = String.format("btn_aspect_ratio_%d", SURFACE_4_3);
				}
				int resource = SystemUtility.getDrawableId(szResource);
				mImageButtonSwitchAspectRatio.setBackgroundResource(resource);
				StringBuffer msg = new StringBuffer();
				msg.append("当前画面比例 ");
				if (mAspectRatio == SURFACE_FILL) {
					msg.append("全屏");
				} else if (mAspectRatio == SURFACE_4_3) {
					msg.append("4:3");
				} else if (mAspectRatio == SURFACE_16_9) {
					msg.append("16:9");
				} else if (mAspectRatio == SURFACE_16_10) {
					msg.append("16:10");
				}
				showToast(msg.toString());
				MobclickAgent.onEvent(this, "player_change_ratio");

			}
			break;
		// Lists the current playlist with the playing entry highlighted. Picking a row hides the
		// bar, selects that entry and reloads.
		case R.id.player_button_change_source:
			ListView sourceList = (ListView) findViewById(R.id.sourcelist);
			SourceAdapter sourceAdapter = new SourceAdapter(this,
					mPlayListArray, sourceList);
			sourceAdapter.setSelectedPosition(mPlayListSelected);
			sourceList.setAdapter(sourceAdapter);
			sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mLinearLayoutSourceBar.setVisibility(View.INVISIBLE);
					mPlayListSelected = position;
					reload(null);
				}
			});
			mLinearLayoutSourceBar.setVisibility(View.VISIBLE);
			break;
		case R.id.exit_button:
			finish();
			MobclickAgent.onEvent(this, "player_exit_button");

			break;
		// currChannelType picks the table: 1 toggles a FavouriteItem for mTVID and 0 toggles a
		// ContiesFavouriteItem; in the local branch only the toolbar icon changes. Other values do
		// nothing. The UI flips before the database call, and a failure there is only printed.
		case R.id.favourite:
		case R.id.favourite_settings:
			if (currChannelType == 1) {
				if (isFavourite) {
					isFavourite = false;
					mFavouriteToggleButton
							.setBackgroundResource(R.drawable.ic_fav);
					settingsfavView
							.setBackgroundResource(R.drawable.fav_cancel);
					favView.setText("收藏");
					favViewHint.setText("（点击即可收藏）");
					try {
						favouriteDao.deleteById(mTVID);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Utils.toastNow(getResources().getString(
							R.string.cancel_collect_successful), this);

					MobclickAgent.onEvent(this, "player_cancelfavouritemain");
				} else {
					isFavourite = true;
					mFavouriteToggleButton
							.setBackgroundResource(R.drawable.ic_fav_checked);
					settingsfavView.setBackgroundResource(R.drawable.fav_yes);
					favView.setText("已收藏");
					favViewHint.setText("（点击可取消收藏）");

					try {
						favouriteDao.create(new FavouriteItem(mTVID));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Utils.toastNow(
							getResources().getString(R.string.collect_successful),
							this);
					MobclickAgent.onEvent(this, "player_addfavouritemain");

				}

			} else if (currChannelType == 0) {
				if (isFavourite) {
					isFavourite = false;
					mFavouriteToggleButton
							.setBackgroundResource(R.drawable.ic_fav);
					try {
						contiesFavouriteDao.deleteById(mTVID);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Toast.makeText(
							PlayerActivity.this,
							getResources().getString(
									R.string.cancel_collect_successful),
							Toast.LENGTH_SHORT).show();
					MobclickAgent
							.onEvent(PlayerActivity.this, "player_conties_favourite");
				} else {
					isFavourite = true;
					mFavouriteToggleButton
							.setBackgroundResource(R.drawable.ic_fav_checked);
					try {
						contiesFavouriteDao.create(new ContiesFavouriteItem(
								mTVID));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Toast.makeText(PlayerActivity.this,
							getResources().getString(R.string.collect_successful),
							Toast.LENGTH_SHORT).show();
					MobclickAgent.onEvent(PlayerActivity.this, "player_conties_favourite");

				}
			}
			break;
		case R.id.player_error:
			showReportDialog();
			break;
		}

	}

	/**
	 * Reasons offered in the report dialog; the chosen index, 0 to 6, is sent as err_id.
	 */
	CharSequence[] items = { "声音和画面不同步", "无法播放", "缓冲频繁", "无图像或无声音",
			"播放一段卡住不动", "播放时自动退出", "播放内容非直播" };

	/**
	 * Choosing a reason posts it and thanks the user at once, without waiting for the response.
	 * The dialog closes only through a choice or the cancel button.
	 */
	private void showReportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("播放问题反馈");

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				postErrorInfo(which);
				showToast("您的反馈已提交，感谢：)");
			}
		});
		builder.setCancelable(false);
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The outcome of the error report is ignored.
	 */
	private AsyncHttpResponseHandler errorInfoResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {

		}

		@Override
		public void onFailure(Throwable throwable) {

		}

	};

	/**
	 * POSTs to Constants.URL_REPORT_ERR followed by mTVID and &err_id, with no body.
	 */
	private void postErrorInfo(int which) {
		MobclickAgent.onEvent(this, "report_error");
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Constants.URL_REPORT_ERR + mTVID
				+ "&err_id=" + which, errorInfoResponseHandler);

	}

	/**
	 * Shows the channel bar with its 10-second hide timer and hides the control bar, info bar and
	 * lock. It also clears the one-time "ischannelpannelnew" flag.
	 */
	private void showChannelPanel() {
		endChannelPanel();
		boolean isChannelNew = prefs.getBoolean("ischannelpannelnew", true);
		if (isChannelNew) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ischannelpannelnew", false);
			editor.commit();
		}
		mLinearLayoutChannelBar.setVisibility(View.VISIBLE);
		mRelativeLayoutControlBar.setVisibility(View.INVISIBLE);
		mRelativeLayoutInfoBar.setVisibility(View.INVISIBLE);
		mImageButtonLockUp.setVisibility(View.INVISIBLE);
		MobclickAgent.onEvent(this, "player_channel_button");
	}

	/**
	 * Wraps over the 10 long labels, so the index runs from 0 to 9: next from 9 goes to 0, and
	 * previous from 0 goes to 9. The local category, 10, is not part of this cycle.
	 */
	private void changeToNextCategory() {
		currCategory++;
		if (currCategory >= mChannelCategory.size()) {
			currCategory = 0;
		}
		changeCategory();
	}

	private void changeToBeforeCategory() {
		currCategory--;
		if (currCategory < 0) {
			currCategory = mChannelCategory.size() - 1;
		}
		changeCategory();
	}

	/**
	 * Sets currType to the category index and refills itemBeans, from favourites for 9 and from
	 * the tag query otherwise, then scrolls to the top. It does not play anything.
	 */
	private void changeCategory() {
		endChannelPanel();
		mChannelTitle.setText(mChannelCategory.get(currCategory));
		switch (currCategory) {
		case 0:
			currType = 0;
			break;
		case 1:
			currType = 1;
			break;
		case 2:
			currType = 2;
			break;
		case 3:
			currType = 3;
			break;
		case 4:
			currType = 4;
			break;

		case 5:
			currType = 5;
			break;
		case 6:
			currType = 6;
			break;
		case 7:
			currType = 7;
			break;
		case 8:
			currType = 8;
			break;
		case 9:
			currType = 9;
			break;
		default:
			break;
		}

		if (currType == 10) {
			channelView.setVisibility(View.GONE);
			contiesList.setVisibility(View.VISIBLE);
			subContiesList.setVisibility(View.VISIBLE);
		} else if (currType == 9) {
			channelView.setVisibility(View.VISIBLE);
			contiesList.setVisibility(View.GONE);
			subContiesList.setVisibility(View.GONE);
			try {
				addFavouriteChannel();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			itemAdapter.notifyDataSetChanged();
			channelView.setSelection(0);
		} else {
			channelView.setVisibility(View.VISIBLE);
			contiesList.setVisibility(View.GONE);
			subContiesList.setVisibility(View.GONE);
			try {
				filterForItemBeans();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			itemAdapter.notifyDataSetChanged();
			channelView.setSelection(0);

		}
	}

	/**
	 * Works like the plain next/previous pair, but ClickCategory is told the direction so an empty
	 * favourites list is skipped. Moving right from 8 with no favourites reaches 9, finds nothing
	 * and goes on to 0. The recursion ends at a tag category, whose branch does not recurse.
	 */
	private void clickToNextCategory() {
		currCategory++;
		if (currCategory >= mChannelCategory.size()) {
			currCategory = 0;
		}
		ClickCategory(1);
	}

	private void clickToBeforeCategory() {
		currCategory--;
		if (currCategory < 0) {
			currCategory = mChannelCategory.size() - 1;
		}
		ClickCategory(0);
	}

	/**
	 * Does the same refill as changeCategory plus the empty-favourites skip. The D-pad left and
	 * right keys use it before playing the first row.
	 */
	private void ClickCategory(int direction) {
		endChannelPanel();
		mChannelTitle.setText(mChannelCategory.get(currCategory));
		switch (currCategory) {
		case 0:
			currType = 0;
			break;
		case 1:
			currType = 1;
			break;
		case 2:
			currType = 2;
			break;
		case 3:
			currType = 3;
			break;
		case 4:
			currType = 4;
			break;

		case 5:
			currType = 5;
			break;
		case 6:
			currType = 6;
			break;
		case 7:
			currType = 7;
			break;
		case 8:
			currType = 8;
			break;
		case 9:
			currType = 9;
			break;
		default:
			break;
		}
		if (currType == 10) {
			channelView.setVisibility(View.GONE);
			contiesList.setVisibility(View.VISIBLE);
			subContiesList.setVisibility(View.VISIBLE);
		} else if (currType == 9) {
			channelView.setVisibility(View.VISIBLE);
			contiesList.setVisibility(View.GONE);
			subContiesList.setVisibility(View.GONE);
			try {
				addFavouriteChannel();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			itemAdapter.notifyDataSetChanged();
			channelView.setSelection(0);
			// 收藏为空时继续切换到相邻分类
			if (itemBeans.size() == 0) {
				if (direction == 1) {
					clickToNextCategory();
				} else if (direction == 0) {
					clickToBeforeCategory();
				}
			}
		} else {
			channelView.setVisibility(View.VISIBLE);
			contiesList.setVisibility(View.GONE);
			subContiesList.setVisibility(View.GONE);
			try {
				filterForItemBeans();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			itemAdapter.notifyDataSetChanged();
			channelView.setSelection(0);

		}
	}

	/**
	 * Shows the playlist URLs as numbered, labelled source rows, with the selected one in orange.
	 */
	class SourceAdapter extends ArrayAdapter<String> {

		private int selectedPosition = 0;

		public SourceAdapter(Activity context, List<String> sources,
				ListView listView) {
			super(context, 0, sources);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = (Activity) getContext();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.source_item_in_play, null);
			} else {
				view = convertView;
			}
			String sourcename = getItem(position);
			TextView sourceView = (TextView) view.findViewById(R.id.sourcename);
			ImageView labelView1 = (ImageView) view.findViewById(R.id.label1);
			ImageView labelView2 = (ImageView) view.findViewById(R.id.label2);
			// Numbers are one-based and padded when they have one digit: position 0 shows "  1.
			// ", and position 11 shows "12.  ".
			int rightNum = position + 1;
			String number = rightNum + ".  ";
			if (rightNum < 10) {
				number = "  " + rightNum + ".  ";
			}
			// Main-table channels get a badge on the first source, and an HD badge when the URL
			// contains one of two substrings. Local channels get neither badge.
			if (currChannelType == 1) {
				if (position == 0) {
					labelView1.setVisibility(View.VISIBLE);
					labelView1.setBackgroundResource(R.drawable.label5);
				} else {
					labelView1.setVisibility(View.GONE);
				}

				if (sourcename.contains("letv") || sourcename.contains("800")) {
					labelView2.setBackgroundResource(R.drawable.label_hd);
				} else {
					labelView2.setBackgroundDrawable(null);
				}
			}

			// The label comes from the first substring that matches, in the order tested; any
			// other URL gets the generic line label.
			if (sourcename.contains("letv")) {
				sourceView.setText(number + "乐视网[letv]");
			} else if (sourcename.contains("cntv")) {
				sourceView.setText(number + "央视网[cntv]");
			} else if (sourcename.contains("qq")) {
				sourceView.setText(number + "腾讯视频[qq]");
			} else if (sourcename.contains("sohu")) {
				sourceView.setText(number + "搜狐视频[sohu]");
			} else if (sourcename.contains("pptv")) {
				sourceView.setText(number + "pptv");
			} else if (sourcename.contains("ifeng")) {
				sourceView.setText(number + "凤凰网[ifeng]");
			} else {
				sourceView.setText(number + "普通线路");
			}

			if (selectedPosition == position) {
				sourceView.setTextColor(getResources().getColor(R.color.orange));
			} else {
				sourceView.setTextColor(getResources().getColor(
						R.color.player_source_name_normal));
			}

			return view;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

	}

	/**
	 * Channel rows with number, name and program title. The row whose name equals mTvName is drawn
	 * in light green.
	 */
	class ItemAdapter extends ArrayAdapter<ModeItem> {

		public ItemAdapter(Activity context, List<ModeItem> channelItems,
				ListView listView) {
			super(context, 0, channelItems);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = (Activity) getContext();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.channel_item_in_play, null);
			} else {
				view = convertView;
			}
			ModeItem channelItem = getItem(position);
			TextView numberView = (TextView) view.findViewById(R.id.number);
			// Numbers 1 to 9 are zero-padded: position 0 gives "01", and position 11 gives "12 ".
			int rightNum = position + 1;
			String number = rightNum + " ";
			if (rightNum < 10) {
				number = "0" + rightNum;
			}
			numberView.setText(number);
			TextView channelNameView = (TextView) view
					.findViewById(R.id.tvname_player);

			channelNameView.setText(channelItem.getTvName());

			String titleName = channelItem.getEpg_title();
			MarqueeTextView programNameView = (MarqueeTextView) view
					.findViewById(R.id.programname_player);
			if (titleName == null || titleName.equals("")) {
				programNameView.setVisibility(View.INVISIBLE);
			} else {
				programNameView.setText(titleName);
				programNameView.setVisibility(View.INVISIBLE);
			}

			channelNameView.setTextColor(getResources().getColor(
					R.color.player_tvname));
			programNameView.setTextColor(getResources().getColor(
					R.color.player_programname));
			numberView.setTextColor(getResources().getColor(
					R.color.player_tvname));
			if (mTvName.equals(channelItem.getTvName())) {
				channelNameView.setTextColor(getResources().getColor(
						R.color.lightgreen));
				programNameView.setTextColor(getResources().getColor(
						R.color.lightgreen));

				numberView.setTextColor(getResources().getColor(
						R.color.lightgreen));

			}

			return view;
		}
	}

	/**
	 * The seek-bar callbacks do not change playback.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {

		if (mMediaPlayerLoaded) {
			int id = seekBar.getId();

		}
	}

	/**
	 * Each player callback becomes a Message with the player in obj. mEventHandler can then tell
	 * the backends apart and handle the event on the main thread, whichever thread the player
	 * calls from.
	 */
	@Override
	public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {

		Message msg = new Message();
		msg.obj = mp;
		msg.what = MEDIA_PLAYER_BUFFERING_UPDATE;
		msg.arg1 = percent;
		mEventHandler.sendMessage(msg);
	}

	@Override
	public void onCompletion(AbsMediaPlayer mp) {

		Message msg = new Message();
		msg.obj = mp;
		msg.what = MEDIA_PLAYER_COMPLETION;
		mEventHandler.sendMessage(msg);
	}

	/**
	 * Returning true tells the player that the error and info events are handled.
	 */
	@Override
	public boolean onError(AbsMediaPlayer mp, int what, int extra) {

		Message msg = new Message();
		msg.obj = mp;
		msg.what = MEDIA_PLAYER_ERROR;
		msg.arg1 = what;
		msg.arg2 = extra;
		mEventHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean onInfo(AbsMediaPlayer mp, int what, int extra) {

		Message msg = new Message();
		msg.obj = mp;
		msg.what = MEDIA_PLAYER_INFO;
		msg.arg1 = what;
		msg.arg2 = extra;
		mEventHandler.sendMessage(msg);
		return true;
	}

	@Override
	public void onPrepared(AbsMediaPlayer mp) {

		Message msg = new Message();
		msg.obj = mp;
		msg.what = MEDIA_PLAYER_PREPARED;
		mEventHandler.sendMessage(msg);
	}

	@Override
	public void onProgressUpdate(AbsMediaPlayer mp, int cur, int max) {

		Message msg = new Message();
		msg.obj = mp;
		msg.what = MEDIA_PLAYER_PROGRESS_UPDATE;
		msg.arg1 = cur;
		msg.arg2 = max;
		mEventHandler.sendMessage(msg);
	}

	@Override
	public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {

		Message msg = new Message();
		msg.obj = mp;
		msg.what = MEDIA_PLAYER_VIDEO_SIZE_CHANGED;
		msg.arg1 = width;
		msg.arg2 = height;
		mEventHandler.sendMessage(msg);
	}

	/**
	 * Sets the volume from the slide fraction measured since the gesture began. The fraction is
	 * scaled by 0.8 and held to a size of at least 0.1, then converted to steps of mMaxVolume,
	 * added to the baseline and clamped. Example: max 15, baseline 7, slide 0.5 gives 0.4 * 15 =
	 * 6, so 13. A slide of 0.05 becomes 0.1, 1.5 truncates to 1, so 8.
	 */
	private void onVolumeSlide(float percent) {
		float percentNew = (float) (percent * 0.8);
		if (percentNew < 0.1 && percentNew > 0) {
			percentNew = 0.1f;
		}
		if (percentNew > -0.1 && percentNew < 0) {
			percentNew = -0.1f;
		}
		if (mVolume == -1) {
			mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (mVolume < 0)
				mVolume = 0;

			mOperationBg.setImageResource(R.drawable.video_volumn_bg);
			mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
		}

		int index = (int) (percentNew * mMaxVolume) + mVolume;
		if (index > mMaxVolume)
			index = mMaxVolume;
		else if (index < 0)
			index = 0;

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

		// The bar's width is the full bar's width times index / mMaxVolume; for example, 200 * 13
		// / 15 = 173.
		ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
		lp.width = findViewById(R.id.operation_full).getLayoutParams().width
				* index / mMaxVolume;
		mOperationPercent.setLayoutParams(lp);
	}

	/**
	 * Sets the window brightness to the baseline plus half the slide fraction, clamped to the
	 * range 0.01 to 1. The window's default brightness is negative (no override), which the first
	 * step turns into a 0.5 baseline. Example: baseline 0.5 and slide 0.4 give 0.5 + 0.2 = 0.7,
	 * and the bar becomes 70% of the full bar's width.
	 */
	private void onBrightnessSlide(float percent) {
		float percentNew = (float) (percent * 0.5);
		if (mBrightness < 0) {
			mBrightness = getWindow().getAttributes().screenBrightness;
			if (mBrightness <= 0.00f)
				mBrightness = 0.50f;
			if (mBrightness < 0.01f)
				mBrightness = 0.01f;

			mOperationBg
					.setImageResource(R.drawable.video_brightness_bg);
			mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
		}
		WindowManager.LayoutParams lpa = getWindow().getAttributes();
		lpa.screenBrightness = mBrightness + percentNew;
		if (lpa.screenBrightness > 1.0f)
			lpa.screenBrightness = 1.0f;
		else if (lpa.screenBrightness <= 0.01f)
			lpa.screenBrightness = 0.01f;
		getWindow().setAttributes(lpa);

		ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
		lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * lpa.screenBrightness);
		mOperationPercent.setLayoutParams(lp);
	}

	/**
	 * Routes to the first detector in landscape and to the second otherwise. The detector's result
	 * is returned, so the view keeps receiving the gesture when onDown returns true.
	 */
	private class VideoTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (PlayerActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				return PlayerActivity.this.mGestureDetector.onTouchEvent(event);

			return PlayerActivity.this.mVerticalGestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * A touch down toggles the overlays and ends any slide. Scrolling near the left or right edge
	 * adjusts brightness or volume.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			endCTLGesture(0);
			endALGesture();
			// Returning true makes the touch listener consume the down event, which the view needs
			// in order to receive the rest of the gesture.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (e1 != null && e2 != null) {
				float mOldX = e1.getX(), mOldY = e1.getY();
				int y = (int) e2.getRawY();
				Display disp = getWindowManager().getDefaultDisplay();
				int windowWidth = disp.getWidth();
				int windowHeight = disp.getHeight();
				// Only the outer fifths of the screen react. On a screen 1920 wide, a start past
				// 1536 changes volume and a start at or before 384 changes brightness. The
				// fraction is (start y - current y) / height, positive when sliding up.
				if (mOldX > windowWidth * 4.0 / 5)// 右边滑动
					onVolumeSlide((mOldY - y) / windowHeight);
				else if (mOldX <= windowWidth / 5.0)// 左边滑动
					onBrightnessSlide((mOldY - y) / windowHeight);

				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			Log.e(LOGTAG, "get MotionEvent value null");
			return true;
		}
	}

	/**
	 * Clearing the baselines makes the next slide read the current level again. The overlay hides
	 * one second after the latest touch down, because earlier pending hides are removed first.
	 */
	private void endALGesture() {
		mVolume = -1;
		mBrightness = -1f;

		mDismissALHandler.removeMessages(0);
		mDismissALHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Each of these methods restarts a 10-second hide timer. The pending message is removed first,
	 * so a call at 0 s and another at 4 s hide the panel at 14 s.
	 */
	private void endChannelPanel() {
		mDismissChannelHandler.removeMessages(0);
		mDismissChannelHandler.sendEmptyMessageDelayed(0, 10000);
	}

	private void endTitleAndInfoPanel() {
		mDismissTitleHandler.removeMessages(0);
		mDismissTitleHandler.sendEmptyMessageDelayed(0, 10000);
	}

	private void endSettingsPanel() {
		mDismissSettingsHandler.removeMessages(0);
		mDismissSettingsHandler.sendEmptyMessageDelayed(0, 10000);
	}

	/**
	 * One tap closes the channel bar if it is open, or else the source bar if that is open.
	 * Otherwise it flips the lock button, the control bar and the info bar, each on its own.
	 */
	private void endCTLGesture(int mKeyCode) {
		int visibility;
		visibility = mLinearLayoutChannelBar.getVisibility();
		if (visibility == View.VISIBLE) {
			mLinearLayoutChannelBar.setVisibility(View.INVISIBLE);
		} else {
			visibility = mLinearLayoutSourceBar.getVisibility();
			if (visibility == View.VISIBLE) {
				mLinearLayoutSourceBar.setVisibility(View.INVISIBLE);
			} else {
				if (mImageButtonLockUp.getVisibility() != View.VISIBLE) {
					mImageButtonLockUp.setVisibility(View.VISIBLE);
				} else {
					mImageButtonLockUp.setVisibility(View.INVISIBLE);
				}

				if (mRelativeLayoutControlBar.getVisibility() != View.VISIBLE) {
					mRelativeLayoutControlBar.setVisibility(View.VISIBLE);
				} else {
					mRelativeLayoutControlBar.setVisibility(View.GONE);
				}

				if (mRelativeLayoutInfoBar.getVisibility() != View.VISIBLE) {
					mRelativeLayoutInfoBar.setVisibility(View.VISIBLE);
				} else {
					mRelativeLayoutInfoBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Handles remote keys. Up and down step through channels when no panel is open. Left and right
	 * switch category and play its first channel, or only switch the list while the channel bar is
	 * open. Menu and Mute toggle the settings panel. Back, Menu, Mute, and left/right with the
	 * channel bar open return true at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		switch (keyCode) {

		// Back closes the channel bar and the info panel first, then the settings panel, and
		// finishes only when none is open.
		case KeyEvent.KEYCODE_BACK:
			if (mLinearLayoutChannelBar.getVisibility() == View.VISIBLE
					|| mRelativeLayoutInfoPanel.getVisibility() == View.VISIBLE) {
				mLinearLayoutChannelBar.setVisibility(View.INVISIBLE);
				mRelativeLayoutInfoPanel.setVisibility(View.INVISIBLE);
			} else {
				if (mRelativeLayoutSettingsPanel.getVisibility() == View.VISIBLE) {
					mRelativeLayoutSettingsPanel.setVisibility(View.INVISIBLE);
				} else {
					exitPlayer();
				}
			}
			return handled;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mLinearLayoutChannelBar.getVisibility() == View.VISIBLE) {
				endChannelPanel();
			} else if (mRelativeLayoutSettingsPanel.getVisibility() == View.VISIBLE) {
				endSettingsPanel();
			} else {
				// Wraps around itemBeans: with 20 rows, down from position 19 goes to 0, and up
				// from 0 goes to 19.
				currentPlayPosition++;
				if (currentPlayPosition >= itemBeans.size()) {
					currentPlayPosition = 0;
				}
				playChannel(itemBeans.get(currentPlayPosition));
				showTitleAndPanel();
				MobclickAgent.onEvent(this, "upanddown");
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (mLinearLayoutChannelBar.getVisibility() == View.VISIBLE) {
				endChannelPanel();
			} else if (mRelativeLayoutSettingsPanel.getVisibility() == View.VISIBLE) {
				endSettingsPanel();
			} else {
				currentPlayPosition--;
				if (currentPlayPosition < 0) {
					currentPlayPosition = itemBeans.size() - 1;
				}
				playChannel(itemBeans.get(currentPlayPosition));
				showTitleAndPanel();
				MobclickAgent.onEvent(this, "upanddown");
			}
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:

			// With the channel bar open, left and right only change which list is shown, and
			// return at once.
			if (mLinearLayoutChannelBar.getVisibility() == View.VISIBLE) {
				changeToBeforeCategory();
				endChannelPanel();
				return handled;

			} else if (mRelativeLayoutSettingsPanel.getVisibility() == View.VISIBLE) {
				endSettingsPanel();
			} else {

				// clickToBeforeCategory skips an empty favourites list, then the first row of the
				// new category plays.
				clickToBeforeCategory();
				currentPlayPosition = 0;
				playChannel(itemBeans.get(currentPlayPosition));
				showTitleAndPanel();
				MobclickAgent.onEvent(this, "leftandright");

			}

			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:

			if (mLinearLayoutChannelBar.getVisibility() == View.VISIBLE) {

				changeToNextCategory();
				endChannelPanel();
				return handled;

			} else if (mRelativeLayoutSettingsPanel.getVisibility() == View.VISIBLE) {
				endSettingsPanel();
			} else {

				clickToNextCategory();
				currentPlayPosition = 0;
				playChannel(itemBeans.get(currentPlayPosition));
				showTitleAndPanel();
				MobclickAgent.onEvent(this, "leftandright");

			}

			break;
		// Opening the settings panel hides the title, the info panel and the channel bar. It then
		// refreshes the history tiles, focuses the first tile and starts the panel's 10-second
		// hide timer.
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MUTE:

			if (mRelativeLayoutSettingsPanel.getVisibility() != View.VISIBLE) {
				int visibility = playerTitleArea.getVisibility();
				if (visibility == View.VISIBLE) {
					playerTitleArea.setVisibility(View.INVISIBLE);
				}
				if (mRelativeLayoutInfoPanel.getVisibility() == View.VISIBLE) {
					mRelativeLayoutInfoPanel.setVisibility(View.INVISIBLE);
				}
				if (mLinearLayoutChannelBar.getVisibility() == View.VISIBLE) {
					mLinearLayoutChannelBar.setVisibility(View.INVISIBLE);
				}
				mRelativeLayoutSettingsPanel.setVisibility(View.VISIBLE);
				refreshOftenView();
				oftenArea1.requestFocus();
				endSettingsPanel();

			} else {
				mRelativeLayoutSettingsPanel.setVisibility(View.INVISIBLE);
			}

			return handled;
		default:
			break;

		}

		// 方向键处理后仍交给系统默认处理
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * Wraparound for the channel list. A down key-up that leaves the selection on the last row
	 * sets isBottom, and the next down key-up with the bar still open jumps to the first row.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mLinearLayoutChannelBar.getVisibility() == View.VISIBLE) {
				if (isBottom) {
					channelView.setSelection(0);
					channelView.requestFocus();
					isBottom = false;
				}
				endChannelPanel();
				int mPosition = channelView.getSelectedItemPosition();
				if (mPosition == itemBeans.size() - 1) {
					isBottom = true;
				}
			}
			break;
		case KeyEvent.KEYCODE_ENTER:

		// Enter and center open the channel bar with focus, show the title and the info panel, and
		// restart both hide timers.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (mLinearLayoutChannelBar.getVisibility() != View.VISIBLE) {
				mLinearLayoutChannelBar.setVisibility(View.VISIBLE);
				channelView.requestFocus();
			}
			if (playerTitleArea.getVisibility() != View.VISIBLE) {
				playerTitleArea.setVisibility(View.VISIBLE);
			}
			if (mRelativeLayoutInfoPanel.getVisibility() != View.VISIBLE) {
				mRelativeLayoutInfoPanel.setVisibility(View.VISIBLE);
			}

			endChannelPanel();
			endTitleAndInfoPanel();

			break;
		default:
			break;

		}
		return super.onKeyUp(keyCode, event);
	}

	private void showTitleAndPanel() {
		if (playerTitleArea.getVisibility() != View.VISIBLE) {
			playerTitleArea.setVisibility(View.VISIBLE);
		}
		if (mRelativeLayoutInfoPanel.getVisibility() != View.VISIBLE) {
			mRelativeLayoutInfoPanel.setVisibility(View.VISIBLE);
		}
		endTitleAndInfoPanel();
	}

	/**
	 * Finishes the player on the first Back with no panel open.
	 */
	private void exitPlayer() {
		finish();
	}

	/**
	 * These handlers only hide. The end* methods decide when, by posting what 0 after a delay.
	 */
	private Handler mDismissChannelHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int visibility = mLinearLayoutChannelBar.getVisibility();
			if (visibility == View.VISIBLE)
				mLinearLayoutChannelBar.setVisibility(View.INVISIBLE);
		};
	};

	private Handler mDismissTitleHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int visibility = playerTitleArea.getVisibility();
			if (visibility == View.VISIBLE)
				playerTitleArea.setVisibility(View.INVISIBLE);
			if (mRelativeLayoutInfoPanel.getVisibility() == View.VISIBLE) {
				mRelativeLayoutInfoPanel.setVisibility(View.INVISIBLE);
			}
		};
	};
	private Handler mDismissSettingsHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int visibility = mRelativeLayoutSettingsPanel.getVisibility();
			if (visibility == View.VISIBLE)
				mRelativeLayoutSettingsPanel.setVisibility(View.INVISIBLE);
		};
	};

	private Handler mDismissALHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			mVolumeBrightnessLayout.setVisibility(View.INVISIBLE);
		};
	};

	private boolean isBottom = false;

	/**
	 * A touch scroll or a fling restarts the channel bar's hide timer, so the bar stays open while
	 * the user scrolls.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				break;
			// 正在滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				endChannelPanel();
				break;
			// 手指做了抛的动作（手指离开屏幕前，用力滑了一下）
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				endChannelPanel();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Stops any running P2P session on every call, then turns a URL that LeService recognises into
	 * its P2P form. Other URLs, and any URL when there is no service, come back unchanged.
	 */
	public String rebuildUrl(String url) {
		String newUrl = url;

		if (mLeService != null) {
			mLeService.stopCurrentP2P();
			if (mLeService.isLetvP2P(url)) {
				newUrl = mLeService.buildLetvP2PUrl(url);
			}
		}

		return newUrl;
	}

	/**
	 * Plays url, or the selected playlist entry when url is null, with a new player. When the
	 * parser must resolve the URL first, nothing is created here, and a later startVideo(String)
	 * callback brings the resolved URL back to this method. With no parser, nothing happens.
	 */
	public void reload(String url) {
		// 正在结束的Activity收到reload请求时不重建mediaplayer
		if (isFinishing()) {
			return;
		}

		// url is null for replays, errors and source switches. Parser results and the plugin path
		// in onResume pass a URL explicitly.
		String uri;
		if (url == null) {
			uri = mPlayListArray.get(mPlayListSelected);
		} else {
			uri = url;
		}

		uri = encodeUri(uri);
		uri = rebuildUrl(uri);

		// 乐视P2P插件处理
		if (uri.startsWith(Constants.LETV_P2P_HEADER5)) {
			PluginUtils.installLetv5P2PPluginApk(this, this);
		}

		if (mHtmlContentParser != null) {
			mHtmlContentParser.cancelExistParser(uri, false);
			// The old player of the same kind is released, and the new one is created directly on
			// the existing holder without waiting for surfaceCreated.
			if (!mHtmlContentParser.needSecondParse(uri, false)) {
				if (Constants.isSupportVlc && decodeMode) {
					destroyMediaPlayer(false);
					selectMediaPlayer(uri, true);
					createMediaPlayer(false, uri, mSurfaceHolderVlc);
					mMediaPlayer.setDisplay(mSurfaceHolderVlc);
					MobclickAgent.onEvent(this, "softdecode");
				} else {
					destroyMediaPlayer(true);
					selectMediaPlayer(uri, false);
					createMediaPlayer(true, uri, mSurfaceHolderDef);
					MobclickAgent.onEvent(this, "harddecode");

				}

			}
		}

	}

	/**
	 * After the plugin was installed, the selected URL is reloaded explicitly. Otherwise, a player
	 * that exists but is not playing, such as one paused in onPause, is replaced through
	 * reload(null) rather than resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Logger.i("onResume " + mPlayListArray.get(mPlayListSelected));
		if (letv5P2PPluginInstalled) {
			String uri = mPlayListArray.get(mPlayListSelected);
			reload(uri);
			letv5P2PPluginInstalled = false;
		} else {
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
				reload(null);
			}
			MobclickAgent.onResume(this);

		}
	}

	/**
	 * Loads the channels of currType from the main table into itemBeans, ordered by rating
	 * ascending. Types 0 to 8 each filter with LIKE on a tag substring, and rows whose
	 * stream_valid is -1 are excluded.
	 */
	private void filterForItemBeans() throws SQLException {
		QueryBuilder<ItemBean, Integer> queryBuilder = channelDao
				.queryBuilder();
		queryBuilder.orderBy("rating", true);
		Where<ItemBean, Integer> where = queryBuilder.where();
		switch (currType) {
		case 0:
			where.like("tags", "%热门%");
			break;
		case 1:
			where.like("tags", "%央视%");
			break;
		case 2:
			where.like("tags", "%卫视%");
			break;
		case 3:
			where.like("tags", "%高清%");
			break;
		case 4:
			where.like("tags", "%财经%");
			break;
		case 5:
			where.like("tags", "%体育%");
			break;
		case 6:
			where.like("tags", "%少儿%");
			break;
		case 7:
			where.like("tags", "%电影%");
			break;
		case 8:
			where.like("tags", "%资讯%");
			break;
		}
		where.and();
		where.ne("stream_valid", -1);
		PreparedQuery<ItemBean> preparedQuery = queryBuilder.prepare();
		itemBeans.clear();
		itemBeans.addAll(channelDao.query(preparedQuery));
	}

	/**
	 * Rebuilds itemBeans from favourites, main-table favourites first and then local ones. Each is
	 * looked up by its channel id and skipped when its stream_valid is -1. Iterating a Dao walks
	 * its whole table.
	 */
	private void addFavouriteChannel() throws SQLException {
		itemBeans.clear();
		for (FavouriteItem item : favouriteDao) {
			ItemBean itemBean = channelDao.queryForId(item.getChannelID());
			if (itemBean.getStream_valid() != -1) {
				itemBeans.add(itemBean);
			}

		}

		for (ContiesFavouriteItem item : contiesFavouriteDao) {
			ContiesItem contiesItem = contiesDao.queryForId(item.getChannelID());
			if (contiesItem.getStream_valid() != -1) {
				itemBeans.add(contiesItem);
			}

		}
	}

	/**
	 * Re-posts itself after each run, so refreshes repeat every five minutes until onDestroy
	 * removes the task.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			syncChannelInfo();
			refreshHandler.postDelayed(this, refreshTime);
		}
	};

	/**
	 * Requests the channel list from Constants.URL_STRING with the app's version name appended.
	 */
	private void syncChannelInfo() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(Constants.URL_STRING + Utils.getVersionName(this),
				refreshChannelResponseHandler);
	}

	/**
	 * A non-null body is decoded and stored off the main thread. A failure only logs an analytics
	 * event.
	 */
	private AsyncHttpResponseHandler refreshChannelResponseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			if (content != null) {
				new PlayerRefreshChannelTask().execute(content);
			}
		}

		public void onFailure(Throwable throwable) {
			MobclickAgent.onEvent(PlayerActivity.this, "player_download_failed");
		};
	};

	/**
	 * The result is null on both paths, so onPostExecute always refreshes the rows, whether or not
	 * the table changed.
	 */
	private class PlayerRefreshChannelTask extends AsyncTask<String, Void, String[]> {

		/**
		 * Runs off the main thread. It decodes the base64 body and writes the channels to the
		 * database. onPostExecute, on the main thread that also refills itemBeans, refreshes its
		 * ItemBean rows in place and notifies the adapter. Unparseable JSON leaves the table
		 * unchanged.
		 */
		protected String[] doInBackground(String... values) {
			String resolveContent = Utils.resolveBase64String(values[0]);
			JSONArray arrays;
			try {
				arrays = new JSONArray(resolveContent);
			} catch (Exception e) {
				e.printStackTrace();

				return null;
			}
			Utils.resolveJson(channelDao, arrays, false);
			return null;

		}

		protected void onPostExecute(String[] result) {
			refreshItemBeans();
			if (itemAdapter != null) {
				itemAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Re-reads from channelDao only the rows with data1 of 1, which are cast to ItemBean; local
	 * rows keep their old values. An SQLException ends the loop for the remaining rows.
	 */
	private void refreshItemBeans() {
		try {
			for (ModeItem item : itemBeans) {

				if (item.getData1() == 1) {
					channelDao.refresh((ItemBean) item);
				}

			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opened on first use and kept for the life of the activity.
	 */
	public DBHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
		}
		return databaseHelper;
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so a new message replaces the text of the one showing instead of
	 * queueing another.
	 */
	public void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	public int getDisplayRotation() {
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * Formats the program's start and end seconds as HH:mm. A start of 0 or less uses the current
	 * time, and an end of 0 or less shows "24:00". A channel with neither therefore shows, for
	 * example, "14:05-24:00".
	 */
	public String getPlayTime(ModeItem item) {
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat();
		String startTime;
		String endTime;
		mSimpleDateFormat.applyPattern("HH:mm");
		if (item.getStart_time() > 0) {
			startTime = mSimpleDateFormat.format(new Date(
					item.getStart_time() * 1000L));
		} else {
			startTime = mSimpleDateFormat.format(new Date());
		}
		if (item.getEnd_time() > 0) {
			endTime = mSimpleDateFormat.format(new Date(item.getEnd_time() * 1000L));
		} else {
			endTime = "24:00";
		}
		String time = startTime + "-" + endTime;
		return time;
	}

	/**
	 * Same as the ModeItem form. The arguments are long, so start * 1000 is computed in long.
	 */
	public String getPlayTime(long start, long end) {
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat();
		String startTime;
		String endTime;
		mSimpleDateFormat.applyPattern("HH:mm");
		if (start > 0) {
			startTime = mSimpleDateFormat.format(new Date(start * 1000));
		} else {
			startTime = mSimpleDateFormat.format(new Date());
		}
		if (end > 0) {
			endTime = mSimpleDateFormat.format(new Date(end * 1000));
		} else {
			endTime = "24:00";
		}
		String time = startTime + "-" + endTime;
		return time;
	}

	/**
	 * Sets or clears both the fullscreen and the layout-no-limits window flags.
	 */
	private void setFullScreen(boolean enable) {

		if (enable) {
			android.view.WindowManager.LayoutParams lp = getWindow()
					.getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			android.view.WindowManager.LayoutParams attr = getWindow()
					.getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * Fills the five history tiles from the first five history ids. Each id is looked up in the
	 * main channel table, and its tile's click is bound to playChannel. Slots with no id show the
	 * placeholder. A non-numeric id or a failed query is printed and leaves that tile as it was.
	 */
	private void refreshOftenView() {

		if (historyList.size() >= 1 && historyList.get(0) != null) {
			try {
				final ItemBean item = channelDao.queryForId(Integer
						.valueOf(historyList.get(0)));
				oftenTitle1.setText(item.getTvName());
				loadDrawable(oftenView1, item.getFrameurl());

				oftenArea1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						playChannel(item);
						MobclickAgent.onEvent(PlayerActivity.this,
								"history_change");
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		} else {
			oftenTitle1.setText("暂无信息");
			oftenView1.setBackgroundResource(R.drawable.live_default);
		}
		if (historyList.size() >= 2 && historyList.get(1) != null) {
			try {
				final ItemBean item = channelDao.queryForId(Integer
						.valueOf(historyList.get(1)));
				oftenTitle2.setText(item.getTvName());
				loadDrawable(oftenView2, item.getFrameurl());
				oftenArea2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						playChannel(item);

						MobclickAgent.onEvent(PlayerActivity.this,
								"history_change");
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			oftenTitle2.setText("暂无信息");
			oftenView2.setBackgroundResource(R.drawable.live_default);
		}
		if (historyList.size() >= 3 && historyList.get(2) != null) {
			try {
				final ItemBean item = channelDao.queryForId(Integer
						.valueOf(historyList.get(2)));
				oftenTitle3.setText(item.getTvName());
				loadDrawable(oftenView3, item.getFrameurl());
				oftenArea3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						playChannel(item);
						MobclickAgent.onEvent(PlayerActivity.this,
								"history_change");
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			oftenTitle3.setText("暂无信息");
			oftenView3.setBackgroundResource(R.drawable.live_default);
		}
		if (historyList.size() >= 4 && historyList.get(3) != null) {
			try {
				final ItemBean item = channelDao.queryForId(Integer
						.valueOf(historyList.get(3)));
				oftenTitle4.setText(item.getTvName());
				loadDrawable(oftenView4, item.getFrameurl());
				oftenArea4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						playChannel(item);
						MobclickAgent.onEvent(PlayerActivity.this,
								"history_change");
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			oftenTitle4.setText("暂无信息");
			oftenView4.setBackgroundResource(R.drawable.live_default);
		}
		if (historyList.size() >= 5 && historyList.get(4) != null) {
			try {
				final ItemBean item = channelDao.queryForId(Integer
						.valueOf(historyList.get(4)));
				oftenTitle5.setText(item.getTvName());
				loadDrawable(oftenView5, item.getFrameurl());
				oftenArea5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						playChannel(item);

						MobclickAgent.onEvent(PlayerActivity.this,
								"history_change");
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			oftenTitle5.setText("暂无信息");
			oftenView5.setBackgroundResource(R.drawable.live_default);
		}

	}

	/**
	 * Downloads on a new thread and hands the Drawable back through a Handler made on the calling
	 * thread, so the ImageView is updated there. It must be called from the main thread.
	 */
	private void loadDrawable(final ImageView imageView,
			final String imageUrl) {
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageView.setImageDrawable((Drawable) message.obj);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();

	}

	/**
	 * A failure to open leaves inputStream null, and that null is still passed to
	 * createFromStream. The stream is closed only when it was opened.
	 */
	public static Drawable loadImageFromUrl(String url) {
		URL imageUrl;
		InputStream inputStream = null;
		try {
			imageUrl = new URL(url);
			inputStream = imageUrl.openStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		Drawable d = Drawable.createFromStream(inputStream, "src");
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Focus on the favourite entry enlarges its text and shrinks the history title; blur does the
	 * reverse and returns the icon to the current favourite state. History tiles switch to a
	 * focused border and larger text.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.favourite_settings:
			if (hasFocus) {
				settingsfavView.setBackgroundResource(R.drawable.fav_focus);
				favViewHint.setVisibility(View.VISIBLE);
				favView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.player_settings_textsize_large));
				historyTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.player_settings_textsize_normal));
			} else {
				if (isFavourite) {
					settingsfavView.setBackgroundResource(R.drawable.fav_yes);
				} else {
					settingsfavView.setBackgroundResource(R.drawable.fav_cancel);
				}
				favViewHint.setVisibility(View.INVISIBLE);
				favView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.player_settings_textsize_normal));
				historyTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.player_settings_textsize_large));
			}
			break;
		case R.id.often_1:
			if (hasFocus) {
				oftenTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_large));
				oftenBorder1.setBackgroundResource(R.drawable.often_bg_focus);
			} else {
				oftenTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_normal));
				oftenBorder1.setBackgroundResource(R.drawable.often_bg_normal);
			}

			break;
		case R.id.often_5:
			if (hasFocus) {
				oftenTitle5.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_large));
				oftenBorder5.setBackgroundResource(R.drawable.often_bg_focus);
			} else {
				oftenTitle5.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_normal));
				oftenBorder5.setBackgroundResource(R.drawable.often_bg_normal);
			}
			break;
		case R.id.often_2:
			if (hasFocus) {
				oftenTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_large));
				oftenBorder2.setBackgroundResource(R.drawable.often_bg_focus);
			} else {
				oftenTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_normal));
				oftenBorder2.setBackgroundResource(R.drawable.often_bg_normal);
			}
			break;
		case R.id.often_3:
			if (hasFocus) {
				oftenTitle3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_large));
				oftenBorder3.setBackgroundResource(R.drawable.often_bg_focus);
			} else {
				oftenTitle3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_normal));
				oftenBorder3.setBackgroundResource(R.drawable.often_bg_normal);
			}
			break;
		case R.id.often_4:
			if (hasFocus) {
				oftenTitle4.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_large));
				oftenBorder4.setBackgroundResource(R.drawable.often_bg_focus);
			} else {
				oftenTitle4.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.settings_often_textsize_normal));
				oftenBorder4.setBackgroundResource(R.drawable.often_bg_normal);
			}
			break;
		}

	}

	/**
	 * The battery "level" extra is used directly as a percent, not divided by the scale extra: a
	 * level of 45 selects battery_icon_6 and shows "45%". Levels above 100 keep the previous icon.
	 */
	private final BroadcastReceiver mReceiver = new android.content.BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
				int nLevel = intent.getIntExtra("level", 0);
				if (nLevel <= 10) {
					mBatteryImageView
							.setBackgroundResource(R.drawable.battery_icon_8);
				} else if (nLevel <= 30) {
					mBatteryImageView
							.setBackgroundResource(R.drawable.battery_icon_7);
				} else if (nLevel <= 50) {
					mBatteryImageView
							.setBackgroundResource(R.drawable.battery_icon_6);
				} else if (nLevel <= 70) {
					mBatteryImageView
							.setBackgroundResource(R.drawable.battery_icon_5);
				} else if (nLevel <= 100) {
					mBatteryImageView
							.setBackgroundResource(R.drawable.battery_icon_4);
				}
				mBatteryTextView.setText(String.format("%d%%", nLevel));
			} else if (action.equals(Intent.ACTION_TIME_TICK)) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				Date curDate = new Date(System.currentTimeMillis());
				String time = sdf.format(curDate);
				mTimeView.setText(time);
			}
		}
	};

	/**
	 * Counts down from leftSecond, one step a second, and calls reload(null) at the end; while
	 * isVideoStop is true it waits without counting. Trace from 7: COUNTDOWN at 7 and 6 re-posts
	 * COUNTDOWN, and at 5 it posts COUNTFIVE and leaves 4. COUNTFIVE posts COUNTDOWN and leaves 3,
	 * then 3 and 2 re-post COUNTDOWN. At 1 it posts COUNTZERO and leaves 0, and COUNTZERO reloads.
	 */
	class ReloadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNTDOWN: {
				if (isVideoStop && handler != null) {
					handler.sendEmptyMessageDelayed(COUNTDOWN, 1000);
				} else {
					if (handler != null) {
						if (leftSecond <= 1 || leftSecond == 5) {
							if (leftSecond == 5) {
								handler.sendEmptyMessageDelayed(COUNTFIVE, 1000);
							} else {
								handler.sendEmptyMessageDelayed(COUNTZERO, 1000);
							}

						} else {
							handler.sendEmptyMessageDelayed(COUNTDOWN, 1000);
						}
						leftSecond--;
					}
				}
				break;
			}

			case COUNTFIVE:
				if (handler != null) {
					handler.sendEmptyMessageDelayed(COUNTDOWN, 1000);
					leftSecond--;
				}
				break;

			case COUNTZERO:
				reload(null);
				break;
			}
		}
	}

}
