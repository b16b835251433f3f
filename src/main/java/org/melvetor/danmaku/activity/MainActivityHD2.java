/*
 * Runs a TV-style home screen with twelve channel tiles. On creation it binds each tile's area,
 * picture, label and border into four parallel lists, tags every area and picture with its index,
 * and loads channels from an ORMLite table filtered by tag and sorted by rating. On each start it
 * downloads channel data over HTTP; RefreshChannelTask stores it, re-reads the table and fills the
 * tiles, and the pictures are fetched on worker threads. Alongside that, the screen shows a
 * per-minute clock, the Wi-Fi signal icon, a persisted decode-mode toggle, and weather fetched on
 * a worker thread and posted back through mHandler.
 */
package org.melvetor.danmaku.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONArray;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.db.FavouriteItem;
import org.melvetor.danmaku.db.ItemBean;
import org.melvetor.danmaku.helper.Constants;
import org.melvetor.danmaku.helper.Utils;
import org.melvetor.danmaku.weather.DBHelperWeather;
import org.melvetor.danmaku.weather.GetIpWeather;
import org.melvetor.danmaku.weather.GetWeatherInfo;
import org.melvetor.danmaku.weather.MyForeignWeather;
import org.melvetor.danmaku.weather.MyWeather;
import org.melvetor.danmaku.weather.YahooCity;

public class MainActivityHD2 extends Activity {
	/**
	 * Name of the preferences file that both the weather runnable and the two update methods use,
	 * under the keys cityname, cityid, yahoocode, yahooname, tmp and img.
	 */
	public static final String PREF_NAME = "pref_weather";
	// 成员变量：
	private ImageView pic1, pic2, pic3, pic4, pic5, pic6, pic7, pic8, pic9,
			pic10, pic11, pic12;
	/**
	 * Each group of twelve goes into a list in the same order by addViewToList, so index i in
	 * every list refers to the same tile.
	 */
	private RelativeLayout view1, view2, view3, view4, view5, view6, view7,
			view8, view9, view10, view11, view12;
	private TextView text1, text2, text3, text4, text5, text6, text7, text8,
			text9, text10, text11, text12;

	private ImageView border1, border2, border3, border4, border5, border6,
			border7, border8, border9, border10, border11, border12;

	/**
	 * Each of these shows a mirrored fading copy of the image loaded into pic9 to pic12, in that
	 * order; loadDrawable sets them.
	 */
	private ImageView reflectView1, reflectView2, reflectView3, reflectView4;
	private ImageView wifiView, weatherView;
	private TextView cityView, tempView, timeView;
	RelativeLayout mainArea;
	private RelativeLayout saomiaoView;
	LinearLayout reflectArea, settingsArea;
	private ImageButton settingsButton, hotButton;

	private LinearLayout decodeArea;
	private ImageView leftArrow, rightArrow;
	private TextView decodeText;

	/**
	 * Index i of each of these lists is the tile whose area and picture carry the Integer tag i,
	 * set by setTag; the focus, click and image handlers use that tag to find a tile's other
	 * views.
	 */
	ArrayList<ImageView> imageViews;
	ArrayList<TextView> textViews;
	ArrayList<RelativeLayout> areaViews;
	ArrayList<ImageView> borderViews;
	/**
	 * Selects the tag substring that filterForItemBeans matches and is passed to the player;
	 * onCreate sets it to 0, and 3 or any value without a case adds no tag condition.
	 */
	public int filterType = 0;

	// data base
	private DBHelper databaseHelper = null;
	public Dao<ItemBean, Integer> channelDao;
	public Dao<FavouriteItem, Integer> favouriteDao;
	/**
	 * Holds the channels for the current filter, ordered by ascending rating; it is cleared and
	 * refilled in place, so the click listener always indexes the latest query result.
	 */
	List<ItemBean> itemBeans = new ArrayList<>();
	// 备份整张表
	List<ItemBean> itemBeansClone = new ArrayList<>();
	/**
	 * Page offset for loadImageViews, which reads item currentPage * 12 + i; it stays 0 in this
	 * class.
	 */
	public int currentPage = 0;

	/**
	 * Wi-Fi bar level from calculateSignalLevel with five levels (0 to 4); the starting 5 survives
	 * only if the lookup throws, which selects the full-signal icon.
	 */
	private int level = 5;

	/**
	 * True from onCreate until onStop; it decides whether a tile flips when its picture arrives,
	 * and nothing here sets it back to true.
	 */
	private boolean isAni = false;

	/**
	 * Mirrors the "decodemode" preference: true selects the soft-decode label, false the
	 * hard-decode one.
	 */
	private boolean softDecode = true;

	/**
	 * Runs on a worker thread started in onCreate because its lookups block; it touches no views
	 * and only posts 5 (domestic) or 6 (foreign) to mHandler, and does nothing when the network is
	 * down.
	 */
	private Runnable weatherRunnable = new Runnable() {
		@Override
		public void run() {
			if (Constants.isNetworkUp(getBaseContext())) {
				// The device locale's country picks the data source: "cn" in any case uses
				// MyWeather, every other country uses MyForeignWeather.
				if (Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
					// 国内天气
					MyWeather mWeather;
					SharedPreferences preferences = getSharedPreferences(
							PREF_NAME, Context.MODE_PRIVATE);
					// An empty saved city name means no city has been chosen yet, so the city is
					// located by IP and mapped to an id through the bundled weather database.
					if (preferences.getString("cityname", "") // 判断是第一次启动还是保存了用户指定的天气
							.equals("")) { // 第一次启动
						GetIpWeather mFirstWeather = new GetIpWeather(
								getBaseContext()); // 获取ip所在的位置信息
						String city_now = mFirstWeather.getCity(
								getString(R.string.str_province),
								getString(R.string.str_city),
								getString(R.string.str_area),
								getString(R.string.str_come_from));
						// The bundled database must be in place before DBHelperWeather opens it;
						// copyDatabase rewrites it each time this branch runs.
						copyDatabase(getBaseContext()); // 复制数据库文件
						String city_id = "";
						try {
							DBHelperWeather dbhelper = new DBHelperWeather(
									getBaseContext());
							// If the lookup throws, city_id stays "" and MyWeather is still built
							// with that empty id.
							city_id = dbhelper.getWeatherIdByArea(city_now);
							dbhelper.closeDB();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mWeather = new MyWeather(getBaseContext(), city_id); // 使用城市id获取天气信息
					} else {
						mWeather = new MyWeather(getBaseContext(),
								preferences.getString("cityid", ""));
					}
					// The fetch blocks on this thread; only afterwards does message 5 ask the UI
					// thread to read the stored values.
					mWeather.getWeather();
					mHandler.sendEmptyMessage(5);
				} else {
					// ////////////////////////////外国天气、
					MyForeignWeather mForeignWeather;
					SharedPreferences preferences = getSharedPreferences(
							PREF_NAME, Context.MODE_PRIVATE);
					// For other countries a saved Yahoo code plays the role the city name plays
					// above.
					if (preferences.getString("yahoocode", "").equals("")) {
						GetIpWeather mFirstWeather = new GetIpWeather(
								getBaseContext());
						String city_now = mFirstWeather.getLocation();
						GetWeatherInfo info = new GetWeatherInfo();
						ArrayList<YahooCity> citylist = info
								.getCityWOEID(city_now);
						if (citylist.isEmpty()) {
							return; // no city found: no weather to show
						}
						// 获取城市的code，名称
						String code = citylist.get(0).getCitycode();
						String name = citylist.get(0).getCityname();
						Log.i("code", code);
						mForeignWeather = new MyForeignWeather(
								getBaseContext(), code, name);
					} else {
						mForeignWeather = new MyForeignWeather(
								getBaseContext(),
								preferences.getString("yahoocode", ""),
								preferences.getString("yahooname", ""));
					}
					mForeignWeather.getWeather();
					mHandler.sendEmptyMessage(6);
				}
			}
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5: // 国内天气
				updateMyWeather();
				break;
			case 6: // 国外天气
				updateMyForeignWeather();
				break;
			default:
				break;
			}
		}
	};

	// 时间更新广播接收器
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Registered in onCreate and unregistered in onDestroy; the tick arrives once a minute, so
		// the label changes only at minute boundaries.
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals(Intent.ACTION_TIME_TICK)) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				String time = sdf.format(curDate);
				timeView.setText(time);
			}
		}
	};

	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The view's Integer tag picks the label and border at the same index, so tags must be
			// set before a tile can take focus; gaining focus enlarges the label and turns it
			// white, losing focus restores the normal size and grey.
			if (hasFocus) {
				textViews.get((Integer) v.getTag()).setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.main_textsize_large));
				textViews.get((Integer) v.getTag()).setTextColor(
						getResources().getColor(R.color.white));
				borderViews.get((Integer) v.getTag()).setBackgroundResource(
						R.drawable.often_bg_focus);
			} else {
				textViews.get((Integer) v.getTag()).setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.main_textsize_normal));
				textViews.get((Integer) v.getTag()).setTextColor(
						getResources().getColor(R.color.main_text_grey));
				borderViews.get((Integer) v.getTag()).setBackgroundResource(
						R.drawable.often_bg_normal);
			}
		}
	};
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag indexes itemBeans directly, so a tile only maps to a channel when itemBeans
			// holds more entries than that tag; a tile without one does nothing.
			int position = (Integer) v.getTag();
			if (position < itemBeans.size()) {
				gotoPlayer(itemBeans.get(position));
			}
		}
	};

	private SharedPreferences prefs;

	/**
	 * Failures are ignored, so the tiles stay unfilled, because only RefreshChannelTask fills
	 * them, while clicks still resolve against the list read in onCreate.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(Throwable throwable) {
		}

		@Override
		public void onSuccess(String content) {
			if (content != null) {
				// Decoding, parsing and table writes happen in the task's background step, off the
				// UI thread.
				new RefreshChannelTask().execute(content);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainhd2);
		// Order matters: views are found first, the lists are allocated and filled next, and the
		// DAOs are fetched before filterForItemBeans uses channelDao.
		initViews();
		imageViews = new ArrayList<ImageView>();
		textViews = new ArrayList<TextView>();
		areaViews = new ArrayList<RelativeLayout>();
		borderViews = new ArrayList<ImageView>();
		addViewToList();
		isAni = true;
		prefs = getSharedPreferences(Constants.SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		filterType = 0;
		try {
			favouriteDao = getHelper().getFavouriteDao();
			channelDao = getHelper().getChannelDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			// Reads whatever the table already holds before any network sync, so clicks work with
			// stored channels even though the tiles are not drawn yet.
			filterForItemBeans();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Tags are set and listeners attached before view1 requests focus, so the first tile's
		// focus callback can read its tag and highlight it.
		setTag();
		addOnFocusListener();
		addOnClickListener();
		view1.requestFocus();

		// The clock is set once here because the first time tick may be up to a minute away.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm"); // 设置时间和日期格式
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String time = sdf.format(curDate);
		timeView.setText(time);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mReceiver, filter);

		new Thread(weatherRunnable).start();

		try {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int wifi = wifiInfo.getRssi();// 获取wifi信号强度
			// calculateSignalLevel maps the RSSI to 0..4; levels 0, 1 and 2 pick normal1 to
			// normal3, and 3, 4 or the untouched 5 pick wifi5.
			level = WifiManager.calculateSignalLevel(wifi, 5);
		} catch (Exception e) {
		}
		if (level == 0) {
			wifiView.setImageResource(R.drawable.normal1);
		} else if (level == 1) {
			wifiView.setImageResource(R.drawable.normal2);
		} else if (level == 2) {
			wifiView.setImageResource(R.drawable.normal3);
		} else {
			wifiView.setImageResource(R.drawable.wifi5);
		}

		// 获取解码模式
		boolean decodeMode = prefs.getBoolean("decodemode", true);
		softDecode = decodeMode;
		if (decodeMode) {
			decodeText.setText("软解优先");
		} else {
			decodeText.setText("硬解优先");
		}
	}

	// 控件初始化
	private void initViews() {
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		view3 = (RelativeLayout) findViewById(R.id.view3);
		view4 = (RelativeLayout) findViewById(R.id.view4);
		view5 = (RelativeLayout) findViewById(R.id.view5);
		view6 = (RelativeLayout) findViewById(R.id.view6);
		view7 = (RelativeLayout) findViewById(R.id.view7);
		view8 = (RelativeLayout) findViewById(R.id.view8);
		view9 = (RelativeLayout) findViewById(R.id.view9);
		view10 = (RelativeLayout) findViewById(R.id.view10);
		view11 = (RelativeLayout) findViewById(R.id.view11);
		view12 = (RelativeLayout) findViewById(R.id.view12);

		pic1 = (ImageView) findViewById(R.id.pic1);
		pic2 = (ImageView) findViewById(R.id.pic2);
		pic3 = (ImageView) findViewById(R.id.pic3);
		pic4 = (ImageView) findViewById(R.id.pic4);
		pic5 = (ImageView) findViewById(R.id.pic5);
		pic6 = (ImageView) findViewById(R.id.pic6);
		pic7 = (ImageView) findViewById(R.id.pic7);
		pic8 = (ImageView) findViewById(R.id.pic8);
		pic9 = (ImageView) findViewById(R.id.pic9);
		pic10 = (ImageView) findViewById(R.id.pic10);
		pic11 = (ImageView) findViewById(R.id.pic11);
		pic12 = (ImageView) findViewById(R.id.pic12);

		border1 = (ImageView) findViewById(R.id.boder1);
		border2 = (ImageView) findViewById(R.id.boder2);
		border3 = (ImageView) findViewById(R.id.boder3);
		border4 = (ImageView) findViewById(R.id.boder4);
		border5 = (ImageView) findViewById(R.id.boder5);
		border6 = (ImageView) findViewById(R.id.boder6);
		border7 = (ImageView) findViewById(R.id.boder7);
		border8 = (ImageView) findViewById(R.id.boder8);
		border9 = (ImageView) findViewById(R.id.boder9);
		border10 = (ImageView) findViewById(R.id.boder10);
		border11 = (ImageView) findViewById(R.id.boder11);
		border12 = (ImageView) findViewById(R.id.boder12);

		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		text5 = (TextView) findViewById(R.id.text5);
		text6 = (TextView) findViewById(R.id.text6);
		text7 = (TextView) findViewById(R.id.text7);
		text8 = (TextView) findViewById(R.id.text8);
		text9 = (TextView) findViewById(R.id.text9);
		text10 = (TextView) findViewById(R.id.text10);
		text11 = (TextView) findViewById(R.id.text11);
		text12 = (TextView) findViewById(R.id.text12);

		reflectView1 = (ImageView) findViewById(R.id.reflect1);
		reflectView2 = (ImageView) findViewById(R.id.reflect2);
		reflectView3 = (ImageView) findViewById(R.id.reflect3);
		reflectView4 = (ImageView) findViewById(R.id.reflect4);

		wifiView = (ImageView) findViewById(R.id.wifipic);
		cityView = (TextView) findViewById(R.id.cityname);
		weatherView = (ImageView) findViewById(R.id.weatherpic);
		tempView = (TextView) findViewById(R.id.temptext);

		mainArea = (RelativeLayout) findViewById(R.id.mainarea);
		reflectArea = (LinearLayout) findViewById(R.id.reflectarea);
		settingsArea = (LinearLayout) findViewById(R.id.settingArea);
		saomiaoView = (RelativeLayout) findViewById(R.id.saomiao);
		timeView = (TextView) findViewById(R.id.main_time);

		hotButton = (ImageButton) findViewById(R.id.hot_tab);

		settingsButton = (ImageButton) findViewById(R.id.settings_tab);
		// Focusing the settings tab swaps the panels: the tile grid and reflections are hidden,
		// the settings and saomiao views are shown, and the hot tab is drawn unfocused.
		settingsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hotButton
							.setBackgroundResource(R.drawable.hot_top_losefocus);
					mainArea.setVisibility(View.INVISIBLE);
					reflectArea.setVisibility(View.INVISIBLE);
					settingsArea.setVisibility(View.VISIBLE);
					saomiaoView.setVisibility(View.VISIBLE);
				}
			}
		});
		// Focusing the hot tab reverses the swap and restores its focused background; onKeyDown
		// relies on this when Back leaves settings.
		hotButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hotButton.setBackgroundResource(R.drawable.hot_tab_bg);
					mainArea.setVisibility(View.VISIBLE);
					reflectArea.setVisibility(View.VISIBLE);
					settingsArea.setVisibility(View.INVISIBLE);
					saomiaoView.setVisibility(View.INVISIBLE);
				}
			}
		});

		decodeArea = (LinearLayout) findViewById(R.id.decodearea);
		decodeText = (TextView) findViewById(R.id.context_view);
		leftArrow = (ImageView) findViewById(R.id.arrow_left);
		rightArrow = (ImageView) findViewById(R.id.arrow_right);
		// Both arrows flip the same two-state flag, so either direction moves to the other mode;
		// commit writes the preference synchronously before the handler returns.
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				if (softDecode) {
					softDecode = false;
					decodeText.setText("硬解优先");
				} else {
					softDecode = true;
					decodeText.setText("软解优先");
				}
				editor.putBoolean("decodemode", softDecode);
				editor.commit();
			}
		});
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				if (softDecode) {
					softDecode = false;
					decodeText.setText("硬解优先");
				} else {
					softDecode = true;
					decodeText.setText("软解优先");
				}
				editor.putBoolean("decodemode", softDecode);
				editor.commit();
			}
		});
	}

	// 更新天气
	private void updateMyWeather() {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		Utils.Logging("city:" + preferences.getString("cityname", ""));
		Utils.Logging("weather:" + preferences.getString("cityname", ""));
		cityView.setText(preferences.getString("cityname", ""));
		tempView.setText(preferences.getString("tmp", ""));
		weatherView.setImageResource(getResourceId((preferences.getString("img",
				""))));
	}

	// 国内天气
	private int getResourceId(String img) {
		int id = R.drawable.sunny03;
		if (!img.equals("")) {
			int weatherid;
			try {
				weatherid = Integer.parseInt(img);
			} catch (NumberFormatException e) {
				weatherid = 0;
			}
			switch (weatherid) {
			case 1:
				id = R.drawable.cloudy03;
				break;
			case 2:
				id = R.drawable.cloudy03;
				break;
			case 3:
				id = R.drawable.h_rain03;
				break;
			case 4:
				id = R.drawable.thunder_shower03;
				break;
			case 5:
				id = R.drawable.thunder_shower03;
				break;
			case 6:
				id = R.drawable.rain_and_snow;
				break;
			case 7:
				id = R.drawable.h_rain03;
				break;
			case 8:
				id = R.drawable.hh_rain03;
				break;
			case 9:
				id = R.drawable.hhh_rain03;
				break;
			case 10:
				id = R.drawable.hh_rain03;
				break;
			case 11:
				id = R.drawable.hhh_rain03;
				break;
			case 12:
				id = R.drawable.hhh_rain03;
				break;
			case 13:
				id = R.drawable.m_snow03;
				break;
			case 14:
				id = R.drawable.h_snow03;
				break;
			case 15:
				id = R.drawable.m_snow03;
				break;
			case 16:
				id = R.drawable.s_snow03;
				break;
			case 17:
				id = R.drawable.h_snow03;
				break;
			case 18:
				id = R.drawable.ics_rain;
				break;
			case 19:
				id = R.drawable.shower01;
				break;
			case 20:
				id = R.drawable.sand_storm02;
				break;
			case 21:
				id = R.drawable.rain_and_snow;
				break;
			case 22:
				id = R.drawable.thunder_shower03;
				break;
			case 23:
				id = R.drawable.thunder_shower03;
				break;
			case 24:
				id = R.drawable.thunder_shower03;
				break;
			case 25:
				id = R.drawable.thunder_shower03;
				break;
			case 26:
				id = R.drawable.rain_and_snow;
				break;
			case 27:
				id = R.drawable.rain_and_snow;
				break;
			case 28:
				id = R.drawable.rain_and_snow;
				break;
			case 29:
				id = R.drawable.ics_rain;
				break;
			case 30:
				id = R.drawable.h_sand_storm03;
				break;
			case 31:
				id = R.drawable.h_sand_storm03;
				break;
			default:
				break;
			}
		}
		return id;
	}

	// 更新国外天气
	private void updateMyForeignWeather() {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		cityView.setText(preferences.getString("yahooname", ""));
		tempView.setText(preferences.getString("tmp", ""));
		weatherView.setImageResource(getResourceId((preferences.getString("img",
				""))));
	}

	// 复制数据库
	public void copyDatabase(Context context) {
		File weatherdbfile = context.getDatabasePath("weather.db");
		File dbDir = weatherdbfile.getParentFile();
		if (!dbDir.exists()) {
			dbDir.mkdirs();
		}

		try {
			if (!weatherdbfile.exists()) {
				weatherdbfile.createNewFile();
			}
			InputStream inputStream = context.getResources()
					.openRawResource(R.raw.weather);
			FileOutputStream outputStream = new FileOutputStream(
					weatherdbfile);
			// The buffer is sized from available() and filled by a single read before being
			// written out in one call.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			outputStream.write(buffer);
			inputStream.close();
			outputStream.close();
			Log.v("xutaotest", "copyDatabase");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void addViewToList() {
		addImageViewToList();
		addTextViewToList();
		addAreaViewToList();
		addBorderViewToList();
	}

	private void addImageViewToList() {
		imageViews.add(pic1);
		imageViews.add(pic2);
		imageViews.add(pic3);
		imageViews.add(pic4);
		imageViews.add(pic5);
		imageViews.add(pic6);
		imageViews.add(pic7);
		imageViews.add(pic8);
		imageViews.add(pic9);
		imageViews.add(pic10);
		imageViews.add(pic11);
		imageViews.add(pic12);
	}

	private void addTextViewToList() {
		textViews.add(text1);
		textViews.add(text2);
		textViews.add(text3);
		textViews.add(text4);
		textViews.add(text5);
		textViews.add(text6);
		textViews.add(text7);
		textViews.add(text8);
		textViews.add(text9);
		textViews.add(text10);
		textViews.add(text11);
		textViews.add(text12);
	}

	private void addAreaViewToList() {
		areaViews.add(view1);
		areaViews.add(view2);
		areaViews.add(view3);
		areaViews.add(view4);
		areaViews.add(view5);
		areaViews.add(view6);
		areaViews.add(view7);
		areaViews.add(view8);
		areaViews.add(view9);
		areaViews.add(view10);
		areaViews.add(view11);
		areaViews.add(view12);
	}

	private void addBorderViewToList() {
		borderViews.add(border1);
		borderViews.add(border2);
		borderViews.add(border3);
		borderViews.add(border4);
		borderViews.add(border5);
		borderViews.add(border6);
		borderViews.add(border7);
		borderViews.add(border8);
		borderViews.add(border9);
		borderViews.add(border10);
		borderViews.add(border11);
		borderViews.add(border12);
	}

	// 倒影效果
	public static Bitmap createReflectedImage(Bitmap originalImage) {
		// Builds a reflection from the bottom half of the image: it flips that half vertically,
		// then masks it with a gradient whose alpha fades from 0x50 at the top to 0 at the bottom.
		// For example, a 200x300 bitmap yields a 200x150 result built from source rows 150 to 299;
		// with an odd height such as 301, height / 2 is 150, so the last row is left out.
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		// This will not scale but will flip on the Y axis

		Matrix matrix = new Matrix();

		// A vertical scale of -1 flips rows without changing size, so the slice taken below is
		// copied upside down.
		matrix.preScale(1, -1);

		// Create a Bitmap with the flip matrix applied to it.

		// We only want the bottom half of the image

		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
				height / 2, width, height / 2, matrix, false);

		// Create a new bitmap with the same width and half the height

		Bitmap finalReflection = Bitmap.createBitmap(width, height / 2,
				Bitmap.Config.ARGB_8888);

		// Create a new Canvas on the reflection bitmap

		Canvas canvas = new Canvas(finalReflection);

		// Draw in the flipped image

		canvas.drawBitmap(reflectionImage, 0, 0, null);

		// Create a Paint object for working with transparency

		Paint shaderPaint = new Paint();

		// Build a Linear Gradient that goes from semi-transparent to transparent

		LinearGradient shader = new LinearGradient(0, 0, 0,
				finalReflection.getHeight(), 0x50FFFFFF, 0x00FFFFFF,
				Shader.TileMode.MIRROR);

		// Set the paint to use this shader (linear gradient)

		shaderPaint.setShader(shader);

		// Set the Transfer mode to be porter duff and destination in

		shaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// Draw a rectangle using the paint with our linear gradient

		canvas.drawRect(0, 0, finalReflection.getWidth(),
				finalReflection.getHeight(), shaderPaint);
		return finalReflection;
	}

	/**
	 * Every tile area shares one listener; the tag tells the listener which tile it is handling.
	 */
	private void addOnFocusListener() {
		for (int i = 0; i < areaViews.size(); i++) {
			areaViews.get(i).setOnFocusChangeListener(onFocusChangeListener);
		}
	}

	private void addOnClickListener() {
		for (int i = 0; i < areaViews.size(); i++) {
			areaViews.get(i).setOnClickListener(onClickListener);
		}
	}

	/**
	 * Fills min(12, itemBeans.size()) pictures, e.g. five channels fill tiles 0 to 4 and leave the
	 * other seven as they were.
	 */
	private void loadImageViews() {
		int size = imageViews.size();
		int sizeBeans = itemBeans.size();
		if (size >= sizeBeans) {
			size = sizeBeans;
		}
		for (int i = 0; i < size; i++) {
			loadDrawable(imageViews.get(i),
					itemBeans.get(currentPage * 12 + i).getFrameurl());
		}
	}

	/**
	 * Labels use a two-digit, zero-based index before the name: i = 3 gives "03 name" and i = 11
	 * gives "11 name"; the item index ignores currentPage.
	 */
	private void loadTextViews() {
		int size = textViews.size();
		int sizeBeans = itemBeans.size();
		if (size >= sizeBeans) {
			size = sizeBeans;
		}
		for (int i = 0; i < size; i++) {
			String name = itemBeans.get(i).getTvName();
			String number;
			if (i < 10) {
				number = "0" + i;
			} else {
				number = "" + i;
			}
			textViews.get(i).setText(
					(number + " " + name));
		}
	}

	/**
	 * Only areas and pictures are tagged; labels and borders are reached through those tags.
	 */
	private void setTag() {
		for (int i = 0; i < areaViews.size(); i++) {
			areaViews.get(i).setTag(i);
			imageViews.get(i).setTag(i);
		}
	}

	/**
	 * The Handler is created on the calling thread, the UI thread when called from onPostExecute,
	 * and each call starts its own download thread, so up to twelve run at once. A null drawable
	 * clears the picture and skips both the flip animation and the reflection.
	 */
	private void loadDrawable(final ImageView imageView,
			final String imageUrl) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (imageView != null) {
					imageView.setImageDrawable((Drawable) message.obj);
					RelativeLayout areaView = areaViews.get((Integer) imageView
							.getTag());
					// The area spins once about its X axis (0 to 360 degrees) over 500 ms, and
					// only when a picture arrived while isAni is true.
					ObjectAnimator ani = ObjectAnimator.ofFloat(areaView,
							"rotationX", 0.0f, 360f).setDuration(500);
					if (message.obj != null && isAni) {
						ani.start();
					}
					if (imageView.getId() == R.id.pic9) {
						if (message.obj != null) {
							// The cast expects the stream to decode into a BitmapDrawable;
							// pictures 9 to 12 also feed the reflection row.
							Bitmap bmp1 = ((BitmapDrawable) message.obj)
									.getBitmap();
							reflectView1.setImageBitmap(createReflectedImage(bmp1));
						}
					} else if (imageView.getId() == R.id.pic10) {
						if (message.obj != null) {
							Bitmap bmp2 = ((BitmapDrawable) message.obj)
									.getBitmap();
							reflectView2.setImageBitmap(createReflectedImage(bmp2));
						}
					} else if (imageView.getId() == R.id.pic11) {
						if (message.obj != null) {
							Bitmap bmp3 = ((BitmapDrawable) message.obj)
									.getBitmap();
							reflectView3.setImageBitmap(createReflectedImage(bmp3));
						}
					} else if (imageView.getId() == R.id.pic12) {
						if (message.obj != null) {
							Bitmap bmp4 = ((BitmapDrawable) message.obj)
									.getBitmap();
							reflectView4.setImageBitmap(createReflectedImage(bmp4));
						}
					}
				}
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
	 * On a malformed URL, an I/O error or a NullPointerException, the stream stays null and is
	 * passed on as is. An opened stream is closed once read.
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
		// Whatever the try block left in the stream, null included, is handed to createFromStream
		// unchanged.
		Drawable d = Drawable.createFromStream(inputStream, "src");
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so coming back from the player downloads the channel data again and
		// refills the tiles.
		syncChannelInfo();
		// umeng更新
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi网络下也提示更新
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// From here on, pictures that arrive skip the flip animation.
		isAni = false;
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in onCreate and must run before super.onDestroy.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Starts PlayerActivity with a one-entry playlist at index 0 and the channel's metadata; if
	 * the favourite lookup throws, isFavourite stays false.
	 */
	private void gotoPlayer(ItemBean itemBean) {
		/* 判断是不是已经收藏了 */
		boolean isFavourite = false;
		try {
			// The favourites table is keyed by the channel's tv id, so idExists answers whether
			// this channel is saved.
			if (!favouriteDao.idExists(itemBean.getTv_id())) {
				isFavourite = false;
			} else {
				isFavourite = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		ArrayList<String> playlist = new ArrayList<String>();
		playlist.add(itemBean.getStream_url());
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("selected", 0);
		intent.putExtra("playlist", playlist);
		intent.putExtra("tvname", itemBean.getTvName());
		intent.putExtra("tvtitle", itemBean.getTitle());
		intent.putExtra("isfavourite", isFavourite);
		intent.putExtra("tvid", itemBean.getTv_id());
		intent.putExtra("secondurl", itemBean.getSecond_url());
		intent.putExtra("filtertype", filterType);
		intent.putExtra("channeltype", 1);
		/* 节目单相关 */
		intent.putExtra("starttime", itemBean.getStart_time());
		intent.putExtra("endtime", itemBean.getEnd_time());
		intent.putExtra("path", itemBean.getPath());
		MobclickAgent.onEvent(this, "player_channel_info", itemBean.getTvName());
		MobclickAgent.onEvent(this, "main_to_player");
		startActivity(intent);
	}

	/**
	 * Rebuilds itemBeans from channelDao ordered by rating ascending, adding a LIKE '%tag%'
	 * condition on tags for the listed filter values; SQL errors propagate to the caller.
	 */
	private void filterForItemBeans() throws SQLException {
		QueryBuilder<ItemBean, Integer> queryBuilder = channelDao
				.queryBuilder();
		queryBuilder.orderBy("rating", true);
		Where<ItemBean, Integer> where = queryBuilder.where();
		switch (filterType) {
		case 0:// 热门
			where.like("tags", "%热门%");
			break;
		case 1:// 央视
			where.like("tags", "%央视%");
			break;
		case 2:// 卫视
			where.like("tags", "%卫视%");
			break;
		case 4:// 海外
			where.like("tags", "%海外%");
			break;
		case 5:// 体育
			where.like("tags", "%体育%");
			break;
		case 6:// 特色
			where.like("tags", "%特色%");
			break;
		case 7:// 影视
			where.like("tags", "%影视%");
			break;
		case 8:// 资讯
			where.like("tags", "%资讯%");
			break;
		default:
			break;
		}
		PreparedQuery<ItemBean> preparedQuery = queryBuilder.prepare();
		// The list is cleared and refilled in place, not replaced, so every holder of this
		// reference sees the new rows.
		itemBeans.clear();
		itemBeans.addAll(channelDao.query(preparedQuery));
		Utils.Logging("itemBeans,size:" + itemBeans.size());
	}

	/**
	 * Creates the ORMLite helper on first use and returns the same instance afterwards.
	 */
	public DBHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Decodes the base64 body and parses it as a JSON array; on a parse failure it returns early,
	 * but onPostExecute still runs, re-reads itemBeans from the table and refills the tiles.
	 */
	private class RefreshChannelTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] is the raw HTTP body; it is base64-decoded and then parsed as a JSON
			// array.
			String resolveContent = Utils.resolveBase64String(params[0]);
			JSONArray arrays;
			try {
				arrays = new JSONArray(resolveContent);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Writes the parsed channels into the channel table; the result is always null and
			// onPostExecute ignores it.
			Utils.resolveJson(channelDao, arrays, false);
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the UI thread, so filtering the table and filling the tiles happen there
			// once the background write has finished.
			try {
				filterForItemBeans();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			loadImageViews();
			loadTextViews();
			super.onPostExecute(result);
		}
	}

	private void syncChannelInfo() {
		Utils.Logging("syncChannelInfo");
		// The request URL is the base constant followed by the app's version name; the body goes
		// to asyncHttpResponseHandler.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(Constants.URL_STRING + Utils.getVersionName(this),
				asyncHttpResponseHandler);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		Utils.Logging("keyCode:" + keyCode);
		// While the decode row has focus, left and right D-pad presses toggle the mode through the
		// arrows and are consumed.
		if (decodeArea.isFocused()) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				rightArrow.performClick();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				leftArrow.performClick();
				return true;
			}
		}
		// Back with the settings panel showing moves focus to the hot tab, whose focus listener
		// restores the grid, and returns true so the activity stays open; Menu also returns true
		// without reaching the system.
		if (settingsArea.getVisibility() == View.VISIBLE
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			hotButton.requestFocus();
		} else if (keyCode != KeyEvent.KEYCODE_MENU) {
			// 菜单键被消费，不交给系统处理
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only logs the key; handling is left to the default implementation.
		Utils.Logging("onKeyUp, keyCode:" + keyCode);
		return super.onKeyUp(keyCode, event);
	}
}
