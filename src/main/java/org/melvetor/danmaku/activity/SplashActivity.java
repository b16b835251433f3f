/*
 * Shows a splash screen while two lists are downloaded at once: the channel list and the conties
 * list. Each list is decoded and written to the database by its own background task. The tasks
 * report through InitDoneHandler messages. Once both have reported, the splash image changes, and
 * after SHOW_TIME gotoNextActivity opens PlayerActivity on the last channel and closes the splash.
 * onCreate must create the handler and the DAOs before firstDownLoadInfo starts the requests. If
 * the channel request fails, a dialog leads on to the player with whatever is already stored.
 */
package org.melvetor.danmaku.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.evvovo.fungolivehd.BuildConfig;
import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.melvetor.danmaku.db.ContiesItem;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.db.FavouriteItem;
import org.melvetor.danmaku.db.ItemBean;
import org.melvetor.danmaku.helper.Constants;
import org.melvetor.danmaku.helper.PluginUtils;
import org.melvetor.danmaku.helper.StringUtils;
import org.melvetor.danmaku.helper.SystemUtility;
import org.melvetor.danmaku.helper.Utils;

public class SplashActivity extends Activity {
    /**
     * Message codes for InitDoneHandler. INIT_NONE_CONTIES follows the channel write, INIT_CONTIES
     * ends the conties step, CHECK_AGAIN rechecks later, and SPLASH_HUANSHI leaves the splash.
     */
    private static final int END_ACTIVITY = 1;
    private static final int INIT_NONE_CONTIES = 2;
    private static final int INIT_CONTIES = 3;
    private static final int CHECK_AGAIN = 4;
    private static final int SPLASH_HUANSHI = 5;
    /**
     * Milliseconds between showing the second splash image and opening the player.
     */
    private static final int SHOW_TIME = 1000;
    /**
     * Milliseconds before a queued CHECK_AGAIN recheck runs.
     */
    private static final int SHOW_TIME_INIT = 300;

    public Dao<ItemBean, Integer> channelDao;
    public Dao<ContiesItem, Integer> contiesDao;
    public Dao<FavouriteItem, Integer> favouriteDao;
    // init handler
    private Handler initDoneHandler;
    private SharedPreferences prefs;
    /**
     * Starts with the layout's image and is switched to the second splash picture once both
     * downloads have reported.
     */
    private ImageView splashImageView;
    private DBHelper databaseHelper = null;
    // network callback
    private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            Utils.Logging("onSuccess:::" + response);
            if (response != null) {
                new RefreshChannelTask().execute(response);
            }
        }
        @Override
        public void onFailure(Throwable error) {
            Resources r = getResources();
            boolean isNetWork = Utils.detect(SplashActivity.this);
            if (!isNetWork) {
                new AlertDialog.Builder(SplashActivity.this)
                        .setTitle(r.getString(R.string.dialog_network_title))
                        .setMessage(r.getString(R.string.dialog_network_content))
                        .setPositiveButton(r.getString(R.string.dialog_network_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                gotoNextActivity();
                            }
                        })
                        .show();
            } else {
                showNetworkError(SplashActivity.this);
            }
        }
    };
    /**
     * Handles the conties request. On success, InitContiesTask stores the list and sends
     * INIT_CONTIES itself.
     */
    private AsyncHttpResponseHandler contiesAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            Utils.Logging("onSuccess::" + response);
            if (response != null) {
                new InitContiesTask().execute(response);
            }
        }
        @Override
        public void onFailure(Throwable error) {
            // the local list stays as stored; the start goes on once the channels are in
            if (initDoneHandler != null) {
                initDoneHandler.sendEmptyMessage(INIT_CONTIES);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The logger tag is set only in debug builds, but the log call after it runs in every
        // build.
        if (BuildConfig.DEBUG) {
            Logger.init("SETBOX_ZWH");
        }
        Logger.i("Splash Activity");

        splashImageView = (ImageView) findViewById(R.id.splash_pic);


        PluginUtils.setShowLetv5P2PPluginInstallDialog(true);

        prefs = getSharedPreferences(Constants.SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        PluginUtils.fetchEvvovoPlugin(this, prefs);
        // The handler must exist before firstDownLoadInfo runs, because every response path posts
        // to it.
        initDoneHandler = new InitDoneHandler();
        supportVlc();

        // Copies online config values into Constants, with fallbacks, before the downloads start.
        syncSpecialAddress();
        MobclickAgent.updateOnlineConfig(this);

        SharedPreferences.Editor editor = prefs.edit();
        if (Utils.isYuntuBoxVersion(this)) {
            // this box uses the normal decode mode
            editor.putBoolean("decodemode", false);
            editor.commit();
        }
        // The DAOs are set before firstDownLoadInfo, since both background tasks write through
        // them.
        try {
            channelDao = getHelper().getChannelDao();
            contiesDao = getHelper().getContiesDao();
            favouriteDao = getHelper().getFavouriteDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        firstDownLoadInfo();
        // The ad parameter is overwritten with the same fixed value on every start.
        editor.putString("parameterad", "010000101");
        editor.commit();
        Resources r = getResources();
        // Without a network this dialog appears at once while the requests are still in flight,
        // and its button goes straight to the player with stored data.
        boolean isNetWork = Utils.detect(SplashActivity.this);
        if (!isNetWork) {
            new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(r.getString(R.string.dialog_network_title))
                    .setMessage(r.getString(R.string.dialog_network_content))
                    .setPositiveButton(r.getString(R.string.dialog_network_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            gotoNextActivity();
                        }
                    })
                    .show();
        }
    }

    private void supportVlc() {
        // Caches the check in the shared Constants.isSupportVlc field.
        Constants.isSupportVlc = SystemUtility.isSupportVlc();
    }

    /**
     * Runs only after both completion flags are set.
     */
    private void showSplashHuanshi() {
        Logger.i("showSplashHuanshi");
        splashImageView.setImageResource(R.drawable.splash_huanshi);
        // Both downloads are done, so a pending CHECK_AGAIN must not show the splash a second time.
        initDoneHandler.removeMessages(CHECK_AGAIN);
        // After SHOW_TIME, 1000 ms, the handler receives SPLASH_HUANSHI and calls
        // gotoNextActivity.
        initDoneHandler.sendEmptyMessageDelayed(SPLASH_HUANSHI, SHOW_TIME);
    }

    /**
     * Reads three online config values into Constants and keeps the current Constants value when
     * one is null or empty. The two lists are split on "|", which is escaped because split takes a
     * regex; for example, "a|b|c" gives [a, b, c].
     */
    private void syncSpecialAddress() {
        String specialChannel = MobclickAgent.getConfigParams(this, "special_channel");
        String specialChannelMoney = MobclickAgent.getConfigParams(this, "special_channel_money");
        if (specialChannel == null || specialChannel.equals("")) {
            specialChannel = Constants.SPECIAL_CHANNEL;
        }
        if (specialChannelMoney == null || specialChannelMoney.equals("")) {
            specialChannelMoney = Constants.SPECIAL_CHANNEL_MONEY;
        }
        Constants.SPECIAL_CHANNEL = specialChannel;
        Constants.SPECIAL_CHANNEL_MONEY = specialChannelMoney;
        Constants.channelList = Arrays.asList(Constants.SPECIAL_CHANNEL.split("\\|"));
        Constants.moneyList = Arrays.asList(Constants.SPECIAL_CHANNEL_MONEY.split("\\|"));
        try {
            // Integer.valueOf throws on a null or non-numeric value, and the catch turns every
            // such case into 50.
            Constants.max_money = Integer.valueOf(MobclickAgent.getConfigParams(this, "enough_money"));
        } catch (Exception ex) {
            Constants.max_money = 50;
        }
    }

    /**
     * Returns rows whose tv_id matches tvId under LIKE, ordered by ascending rating. tvId carries
     * no wildcard, so it must match the whole stored id.
     */
    private List<ItemBean> searchChannel(int tvId) throws SQLException {
        List<ItemBean> itemBeans = new ArrayList<ItemBean>();
        QueryBuilder<ItemBean, Integer> queryBuilder = channelDao.queryBuilder();
        queryBuilder.orderBy("rating", true);
        Where<ItemBean, Integer> where = queryBuilder.where();
        where.like("tv_id", tvId);
        PreparedQuery<ItemBean> preparedQuery = queryBuilder.prepare();
        itemBeans.addAll(channelDao.query(preparedQuery));
        return itemBeans;
    }

    /**
     * The caller supplies the wildcards, as gotoNextActivity does with a %...% pattern.
     */
    private List<ItemBean> searchChannelByTag(String tag) throws SQLException {
        List<ItemBean> itemBeans = new ArrayList<ItemBean>();
        QueryBuilder<ItemBean, Integer> queryBuilder = channelDao.queryBuilder();
        queryBuilder.orderBy("rating", true);
        Where<ItemBean, Integer> where = queryBuilder.where();
        where.like("tags", tag);
        PreparedQuery<ItemBean> preparedQuery = queryBuilder.prepare();
        itemBeans.addAll(channelDao.query(preparedQuery));
        return itemBeans;
    }

    /**
     * Plays the channel saved as lastChannel with the filter saved as lastType. If that channel is
     * not stored, it takes the first row, by ascending rating, of a fixed tag. With no row at all,
     * it opens nothing.
     */
    private void gotoNextActivity() {
        int channelType;
        int lastTvId;
        int lastFilterType;

        // Both values default to 0 when never saved. With lastChannel 0, the tag fallback is used
        // unless some row has tv_id 0.
        lastTvId = prefs.getInt("lastChannel", 0);
        lastFilterType = prefs.getInt("lastType", 0);

        Utils.Logging("last channel:" + lastTvId);
        Utils.Logging("last type:" + lastFilterType);

        try {
            List<ItemBean> itemBeans = searchChannel(lastTvId);
            // An empty result means the saved channel is not in the table.
            if (itemBeans.size() == 0) {
                itemBeans = searchChannelByTag("%\u70ed\u95e8%");
            }
            Utils.Logging("items size:" + itemBeans.size());
            if (itemBeans.size() == 0) {
                return; // no channel stored yet: nothing to open
            }
            // Both searches sort by ascending rating, so the first row has the lowest rating.
            ItemBean itemBean = itemBeans.get(0);
            channelType = 1;
            boolean isfavourite;
            // An SQLException here is caught below, so no player opens in that case.
            if (!favouriteDao.idExists(itemBean.getTv_id())) {
                isfavourite = false;
            } else {
                isfavourite = true;
            }
            ArrayList<String> playlist = new ArrayList<String>();
            playlist.add(itemBean.getStream_url());
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("selected", 0);
            intent.putExtra("playlist", playlist);
            intent.putExtra("tvname", itemBean.getTvName());
            intent.putExtra("tvtitle", itemBean.getTitle());
            intent.putExtra("isfavourite", isfavourite);
            intent.putExtra("tvid", itemBean.getTv_id());
            intent.putExtra("secondurl", itemBean.getSecond_url());
            // Passes the saved lastType as the filter, not a value chosen on this screen.
            intent.putExtra("filtertype", lastFilterType);
            intent.putExtra("channeltype", channelType);
            intent.putExtra("starttime", itemBean.getStart_time());
            intent.putExtra("endtime", itemBean.getEnd_time());
            intent.putExtra("path", itemBean.getPath());


            // finish follows at once so that Back from the player does not return to the splash,
            // and the fade animation replaces the default transition.
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Two clients send both requests together, and either may finish first, which is why
     * InitDoneHandler keeps one flag for each.
     */
    private void firstDownLoadInfo() {
        // pull channel info and conties info
        AsyncHttpClient client = new AsyncHttpClient();
        AsyncHttpClient clientconties = new AsyncHttpClient();
        // The channel URL is URL_STRING with the app's version name appended.
        client.get(Constants.URL_STRING + Utils.getVersionName(this), asyncHttpResponseHandler);
        clientconties.get(Constants.URL_STRING_CONTIES, contiesAsyncHttpResponseHandler);
    }

    /**
     * Shown when the request failed although Utils.detect found a network; its button still goes
     * on to the player.
     */
    private void showNetworkError(Activity activity) {
        Resources r = activity.getResources();
        new AlertDialog.Builder(activity)
                .setTitle(r.getString(R.string.dialog_network_error_title))
                .setMessage(r.getString(R.string.dialog_network_error_content))
                .setPositiveButton(r.getString(R.string.dialog_network_error_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gotoNextActivity();
                    }
                })
                .show();
    }

    public DBHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This call and the one in onPause mark the start and end of the analytics session for
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Messages still queued are dropped, and the field is cleared so tasks that finish after
        // destruction skip their message, since every sender checks for null.
        initDoneHandler.removeCallbacksAndMessages(null);
        initDoneHandler = null;
        super.onDestroy();
    }

    /**
     * Decodes the conties response, parses it as a JSON array and upserts the items in one batch.
     * onPostExecute then records the update time and sends INIT_CONTIES.
     */
    private class InitContiesTask extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... params) {
            String str = params[0];
            str = Utils.resolveBase64String(str);
            // A blank decoded body returns early, but onPostExecute still runs and still sends
            // INIT_CONTIES.
            if (StringUtils.isBlank(str)) {
                return null;
            }
            JSONArray arrays;
            try {
                arrays = new JSONArray(str);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            final List<ContiesItem> itemToInsert = new ArrayList<ContiesItem>();
            // Progress starts at 5 and rises by 5 for each kept item whose index is divisible by
            // 25, capped at 90. For example, kept items at indices 0, 25 and 50 publish 10, 15 and
            // 20.
            int percent = 5;
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject object = null;
                try {
                    // If get throws JSONException, object stays null and is still passed to
                    // resolveEachContiesJson. Items that come back null are skipped.
                    object = (JSONObject) arrays.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ContiesItem item = Utils.resolveEachContiesJson(object);
                if (item != null) {
                    itemToInsert.add(item);
                    if (i % 25 == 0) {
                        percent += 5;
                        percent = percent > 90 ? 90 : percent;
                        publishProgress(percent);
                    }
                }
            }

            try {
                // Every write runs in one batch. An item is created when its tv_id is new and
                // updated otherwise, so a repeated id replaces the stored row instead of adding a
                // second one.
                contiesDao.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (ContiesItem dbItem : itemToInsert) {

                            if (!contiesDao.idExists(dbItem.getTv_id())) {
                                contiesDao.create(dbItem);
                            } else {
                                contiesDao.update(dbItem);
                            }
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                // A failed batch is only logged, and onPostExecute still records the update as
                // done.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the current time in milliseconds since the epoch, whatever doInBackground
            // returned.
            editor.putLong("lastupdatetime", new Date().getTime());
            editor.putBoolean("isfirsttimeinitconties", false);
            editor.commit();
            if (initDoneHandler != null) {
                initDoneHandler.sendEmptyMessage(INIT_CONTIES);
            }
        }
    }

    /**
     * Uses the same decode and parse as InitContiesTask but hands the array to Utils.resolveJson.
     * onPostExecute sends INIT_NONE_CONTIES in every case, including a blank or unparseable body.
     */
    private class RefreshChannelTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... params) {
            String str = params[0];
            str = Utils.resolveBase64String(str);
            if (StringUtils.isBlank(str)) {
                return null;
            }
            JSONArray arrays;
            try {
                arrays = new JSONArray(str);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            Utils.resolveJson(channelDao, arrays, false);

            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (initDoneHandler != null) {
                initDoneHandler.sendEmptyMessage(INIT_NONE_CONTIES);
            }
        }
    }

    /**
     * Joins the two downloads. Each completion message sets its flag. When the second one arrives
     * both flags are set and showSplashHuanshi runs; otherwise a CHECK_AGAIN is queued for 300 ms
     * later. For example, if channels finish at 0 ms, CHECK_AGAIN at 300 ms finds conties not done
     * and does nothing. If conties then finish at 500 ms, the image changes, and the player opens
     * at 1500 ms.
     */
    class InitDoneHandler extends Handler {
        /**
         * These flags are only ever set to true and never reset, so the join happens once for each
         * splash.
         */
        boolean contiesDone = false;
        boolean noneContiesDone = false;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case END_ACTIVITY:
                    break;
                case INIT_CONTIES:
                    contiesDone = true;
                    if (contiesDone && noneContiesDone) {
                        showSplashHuanshi();
                    } else if (initDoneHandler != null) {
                        initDoneHandler.sendEmptyMessageDelayed(CHECK_AGAIN, SHOW_TIME_INIT);
                    }
                    break;
                case INIT_NONE_CONTIES:
                    noneContiesDone = true;
                    if (contiesDone && noneContiesDone) {
                        showSplashHuanshi();
                    } else if (initDoneHandler != null) {
                        initDoneHandler.sendEmptyMessageDelayed(CHECK_AGAIN, SHOW_TIME_INIT);
                    }
                    break;
                case CHECK_AGAIN:
                    // A recheck never queues another recheck, so the final step depends on the
                    // second completion message arriving.
                    if (contiesDone && noneContiesDone) {
                        showSplashHuanshi();
                    }
                    break;
                case SPLASH_HUANSHI:
                    gotoNextActivity();
                    break;
                default:
                    break;
            }
        }
    }

}
