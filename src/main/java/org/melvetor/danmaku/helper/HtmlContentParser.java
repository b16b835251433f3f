/*
 * Turns a source URL whose prefix names a provider into a playable stream address, working
 * asynchronously and reporting back through CallBack. needSecondParse matches the prefix, strips
 * it and hands the rest to a parse method. Each parse method first asks the player to pause. Most
 * then send a GET through PostClient with a HtmlParserAsyncHttpResponseHandler registered by
 * setCurrentParser; its onSuccess picks an extractor by type and passes the result to startVideo.
 * Other paths use anonymous handlers that report directly. The P2P prefix binds a plugin service,
 * tracks its connection state and plays the URL once connected. Provider settings come from
 * MobclickAgent online parameters, with built-in defaults.
 */
package org.melvetor.danmaku.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.letv.pp.service.ILetvP2PRemoteService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one listener. Only the handler last registered by setCurrentParser counts as
 * current, so starting a new parse silences earlier shared-handler requests.
 */
public class HtmlContentParser {

	//inner class
	public interface CallBack{
		/**
		 * Receives either a stream address or Constants.HTML_CONTENT_INVALID, which every failure
		 * path in this class sends.
		 */
		void startVideo(String url);
		/**
		 * The YUNTU path passes mTimeOffset, read from the program's offsetTs, as startPos.
		 */
		void startVideo(ArrayList<String> list, int startPos);
		/**
		 * Called with the first entry of the YUNTU data array. It is called again with partial
		 * values if parsing fails.
		 */
		void setVideoMessage(String title, long starttime, long endtime);
		/**
		 * Called only when the YUNTU data array has a second entry.
		 */
		void setNextVideoMessage(String title, long starttime, long endtime);
		/**
		 * Every parse method calls this before it starts its request.
		 */
		void pauseVideo();
		/**
		 * Called for handlers of type SOURCE, with mListUrl.
		 */
		void fillPlaylist(ArrayList<String> list);
		/**
		 * Only the shared handler's onFailure uses this. Anonymous handlers report failure as
		 * startVideo(HTML_CONTENT_INVALID) instead.
		 */
		void onError();
	}

	/**
	 * Shared response handler. mHtmlType picks the extractor that onSuccess runs on the body.
	 */
	private class HtmlParserAsyncHttpResponseHandler extends AsyncHttpResponseHandler{

		public int mHtmlType = -1;
		
		/**
		 * Starts as the invalid marker, so a blank body, or a type that fills mListUrl instead,
		 * still reports the invalid marker through startVideo.
		 */
		private String url = Constants.HTML_CONTENT_INVALID;

		public HtmlParserAsyncHttpResponseHandler(int type) {
			mHtmlType = type;
		}
		
		@Override
		public void onSuccess(String responseBody) {

			// A blank body skips extraction entirely.
			if (!StringUtils.isBlank(responseBody)) {
				switch (mHtmlType) {
				case CNTV_HTML:
					url = getCNTVUrlFromContent(responseBody);
					break;
				case HFTV_HTML:
					url = getHFTVUrlFromContent(responseBody);
					break;
				case YUNTU_LUNBO:
					// The YUNTU result goes into the outer mListUrl. The extractor also sets
					// mTimeOffset and calls setVideoMessage along the way.
					mListUrl = getYUNTULunboUrlFromContent(responseBody);
					break;
				case LETV_HTML:
					url = getLETVUrlFromContent(responseBody);
					break;
				case DOPOOL_HTML:
					url = getDOPOOLFromContent(responseBody);
					break;
				default:
					break;
				}
			}
			
			// Only the handler last set through setCurrentParser may report a result, so a reply
			// to a replaced or cancelled request (mCurrentHandler changed or null) is dropped.
			// onFailure drops a stale failure the same way.
			if(this.equals(mCurrentHandler) && mCallBack != null){
				// The type decides the report: YUNTU sends the list plus offset, SOURCE fills the
				// playlist, and every other type sends the single url.
				if(mHtmlType == YUNTU_LUNBO)
					mCallBack.startVideo(mListUrl, mTimeOffset);
				else if(mHtmlType == SOURCE)
					mCallBack.fillPlaylist(mListUrl);
				else
					mCallBack.startVideo(url);
			}
		}

		@Override
		public void onFailure(Throwable error) {
			
			if (this.equals(mCurrentHandler) && mCallBack != null) {
				mCallBack.onError();
			}
		}
	}
	
	/**
	 * The single listener. addCallBack replaces it and release clears it; every report checks it
	 * for null first.
	 */
	private CallBack mCallBack;
	
	public void addCallBack(CallBack callBack){
		mCallBack = callBack;
	}
	
	/**
	 * Identity token for the newest shared-handler request; null means no reply is reported.
	 */
	private HtmlParserAsyncHttpResponseHandler mCurrentHandler;
	
	//source type
	private static final int CNTV_HTML = 0;
	private static final int HFTV_HTML = 1;
	private static final int YUNTU_LUNBO = 2;
	private static final int LETV_HTML = 3;
	private static final int SOURCE = 4;
	private static final int DOPOOL_HTML = 5;
	
	//cntv
	private static final String CNTV_JSON_OBJ_DEFAULT = "hls_url";
	/**
	 * Defaults for the two-level key path that getCNTVUrlFromContent reads, used when the online
	 * parameters are blank.
	 */
	private static final String CNTV_JSON_ITEM_DEFAULT = "hls4";
	
	private String mCntvJsonObj, mCntvJsonItem;
	
	//hftv
	private static final String HFTV_URL_HEADER_DEFAULT = "http://interface.hifuntv.com/mgtv/BasicIndex/ApplyPlayVideo?Tag=26&BussId=1000000&VideoId=";
	/**
	 * The request URL is header + id + tailer. For an id of 42 it is this string, then 42, then
	 * the tailer.
	 */
	private static final String HFTV_URL_TAILER_DEFAULT = "&VideoType=1&MediaAssetsId=channel&CategoryId=1000&VideoIndex=0&Version=3.0.11.1.2.MG00_Release";
	/**
	 * Number of seconds subtracted from the current time when rewriting the HFTV timestamp.
	 */
	private static final int HFTV_DELAY_TIME_DEFAULT = 60;
	
	private String mHftvUrlHeader, mHftvUrlTailer;
	private int mHftvDelayTime;//in seconds
	
	//yeshd
	private boolean mX86Arch = false;
	private String mYeshdCommonHeader;
	
	//letvhtml
	private String mLetvhtmlCommonStr;
	private String mUserAgent;
	
	private Context mContext;
	
	//dopool
	private static long mLastDpFetchTime = 0;
	/**
	 * Static, so it is shared by every instance. It caches the channel DATA object and is reused
	 * for up to an hour after mLastDpFetchTime.
	 */
	private static JSONObject mDopoolChannelMap = null;
	/**
	 * Base64 text, decoded only when the channel map has to be fetched.
	 */
	private String mDopoolUrl = "aHR0cHM6Ly9hcGkuZG9wb29sLmNvbS9hbGxjaGFubmVsbGlua3M/YXBwS2V5PTRNVUFIbVFGZjFZUiZvc1Zlcj02LjEuNiZhcHBPcz1pb3MmYXBwVmVyPTUuMGkK";
	/**
	 * Set from the part before '&' in the source string; mDpDefinition holds the part after it.
	 */
	private String mDpChannelId;
	private String mDpDefinition;
	
	//yuntu
	private ArrayList<String> mListUrl;
	/**
	 * Start position in the current YUNTU program, passed to startVideo with the URL list.
	 */
	private int mTimeOffset;
	
	/**
	 * Settings are read once here. Changes to the online parameters reach only parsers created
	 * afterwards.
	 */
	public HtmlContentParser(Context context) {
		mContext = context;
		updateParams();
	}
	
	/**
	 * Every setting falls back to its default when the online value is blank.
	 */
	private void updateParams() {
		mCntvJsonObj = MobclickAgent.getConfigParams(mContext, Constants.CNTV_JSON_OBJ_STR);
		mCntvJsonItem = MobclickAgent.getConfigParams(mContext, Constants.CNTV_JSON_ITEM_STR);
		
		if(StringUtils.isBlank(mCntvJsonObj))
			mCntvJsonObj = CNTV_JSON_OBJ_DEFAULT;
		if(StringUtils.isBlank(mCntvJsonItem))
			mCntvJsonItem = CNTV_JSON_ITEM_DEFAULT;
		
		mHftvUrlHeader = MobclickAgent.getConfigParams(mContext, Constants.HFTV_URL_HEADER_STR);
		mHftvUrlTailer = MobclickAgent.getConfigParams(mContext, Constants.HFTV_URL_TAILER_STR);
		String delayTimeStr = MobclickAgent.getConfigParams(mContext, Constants.HFTV_DELAY_TIME_STR);
		
		if(StringUtils.isBlank(mHftvUrlHeader))
			mHftvUrlHeader = HFTV_URL_HEADER_DEFAULT;
		if(StringUtils.isBlank(mHftvUrlTailer))
			mHftvUrlTailer = HFTV_URL_TAILER_DEFAULT;
		if(StringUtils.isBlank(delayTimeStr))
			mHftvDelayTime = HFTV_DELAY_TIME_DEFAULT;
		else{
			try {
				// For example, "90" gives 90. "1.5" or "abc" throws and falls back to 60.
				mHftvDelayTime = Integer.parseInt(delayTimeStr);
			} catch (Exception e) {
				mHftvDelayTime = HFTV_DELAY_TIME_DEFAULT;
			}
		}
		
		mLetvhtmlCommonStr = MobclickAgent.getConfigParams(mContext, Constants.LETVHTML_COMMON_STR);
		if(StringUtils.isBlank(mLetvhtmlCommonStr))
			mLetvhtmlCommonStr = Constants.LETVHTML_COMMON_URL_DEFAULT;
		
		mUserAgent = MobclickAgent.getConfigParams(mContext, Constants.LETVHTML_USER_AGENT_STR);
		if(StringUtils.isBlank(mUserAgent))
			mUserAgent = Constants.LETVHTML_USER_AGENT_DEFAULT;
		
		mYeshdCommonHeader = MobclickAgent.getConfigParams(mContext, Constants.YESHD_COMMON_HEADER_STR);
		if(StringUtils.isBlank(mYeshdCommonHeader))
			mYeshdCommonHeader = Constants.YESHD_COMMON_HEADER_DEFAULT;
	}

	/**
	* cancel the current parser
	* @param url
	* @param isErrorCallback 
	*/
	public void cancelExistParser(String url, boolean isErrorCallback){
		// Clearing the current handler drops any pending shared-handler reply. Anonymous-handler
		// paths still report.
		cancelExistParser();
		
		if(!isErrorCallback && !StringUtils.isBlank(url)
				&& !url.equals(Constants.SOPCAST_PROXY_URL) 
				&& !url.startsWith(Constants.YESHD_PROXY_URL)
				&& !url.startsWith(Constants.FORCETV_PROXY_URL)
				&& url.startsWith(Constants.FYZB_PROXY_URL)){
		}
	}
	
	@Deprecated
	private void cancelExistParser(){
		// With the token null, this.equals(mCurrentHandler) is false for every outstanding shared
		// handler.
		mCurrentHandler = null;
	}
	
	//after release, service is not available
	public void release(){
		// Nulling the callback also silences the anonymous handlers, because each of them checks
		// mCallBack before reporting.
		mCurrentHandler = null;
		mCallBack = null;
		// Stops and unbinds the P2P service when one is bound.
		cancelExitLetvP2P();
	}
	
	/**
	 * Must run before PostClient.get, so the new handler is already current when its reply
	 * arrives.
	 */
	private void setCurrentParser(HtmlParserAsyncHttpResponseHandler h){
		mCurrentHandler = h;
	}
	
	private void parseCNTVHtmlContent(String url){
		if(mCallBack != null)
			mCallBack.pauseVideo();
		HtmlParserAsyncHttpResponseHandler applyHandler = new HtmlParserAsyncHttpResponseHandler(CNTV_HTML);
		setCurrentParser(applyHandler);
		PostClient.get(url,applyHandler);
	}
	
	private void parseHFTVHtmlContent(String param){
		if(mCallBack != null)
			mCallBack.pauseVideo();
		// The param is inserted between the configurable header and tailer without any encoding.
		String url = mHftvUrlHeader + param + mHftvUrlTailer;
		HtmlParserAsyncHttpResponseHandler applyHandler = new HtmlParserAsyncHttpResponseHandler(HFTV_HTML);
		setCurrentParser(applyHandler);
		PostClient.get(url, applyHandler);
	}
	
	private void parseYUNTULunboContent (String url) {
		if(mCallBack != null)
			mCallBack.pauseVideo();
		HtmlParserAsyncHttpResponseHandler applyHandler = new HtmlParserAsyncHttpResponseHandler(YUNTU_LUNBO);
		setCurrentParser(applyHandler);
		PostClient.get(url, applyHandler);
	}
	
	private void parseLETVHtmlContent(String param) {
		if(mCallBack != null)
			mCallBack.pauseVideo();
		HtmlParserAsyncHttpResponseHandler applyHandler = new HtmlParserAsyncHttpResponseHandler(LETV_HTML);
		setCurrentParser(applyHandler);
		RequestParams requestParams = new RequestParams();
    	Utils.encodeParams(requestParams);
		// The trimmed param is fetched with the configured user agent; the reply's "location"
		// field becomes the URL.
		PostClient.get(param.trim(), mUserAgent, applyHandler);
	}
	
	private void parseLETVHtml3Content(String param) {
		if(mCallBack != null)
			mCallBack.pauseVideo();
		final String stream_id = param;
		// Two-step path: fetch a token, then fetch the stream description with it. The random
		// value makes each token request URL differ.
		PostClient.get("http://sms.giec-union.com/wap/livekey.php?t=" + Math.random(), new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable e) {
				if(mCallBack != null)
					mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
			}
			
			@Override
			public void onSuccess(String content) {
				String token = "";
				try {
		    		token = new JSONObject(content).getString("token");
		    		// A trailing '?' is removed and "jsonp1" appended, so "abc?" becomes
		    		// "abcjsonp1". A missing token field throws and reports invalid.
		    		if(token.endsWith("?"))
		    			token = token.substring(0, token.length()-1);
		    		token += "jsonp1";
		    	} catch (Exception e) {
		    		if(mCallBack != null)
						mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
		    		return;
		    	}
				
				// The token becomes the query string of the stream request built from stream_id.
				PostClient.get("http://url.52itv.cn/vlive/letv/" + stream_id + ".m3u8?" + token, new AsyncHttpResponseHandler(){

					@Override
					public void onFailure(Throwable e) {
						if(mCallBack !=null )
							mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
					}

					@Override
					public void onSuccess(String content) {
						if(StringUtils.isBlank(content) || !content.contains("http://")){
							if(mCallBack != null)
								mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
						} else {
							
							try {
								String url = content.substring(content.indexOf("http://"), content.indexOf("\"})"));
								// Any "format=" means a further lookup: format=2 becomes format=1
								// and goes through the shared LETV handler. That reply is subject
								// to the current-handler check, unlike the steps before it.
								if(content.contains("format=")){
									//has child url									
									url = url.replace("format=2", "format=1");
									HtmlParserAsyncHttpResponseHandler applyHandler = new HtmlParserAsyncHttpResponseHandler(LETV_HTML);
									setCurrentParser(applyHandler);
									PostClient.get(url.trim(), applyHandler);
								}
								else{
									if(mCallBack != null)
										mCallBack.startVideo(url);
								}
							} catch (Exception e) {
								if(mCallBack != null)
									mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
							}
						}
					}
					
				});
						
			}
			
		});
	}
	
	/**
	 * The whole response body is used as the stream address; only a blank body counts as failure.
	 */
	private void parseRtmpHtmlContent(String url) {
		if(mCallBack != null)
			mCallBack.pauseVideo();
		PostClient.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable e) {
				if(mCallBack != null)
					mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
			}
			
			@Override
			public void onSuccess(String content) {
				if(StringUtils.isBlank(content)){
					if(mCallBack != null)
						mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
				}else{
					if(mCallBack != null)
						mCallBack.startVideo(content);
				}
			}
		});
	}
	
	/**
	 * Starts a second parse for urls whose protocol needs one.
	 * @param url
	 * @param isX86Arch
	 * @return false if the url needs no second parse
	 */
	public boolean needSecondParse(String url, boolean isX86Arch){
		// Prefixes are tested in this order and the first match wins, so the order decides the
		// outcome when one prefix starts another. mX86Arch is stored on every call.
		Utils.Logging(url + "," + isX86Arch);
		mX86Arch = isX86Arch;
		if(url.startsWith(Constants.HTML_CNTVSOURCE_HEADER)){
			parseCNTVHtmlContent(url.substring(Constants.HTML_CNTVSOURCE_HEADER.length()));
			return true;
		} else if(url.startsWith(Constants.HTML_HFTVSOURCE_HEADER)){
			parseHFTVHtmlContent(url.substring(Constants.HTML_HFTVSOURCE_HEADER.length()));
			return true;
		} else if(url.startsWith(Constants.YUNTU_LUNBOSOURCE_HEADER)) {
			parseYUNTULunboContent(url.substring(Constants.YUNTU_LUNBOSOURCE_HEADER.length()));
			return true;
		} else if(url.startsWith(Constants.HTML_LETVSOURCE_HEADER)) {
			parseLETVHtmlContent(url.substring(Constants.HTML_LETVSOURCE_HEADER.length()));
			return true;
		} else if(url.startsWith(Constants.HTML_LETVSOURCE_HEADER3)) {
			parseLETVHtml3Content(url.substring(Constants.HTML_LETVSOURCE_HEADER3.length()));
			return true;
		} else if (url.startsWith(Constants.RTMP_PROXY_HEADER)) {
			parseRtmpHtmlContent(url.substring(Constants.RTMP_PROXY_HEADER.length()));
			return true;
		} else if (url.startsWith(Constants.HTML_DOPOOL_HTML)) {
			parseDopoolContent(url.substring(Constants.HTML_DOPOOL_HTML.length()));
			return true;
		} else if (url.startsWith(Constants.LETV_P2P_HEADER5)) {
			// Unlike the other branches, the P2P branch passes the whole URL, prefix included.
			parseLETVP2PContent(url);
			return true;
		} else return false;
	}

	/**
	 * Returns content[mCntvJsonObj][mCntvJsonItem]; with the defaults, {"hls_url":{"hls4":"x"}}
	 * yields "x".
	 */
	private String getCNTVUrlFromContent(String content){
		JSONObject c = null, jsonO = null;
		
		String jsonFrontKey = "var html5VideoData = '";
		String jsonBackKey = "';getHtml5VideoData(html5VideoData);";
		// The script wrapper is removed only when both the start and end markers are present;
		// otherwise the body is parsed as it is.
		if(content.startsWith(jsonFrontKey) && content.endsWith(jsonBackKey)){
			//need cut the front and back json key
			content = content.substring(jsonFrontKey.length(), content.length() - jsonBackKey.length());
		}
		
		try{
			c = new JSONObject(content);
		}catch (JSONException e) {
			e.printStackTrace();
			return Constants.HTML_CONTENT_INVALID;
		}
		
		jsonO = JSONUtils.getJSONObject(c, mCntvJsonObj, null);
		return JSONUtils.getString(jsonO, mCntvJsonItem, Constants.HTML_CONTENT_INVALID);
	}

	/**
	 * parse hftv url
	 * @param content
	 * @return
	 */
	private String getHFTVUrlFromContent(String content){
		// Any exception in the steps below turns the result into the invalid marker.
		String ret = Constants.HTML_CONTENT_INVALID;
		try {
			// extract url
			String regex = "[\\s\\S]*url=\"(.*?)\"[\\s\\S]*";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);
			if (matcher.matches()) {
				ret = matcher.group(1);
				
				// extract url head, timestamp, url end
				String regex2 = "(.+\\/)([a-zA-Z0-9]*)(,.+)";
				matcher = Pattern.compile(regex2).matcher(ret);
				if (matcher.matches()) {
					String sUrlHead = matcher.group(1);
					String sEncTime = matcher.group(2);
					String sUrlEnd = matcher.group(3);
					
					// get decoded time string
					byte[] decSByte = Base64.decode(sEncTime, Base64.DEFAULT);
					String sDecTime = new String(decSByte);
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd#HHmmss");//设置日期格式
					Calendar c = Calendar.getInstance();
					Date curDate = new Date();
					c.setTime(curDate);
					// Moves back by the delay: with 60 seconds, 12:00:30 becomes 11:59:30, giving
					// nn_begin=115930. nn_day takes the yyyyMMdd part.
					c.add(Calendar.SECOND, 0 - mHftvDelayTime);
					String regex3 = "nn_day=[0-9]*";
					String regex4 = "nn_begin=[0-9]*";
					String sCurdate = sdf.format(c.getTime());
					// Only the first occurrence is replaced; if a parameter is absent, the text
					// stays as it is.
					sDecTime = sDecTime.replaceFirst(regex3,
							"nn_day=" + sCurdate.split("#")[0]);
					sDecTime = sDecTime.replaceFirst(regex4,
							"nn_begin=" + sCurdate.split("#")[1]);
					
					// combine all pieces to form a new url
					ret = sUrlHead + Base64.encodeToString(sDecTime.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE) + sUrlEnd;
				}
			}	
		} catch (Exception e) {
			ret = Constants.HTML_CONTENT_INVALID;
		}
		return ret;
	}
	
	/**
	 * Reads the program at data[0] as the current one and data[1] as the next. Any parse error
	 * gives a one-entry fallback list.
	 */
	private ArrayList<String> getYUNTULunboUrlFromContent(String content) {
		ArrayList<String> list = new ArrayList<String>();
		
		String tvtitle = "";
		long starttime = 0;
		long endtime = 0;
		try {
			JSONObject obj = new JSONObject(content);
			JSONArray data = JSONUtils.getJSONArray(obj, "data", null);
			// A missing data array or an empty one throws here, and the catch below takes over.
			int numChannel = data.length();
			JSONObject program = data.getJSONObject(0);
			
			tvtitle = JSONUtils.getString(program, "title", "");
			starttime = JSONUtils.getLong(program, "startTs", 0);
			endtime = JSONUtils.getLong(program, "endTs", 0);
			mTimeOffset = JSONUtils.getInt(program, "offsetTs", 0);
			
			if(mCallBack != null)
				mCallBack.setVideoMessage(tvtitle, starttime, endtime);
			
			//collect every url, tagged with its quality
			JSONArray videos = JSONUtils.getJSONArray(program, "videos", null);
			int numUrl = videos.length();
			for (int j = 0; j < numUrl; j++) {
				JSONObject x = videos.getJSONObject(j);
				// Each entry is LUNBO_URL_HEADER + url + "#" + tag. For url "a.m3u8" without a
				// tag, it is the header then "a.m3u8#普通".
				String tag = JSONUtils.getString(x, "tag", "普通");
				String tail = "#" + tag;
				list.add(Constants.LUNBO_URL_HEADER + JSONUtils.getString(x, "url", Constants.HTML_CONTENT_INVALID) + tail);
			}
				
			if(numChannel > 1) {
				program = data.getJSONObject(1);
				
				tvtitle = JSONUtils.getString(program, "title", "");
				starttime = JSONUtils.getLong(program, "startTs", 0);
				endtime = JSONUtils.getLong(program, "endTs", 0);
				
				if(mCallBack != null)
					mCallBack.setNextVideoMessage(tvtitle, starttime, endtime);
			}
		} catch (Exception e) {
			// The fallback resets the offset and reports the title and times read before the
			// failure. If that failure came after the first setVideoMessage, the message is sent
			// twice.
			mTimeOffset = 0;
			list.clear();
			list.add("lunbo://htmlContentInvalid#普通");
			
			if(mCallBack != null)
				mCallBack.setVideoMessage(tvtitle, starttime, endtime);
		}
		
		return list;
	}
	
	/**
	 * Returns the "location" field of the JSON reply, or the invalid marker.
	 */
	private String getLETVUrlFromContent(String content) {
		JSONObject c = null;
		try {
			c = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
			return Constants.HTML_CONTENT_INVALID;
		}
		return JSONUtils.getString(c, "location", Constants.HTML_CONTENT_INVALID);
	}
	
	private void parseDopoolContent(String url){
		if(mCallBack != null)
			mCallBack.pauseVideo();

		mDpChannelId = url;
		
		// "ch7&hd" gives id ch7 and definition hd. Without '&', or with more than one, the whole
		// string stays as the id and the definition is empty.
		String[] arr = mDpChannelId.split("&");		
		if (arr.length == 2) {
			mDpChannelId = arr[0];
			mDpDefinition = arr[1];
		} else
			mDpDefinition = "";
		
		// not fetch channel map while in one hour
		if (System.currentTimeMillis() - mLastDpFetchTime <= 3600000
				&& mDopoolChannelMap != null) {
			
			// Cache hit: the lookup runs 100 ms later through a Handler on the calling thread's
			// looper. That thread needs a Looper, and the result goes straight to startVideo.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					String retUrl = Constants.HTML_CONTENT_INVALID;

					try {
						JSONObject linksObj = mDopoolChannelMap.getJSONObject(mDpChannelId);
						JSONArray urlsObj = linksObj.getJSONArray("URLS");

						int numUrl = urlsObj.length();
						// With one URL, or no definition, the first URL is used. Otherwise the
						// first URL containing the definition is used, or the last URL if none
						// contains it.
						if (numUrl == 1 || StringUtils.isBlank(mDpDefinition))
							retUrl = urlsObj.getJSONObject(0).getString("URL");
						else {
							for (int i = 0; i < numUrl; i++) {
								JSONObject x = urlsObj.getJSONObject(i);
								retUrl = x.getString("URL");
								if (retUrl.contains(mDpDefinition)) {
									break;
								}
							}
						}
					} catch (Exception e) {}
					
					if(mCallBack != null)
						mCallBack.startVideo(retUrl);
				}
			}, 100);
			
		} else {
			// The time is set before the request goes out. If this fetch fails, an earlier cached
			// map, when there is one, is reused for the following hour.
			mLastDpFetchTime = System.currentTimeMillis();
			HtmlParserAsyncHttpResponseHandler applyHandler = new HtmlParserAsyncHttpResponseHandler(
					DOPOOL_HTML);
			setCurrentParser(applyHandler);
			// The stored address is decoded and trimmed at call time and fetched with a fixed user
			// agent.
			PostClient.get(
					new String(Base64.decode(mDopoolUrl, Base64.DEFAULT)).trim(),
					"dopTV/5000 CFNetwork/609.1.4 Darwin/13.0.0", applyHandler);
		}
	}
	
	/**
	 * DATA is cached only when CODE is "SUCCESS". It is stored before the channel lookup, so it
	 * stays cached even when the channel is missing.
	 */
	private String getDOPOOLFromContent(String content) {
		String retUrl = Constants.HTML_CONTENT_INVALID;

		try {
			JSONObject map = new JSONObject(content);
			if (map.getString("CODE").equals("SUCCESS")) {
				mDopoolChannelMap = map.getJSONObject("DATA");
				JSONObject linksObj = mDopoolChannelMap.getJSONObject(mDpChannelId);
				JSONArray urlsObj = linksObj.getJSONArray("URLS");

				int numUrl = urlsObj.length();
				if (numUrl == 1 || StringUtils.isBlank(mDpDefinition))
					retUrl = urlsObj.getJSONObject(0).getString("URL");
				else {
					for (int i = 0; i < numUrl; i++) {
						JSONObject x = urlsObj.getJSONObject(i);
						retUrl = x.getString("URL");
						if (retUrl.contains(mDpDefinition)) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			retUrl = Constants.HTML_CONTENT_INVALID;
		}
		
		return retUrl;
	}
	
	/**
	 * letv P2P 
	 */
	

	private ILetvP2PRemoteService letvP2PRemoteService;
	/**
	 * A new object is created on each bind. cancelExitLetvP2P unbinds whichever one this field
	 * holds, so unbinding must happen before rebinding.
	 */
	private ServiceConnection letvP2PServiceConnection;
	/**
	 * Config waiting for the connection; onServiceConnected plays it and clears it.
	 */
	private String letvP2PWaitUrl = null;
	
	private static class ServiceConnectionStatus {
		public final static int UNBIND = 5;
		public final static int BINDING = 2;
		public final static int CONNECTED = 3;
		public final static int DISCONNECTED = 4;
		
	}

	/**
	 * Starts unbound; parseLETVP2PContent switches on this value.
	 */
	private int letvP2PServiceConnectionStatus = ServiceConnectionStatus.UNBIND;
	
	/**
	 * When false, cancelExitLetvP2P does nothing.
	 */
	private boolean mEnableP2P = true;

	/**
	* bind letv service
	*/
	private void bindLetvP2PService(){
		letvP2PServiceConnection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				Utils.Logging("onServiceDisconnected");
				// A pending URL is reported as invalid. The DISCONNECTED state makes the next P2P
				// parse unbind and bind again.
				letvP2PServiceConnectionStatus = ServiceConnectionStatus.DISCONNECTED;
				if(letvP2PWaitUrl != null && mCallBack != null)
					mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				Utils.Logging("onServiceConnected");
				letvP2PRemoteService = ILetvP2PRemoteService.Stub.asInterface(service);
				letvP2PServiceConnectionStatus = ServiceConnectionStatus.CONNECTED;
				if (letvP2PWaitUrl != null) {
					// buildUri failures come back as null and are passed on to startVideo as they
					// are.
					String playUrl = letvP2PRemoteServiceBuildUri(letvP2PWaitUrl);
					if(mCallBack != null)
						mCallBack.startVideo(playUrl);
					letvP2PWaitUrl = null;
				}
			}
		};
		Intent intent = new Intent();
		Utils.Logging("bind service LETV_P2P_HEADER5");
		intent.setClassName(PluginUtils.getLetv5P2PPluginPackageName(), "com.letv.android.letvlive.LetvP2PService");
		boolean bInstalled = PluginUtils.isPackageNameApkInstalled(mContext,  PluginUtils.getLetv5P2PPluginPackageName());
		// Fails at once only if the plugin is missing and no install dialog is showing; with the
		// dialog showing, binding is still attempted. On failure the status stays unchanged.
		if(!bInstalled && (PluginUtils.pluginInstallDialog == null || !PluginUtils.pluginInstallDialog.isShowing())) {
			Utils.Logging("htmlContentParseFail");
			htmlContentParseFail();
		} else {
			PackageManager manager = mContext.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo( PluginUtils.getLetv5P2PPluginPackageName(), 0);
				// Sends an analytics event carrying the plugin's versionCode; a missing package
				// only prints the stack trace.
				MobclickAgent.onEvent(mContext, "plugin_letv5_p2p_apk_parse_source", String.valueOf(info.versionCode));
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			

			mContext.bindService(intent, letvP2PServiceConnection,  Context.BIND_AUTO_CREATE);
			// BINDING is set right after the bind request; onServiceConnected later moves the
			// state to CONNECTED.
			letvP2PServiceConnectionStatus = ServiceConnectionStatus.BINDING;
		}
		
	}

	private void parseLETVP2PContent(String config){
		Utils.Logging("parseLETVP2PContent:" + config);
		if(mCallBack != null)
			mCallBack.pauseVideo();
		Utils.Logging("letvP2PServiceConnectionStatus:" + letvP2PServiceConnectionStatus);
		// BINDING keeps only the newest url and rebinds if the plugin is installed. CONNECTED
		// plays at once. DISCONNECTED unbinds the dead binding first; it and UNBIND store the url
		// and bind, and onServiceConnected plays it.
		switch (letvP2PServiceConnectionStatus) {
		case ServiceConnectionStatus.BINDING:
			letvP2PWaitUrl = config;

			if (letvP2PWaitUrl.startsWith(Constants.LETV_P2P_HEADER5)
					&& PluginUtils.isPackageNameApkInstalled(mContext,
							PluginUtils.getLetv5P2PPluginPackageName())) {
				//drop the pending binding and bind again
				cancelExitLetvP2P();
				bindLetvP2PService();	
			}
			break;
		case ServiceConnectionStatus.CONNECTED:
			{
				// The service is already connected, so the config is turned into a play URL right
				// away.
				String playUrl = letvP2PRemoteServiceBuildUri(config);
				if(mCallBack != null)
					mCallBack.startVideo(playUrl);
			}
			break;
		case ServiceConnectionStatus.DISCONNECTED:
			letvP2PWaitUrl = config;
			cancelExitLetvP2P();
			bindLetvP2PService();
			break;
		case ServiceConnectionStatus.UNBIND:
			letvP2PWaitUrl = config;
			bindLetvP2PService();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null when the remote call throws or the service reference is null, since that
	 * NullPointerException is caught.
	 */
	private String letvP2PRemoteServiceBuildUri(String config) {
		String playUrl = null;
		try {
			playUrl = letvP2PRemoteService.buildUri(config);
		} catch (RemoteException e) {
			if(Constants.Debug)
				e.printStackTrace();
			Utils.Logging("catch remote exception");
		} catch (NullPointerException e) {
			if(Constants.Debug)
				e.printStackTrace();
			Utils.Logging("catch null");
		}
		return playUrl;
	}

	/**
	 * Stops the held remote service, if any, then unbinds any binding, one still in progress or
	 * one whose service has died included, and goes back to UNBIND.
	 */
	private void cancelExitLetvP2P() {
		// With P2P disabled, neither the stop nor the unbind runs.
		if(!mEnableP2P)
			return;
		if (letvP2PRemoteService != null) {
			try {
				letvP2PRemoteService.stopCurrentLetvP2P();
			} catch (RemoteException e) {
				if(Constants.Debug)
					e.printStackTrace();
			} catch (NullPointerException e) {
				if(Constants.Debug)
					e.printStackTrace();
			}
		}
		// unbindService runs only when a bind was made, tracked by any state other than UNBIND.
		if (letvP2PServiceConnectionStatus != ServiceConnectionStatus.UNBIND) {
			letvP2PRemoteService = null;

			mContext.unbindService(letvP2PServiceConnection);
			letvP2PServiceConnectionStatus = ServiceConnectionStatus.UNBIND;
		}
	}
	
	/**
	 * Public entry for reporting a failed parse; it sends the invalid marker to startVideo.
	 */
	public void htmlContentParseFail(){
		if (mCallBack != null) {
			Utils.Logging("HTML_CONTENT_INVALID");
			mCallBack.startVideo(Constants.HTML_CONTENT_INVALID);
		}
	}

}
