/*
 * Holds the shared keys and settings for the app: Intent extra names, preference keys, broadcast
 * actions, backend urls, ad slot indexes, stream url prefixes and local proxy addresses. Most
 * members are constants, but several public static fields (Debug, TAG, total_money, max_money,
 * channelList, moneyList, most urls) are mutable and shared by any caller. Backend urls are built
 * once, when the class loads, by passing them through server(), so the evvovo.server property must
 * be set before the class is first touched. isNetworkUp is the one runtime check, reading the
 * active network from the system service.
 */
package org.melvetor.danmaku.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class Constants {

	/**
	 * Not final, so any caller can switch debug behaviour for the whole process at runtime.
	 */
	public static boolean Debug = true;
	public static String TAG = "EvvovoLiveHD";

	public final static String INTENT_FILTER_TYPE = "filtertype";
	public final static String INTENT_TVID = "tvid";
	public final static String INTENT_TVNAME = "tvname";
	public final static String INTENT_PATH_ADDRESS = "path";
	public final static String INTENT_CHANNEL_TYPE = "channeltype";
	public final static String INTENT_SECOND_URL = "secondurl";
	public final static String INTENT_TVTITLE = "tvtitle";
	public final static String INTENT_START_TIME = "starttime";
	public final static String INTENT_END_TIME = "endtime";
	public final static String INTENT_IS_FAVOURITE = "isfavourite";
	public final static String INTENT_PLAYLIST = "playlist";
	public final static String INTENT_SELECTED = "selected";

	public final static String PREFS_TOTAL_MONEY = "totalmoney";
	public final static String PREFS_DAY_AWARD = "arardday";
	public final static String PREFS_ENOUGH_MONEY = "enoughmoney";

	public final static String PREFS_NEW_AD_FIRST_OPEN = "isfirstopenadnewdot";
	public final static String PREFS_NEW_SETTINGS_FIRST_OPEN = "isfirstopennewdot";
	public final static String PREFS_SLIDEMENU_IS_OPEN = "isslidemenuopen";
	public final static String PREFS_GUOMENG_AD = "GuomengAD";
	public final static String PREFS_GOTO_STAR = "gotostar";
	public final static String PREFS_TAG_ENTERTAINMENT = "umengtag_entertainment";
	public final static String PREFS_TAG_SPORT = "umengtag_sport";
	public final static String PREFS_SPECIAL_FIRSTCLICK = "speicalbtnfirstclick";

	public final static String UMENG_SHOW_APPRECOMMEND = "showapp";

	/**
	 * Text mode is 1 and picture mode is 0, so code that tests for a non-zero value treats it as
	 * text.
	 */
	public final static int DISPLAY_MODE_TEXT = 1;
	public final static int DISPLAY_MODE_PIC = 0;

	/**
	 * Plain static ints with no synchronization, shared by every caller; they start at 0 and 80
	 * each time the process starts.
	 */
	public static int total_money = 0;
	public static int max_money = 80;

	/**
	 * Each backend url is rewritten by server() once, during class initialization. Changing the
	 * property afterwards has no effect on these already-built strings.
	 */
	public static String URL_STRING = server("http://box.tvguide.example/tv/tvnow_android_box.php?version=");
	public static String URL_STRING_CONTIES = server("http://203.0.113.10:3553/tv/tvnow_andriod_lab_df_v3.php");
	public static String SHAREPREFERENCE_NAME = "org.evvovo.fungolivehd";
	public static String URL_CHANNEL_PROGRAM_NEW = server("http://nowtv.tvguide.example/program_v2.php?tv_id=");
	public static String URL_REPORT_ERR = server("http://m.tvreport.example/report_err.php?tv_id=");
	public static String URL_PLUGIN_META = server("http://plugin-meta.example/list_plugin_meta.php?");
	public static String URL_WEATHER = server("http://m.weather.com.cn/data/");
	public static String URL_IP_LOCATION = server("http://ip.whereami.example/ip_area.php");
	public static String URL_IP_LOCATION_JSON = server("http://geo.whereami.example/json/");
	public static String URL_CITY_SEARCH = server("http://weather.forecast.example/v1/city_search?q=");
	public static String URL_FORECAST = server("http://weather.forecast.example/v1/forecast?code=");
	/**
	 * The two strings below are pipe-separated and each has 13 entries, so position i in one lines
	 * up with position i in the other. Adding a channel means adding a value to both at the same
	 * position.
	 */
	public static String SPECIAL_CHANNEL = "33303|33304|33305|33306|33307|33308|33309|33310|33311|33312|33313"
			+ "|33314|33315";
	public static String SPECIAL_CHANNEL_MONEY = "20|20|20|20|20|20|20|20|20|20|20"
			+ "|20|20";

	public final static String PREFS_START_NUMBER = "startnumber";
	public final static String PREFS_SHOW_POP_AD = "showpopad";
	public final static String PREFS_PARAMETER_AD = "parameterad";
	/**
	 * These nine indexes, 0 to 8 in order, select positions in a nine-character parameter string
	 * such as DEFAULT_AD_PARAMETER.
	 */
	public final static int NUM_POP_AD = 0;
	public final static int NUM_RECOMMEND_AD = 1;
	public final static int NUM_WIPE_AD = 2;
	public final static int NUM_CHANNEL_AD = 3;
	public final static int NUM_CONTIES_AD = 4;
	public final static int NUM_PLAYER_AD = 5;
	public final static int NUM_MONEY_AD = 6;
	public final static int NUM_SEARCH_AD = 7;
	public final static int NUM_SPECIAL_AD = 8;
	/**
	 * The nine characters here match the nine NUM_*_AD values 0 to 8. At NUM_POP_AD (0) it holds
	 * '0', and at NUM_RECOMMEND_AD (1) it holds '1'. A new index needs a new character.
	 */
	public final static String DEFAULT_AD_PARAMETER = "010000101";
	public final static int AD_POP = 66;

	public final static String YUNTU_LUNBOSOURCE_HEADER = "tvnow://";
	public final static String CNTV_JSON_ITEM_STR = "cntv_json_item";
	public final static String CNTV_JSON_OBJ_STR = "cntv_json_obj";
	public final static String HTML_CNTVSOURCE_HEADER = "cntvhtml://";
	public final static String HTML_HFTVSOURCE_HEADER = "hftvhtml://";
	public final static String HTML_LETVSOURCE_HEADER = "letvhtml://";
	public final static String HTML_LETVSOURCE_HEADER3 = "letvhtml3://";
	public final static String HTML_LETVSOURCE_HEADER5 = "letvhtml5://";
	public final static String LETVHTML_COMMON_STR = "letvhtml_commom_str";
	/**
	 * The %s is a format placeholder, so this needs String.format with one argument before it can
	 * be used as a url.
	 */
	public final static String LETVHTML_COMMON_URL_DEFAULT = "http://live.gslb.letv.com/gslb?stream_id=%s"
			+ "&tag=live&ext=m3u8&sign=live_tv&platid=10&splatid=1010";
	public final static String LETVHTML_USER_AGENT_STR = "letvhtml_useragent";
	public final static String LETVHTML_USER_AGENT_DEFAULT = "Dalvik/1.6.0 (Linux; U; Android 4.4.2; "
			+ "GT-I9500 MIUI/4.11.28)";
	public final static String YESHD_COMMON_HEADER_STR = "yeshd_common_header";
	public final static String RTMP_PROXY_HEADER = "rtmphtml://";
	public final static String HFTV_URL_HEADER_STR = "hftv_url_header";
	public final static String HFTV_URL_TAILER_STR = "hftv_url_tailer";
	public final static String HFTV_DELAY_TIME_STR = "hftv_delay_time";
	public final static String LUNBO_URL_HEADER = "lunbo://";
	public final static String BESTV_HEADER = "bst://";
	public final static String HTML_DOPOOL_HTML = "dptv://";
	public final static String HTML_CONTENT_INVALID = "htmlContentInvalid";

	/**
	 * The names ending in _STR hold short key strings, while those ending in _DEFAULT hold full
	 * values. Unlike its neighbours, LETV_P2P_CONFIG_DEFAULT is not final and can be replaced at
	 * runtime.
	 */
	public final static String LETV_P2P_CONFIG_STR = "letv_p2p_config_key";
	public static String LETV_P2P_CONFIG_DEFAULT = "http_port=26990&cache.max_size=30M&downloader.pre_download_size=10M&"
			+ "enable_keep_alive=off&pp.enable_upnp=on&downloader.urgent_slice_num=3&m3u8_target_duration=3&"
			+ "app_id=1000&enable_authorize=ON&task_stop_sleep_time=0";
	public final static String LETV_P2P_KEY_STR = "letv_p2p_key";
	public final static String LETV_P2P_KEY_DEFAULT = "&platid=10&splatid=1014&termid=3&playid=1&play=0&ostype="
			+ "android&hwtype=C1S";
	public final static String LETV_P2P_QUERY_STR = "letv_p2p_query_key";
	public final static String LETV_P2P_QUERY_DEFAULT = "http://live.togic.com/live/letv_ipad4/";

	public final static String FYZB_P2P_HEADER = "ytlive://";
	public final static String PPTV_P2P_HEADER = "pplive://";
	public final static String SOPCAST_P2P_HEADER = "sop://";
	/**
	 * The local proxy addresses below use fixed loopback ports. FYZB_PROXY_URL ends at the colon,
	 * so a port number has to be appended before it forms a complete url.
	 */
	public final static String SOPCAST_PROXY_URL = "http://127.0.0.1:14001/";
	public final static String FORCETV_P2P_HEADER = "p2p://";

	public final static String LETV_P2P_HEADER0 = "letv0://";
	public final static String LETV_P2P_HEADER1 = "letv1://";
	public final static String LETV_P2P_HEADER2 = "letv2://";
	public final static String LETV_P2P_HEADER4 = "letv4://";
	public final static String LETV_P2P_HEADER5 = "letv5://";
	public final static String YESHD_P2P_HEADER = "ytys://";
	public final static String YESHD_PROXY_URL = "http://127.0.0.1:14188/";
	public final static String FYZB_PROXY_URL = "http://127.0.0.1:";
	public final static String FYZB_FIFO = "/.livetv";
	public final static String YESHD_COMMON_HEADER_DEFAULT = "http://127.0.0.1:14188/playlist/play.m3u8?url=";
	public final static String FORCETV_PROXY_URL = "http://127.0.0.1:9906/";

	/**
	 * The path is fixed to the org.evvovo.fungolivehd package directory and does not come from a
	 * Context. Renaming the package means editing this too.
	 */
	public final static String DB_PATH = "/data/data/org.evvovo.fungolivehd/databases";
	/**
	 * Evaluated once, when the class loads, by calling Environment.getExternalStorageDirectory().
	 * The directory's string form plus "/yuntutv/" gives a path ending in a slash, ready for a
	 * file name to be appended.
	 */
	public final static String FILE_PATH = Environment.getExternalStorageDirectory()
			+ "/yuntutv/";


	/**
	 * These tvmao strings, like URL_PROBE_HEADER, are not passed through server(), so the
	 * evvovo.server override leaves them unchanged.
	 */
	public static String URL_TVMAO_START = "http://m.tvmao.com/program/";
	public static String URL_TVMAO_SECOND = "-w";
	public static String URL_TVMAO_THIRD = ".html";

	/**
	 * Each group of int codes here and below is consecutive from 0 (0 to 3 here, 0 to 10 for the
	 * *_TYPE codes), so values within a group are distinct.
	 */
	public final static int CHANNEL_CONTIES = 0;
	public final static int CHANNEL_RECOMMEND = 1;
	public final static int CHANNEL_TITLE = 2;
	public final static int CHANNEL_AD = 3;

	/**
	 * Both lists start empty; nothing in this class fills them or keeps them in step.
	 */
	public static List<String> channelList = new ArrayList<String>();
	public static List<String> moneyList = new ArrayList<String>();
	public static String URL_PROBE_HEADER = "http://probe.tvguide.example/";

	public final static int HOT_TYPE = 0;
	public final static int YANGSHI_TYPE = 1;
	public final static int WEISHI_TYPE = 2;
	public final static int HD_TYPE = 3;
	public final static int OVERSEA_TYPE = 4;
	public final static int SPORT_TYPE = 5;
	public final static int SPECIAL_TYPE = 6;
	public final static int MOVIE_TYPE = 7;
	public final static int NEWS_TYPE = 8;
	public final static int FAVOURITE_TYPE = 9;
	public final static int CONTIES_TYPE = 10;

	public final static String IS_CONTIES_FIRST_TIME_INIT = "isfirsttimeinitconties";
	public final static String CONTIES_FLAG = "contiesflag";
	public static boolean isSupportVlc = true;
	public final static String weixinAppID = "YOUR_WEIXIN_APP_ID";

	public static String AGENCY_ADDRESS = "pwd=YOUR_PASSWORD";

	public final static String WEATHER_IMG = "img";
	public final static String WEATHER_TMP = "tmp";
	public final static String WEATHER_INFO = "info";
	public final static String WEATHER_DATE = "date";
	public final static String CITY_NAME = "cityname";
	public final static String CITY_ID = "cityid";
	public final static String YAHOO_NAME = "yahooname";
	public final static String YAHOO_CODE = "yahoocode";
	public final static String LAST_UPDATE_TIME = "lastupdatetime";
	public final static String LAST_GET_ENOUGH_MONEY = "lastgetenoughmoney";

	public final static String BROADCAST_SPEND_MONEY = "com.evvovo.fungolive.spendmoney";
	public final static String BROADCAST_MONEY_CHANGED = "com.evvovo.fungolive.moneychanged";
	public final static String BROADCAST_FILTER_TYPE = "com.evvovo.fungolive.filter";
	public final static String BROADCAST_DISPLAY_MODE = "com.evvovo.fungolive.display_mode";


	/**
	 * With the system property evvovo.server set (e.g. http://127.0.0.1:18080), a backend url keeps
	 * its path and query and goes to that address instead; unset, the url stays as it is.
	 */
	public static String server(String url) {
		// Read on every call, but the static url fields call this only once, during class
		// initialization.
		String server = System.getProperty("evvovo.server");
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}

	public static boolean isNetworkUp(Context context){
		// The context must be non-null, because getSystemService is called on it directly.
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network; that case is reported
		// as false rather than causing an exception.
		if(info != null){
			return info.isAvailable();
		}else {
			return false;
		}
	}
}
