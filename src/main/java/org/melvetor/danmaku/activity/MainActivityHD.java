/*
 * Shows stored channels in a grid, filtered by the tag chosen by the saved filterType, and opens
 * PlayerActivity for the tapped channel. onCreate loads rows from the database into itemBeans
 * before the adapter is built. Each onStart fetches the channel list again over HTTP. The response
 * goes to RefreshChannelTask, which writes the channels in the background and then re-runs the
 * same filtered query on the UI thread.
 */
package org.melvetor.danmaku.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONArray;
import org.melvetor.danmaku.adapter.HDAdapter;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.db.FavouriteItem;
import org.melvetor.danmaku.db.ItemBean;
import org.melvetor.danmaku.helper.Constants;
import org.melvetor.danmaku.helper.Utils;

public class MainActivityHD extends Activity {
    /**
     * Set in onCreate and used by both the UI-thread query and the background write in
     * RefreshChannelTask.
     */
    public Dao<ItemBean, Integer> channelDao;
    /**
     * Used here to check whether a channel id is a favourite before it is played.
     */
    public Dao<FavouriteItem, Integer> favouriteDao;
    // tags filter
    public int filterType = 1;
    HDAdapter hdAdapter;
    private SharedPreferences prefs;
    private DBHelper databaseHelper = null;
    /**
     * Rows behind the grid. filterForItemBeans clears and refills this same list instead of
     * replacing it, and item clicks index into it by position.
     */
    List<ItemBean> itemBeans = new ArrayList<ItemBean>();
    List<ItemBean> itemBeansClone = new ArrayList<ItemBean>();
    /**
     * Handles the download started by syncChannelInfo. A null body is ignored and a failed request
     * does nothing, so the grid keeps the rows it already has.
     */
    private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            if (response != null) {
                new RefreshChannelTask().execute(response);
            }
        }
        @Override
        public void onFailure(Throwable error) {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainhd);

        prefs = getSharedPreferences(Constants.SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to 1 when nothing has been saved; this class reads the key but never writes it.
        filterType = prefs.getInt("preference_filterType", 1);
        // The DAOs must be set before filterForItemBeans runs, because the query goes through
        // channelDao.
        try {
            favouriteDao = getHelper().getFavouriteDao();
            channelDao = getHelper().getChannelDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Loading before the adapter is built lets the grid first show what the last sync stored,
        // without waiting for the network.
        try {
            filterForItemBeans();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        RelativeLayout mainArea = (RelativeLayout) findViewById(R.id.mainarea);
        GridView gridView = (GridView) findViewById(R.id.gridview);
        hdAdapter = new HDAdapter(this, itemBeans, gridView, mainArea);
        gridView.setAdapter(hdAdapter);
        // A transparent selector hides the default highlight drawn behind the focused or pressed
        // cell.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into itemBeans, the list handed to the
                // adapter.
                gotoPlayer(itemBeans.get(position));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so each return to this screen starts a new download and, on
        // success, a requery.
        syncChannelInfo();
    }

    /**
     * Builds the extras PlayerActivity reads: a one-entry playlist with selected index 0, the
     * channel's names, id, second URL, time range and path, the current filterType and a favourite
     * flag. If the favourite check throws SQLException, the error is logged and the flag is sent
     * as false.
     */
    private void gotoPlayer(ItemBean itemBean) {
        boolean isfavourite;
        try {
            if (!favouriteDao.idExists(itemBean.getTv_id())) {
                isfavourite = false;
            } else {
                isfavourite = true;
            }
        } catch (SQLException e) {
            isfavourite = false;
            e.printStackTrace();
        }

        ArrayList<String> playlist = new ArrayList<String>();
        playlist.add(itemBean.getStream_url());
        // Records an analytics event keyed by the channel name before the player opens.
        MobclickAgent.onEvent(MainActivityHD.this, "channel_info_version2", itemBean.getTvName());
        int channelType = 1;
        Intent intent = new Intent(MainActivityHD.this, PlayerActivity.class);
        intent.putExtra("selected", 0);
        intent.putExtra("playlist", playlist);
        intent.putExtra("tvname", itemBean.getTvName());
        intent.putExtra("tvtitle", itemBean.getTitle());
        intent.putExtra("isfavourite", isfavourite);
        intent.putExtra("tvid", itemBean.getTv_id());
        intent.putExtra("secondurl", itemBean.getSecond_url());
        intent.putExtra("filtertype", filterType);
        intent.putExtra("channeltype", channelType);
        intent.putExtra("starttime", itemBean.getStart_time());
        intent.putExtra("endtime", itemBean.getEnd_time());
        intent.putExtra("path", itemBean.getPath());
        startActivity(intent);
    }

    /**
     * Rebuilds itemBeans from channelDao, ordered by ascending rating. Each listed filterType maps
     * to one fixed tag wrapped in % wildcards, so LIKE matches the tag anywhere in the tags
     * column. For example, filterType 1 keeps rows whose tags contain the tag in case 1. The query
     * is prepared before the list is cleared, so a failing prepare leaves the old rows in place. A
     * failing query runs after the clear and leaves the list empty.
     */
    private void filterForItemBeans() throws SQLException {
        QueryBuilder<ItemBean, Integer> queryBuilder = channelDao.queryBuilder();
        queryBuilder.orderBy("rating", true);
        Where<ItemBean, Integer> where = queryBuilder.where();
        switch (filterType) {
            case 0:
                where.like("tags", "%\u70ed\u95e8%");
                break;
            case 1:
                where.like("tags", "%\u592e\u89c6%");
                break;
            case 2:
                where.like("tags", "%\u536b\u89c6%");
                break;
            case 4:
                where.like("tags", "%\u6d77\u5916%");
                break;
            case 5:
                where.like("tags", "%\u4f53\u80b2%");
                break;
            case 6:
                where.like("tags", "%\u7279\u8272%");
                break;
            case 7:
                where.like("tags", "%\u5f71\u89c6%");
                break;
            case 8:
                where.like("tags", "%\u8d44\u8baf%");
                break;
            default:
                break;
        }
        PreparedQuery<ItemBean> preparedQuery = queryBuilder.prepare();
        itemBeans.clear();
        itemBeans.addAll(channelDao.query(preparedQuery));
    }

    /**
     * Creates the ORMLite helper on first use and returns the same instance on later calls.
     */
    public DBHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        }
        return databaseHelper;
    }

    private void syncChannelInfo() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The URL is Constants.URL_STRING with the app's version name appended, and the reply goes
        // to asyncHttpResponseHandler.
        client.get(Constants.URL_STRING + Utils.getVersionName(this), asyncHttpResponseHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is logged and the default handling still runs, so keys behave as usual.
        Utils.Logging("keyCode:" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Utils.Logging("onKeyUp, keyCode:" + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Decodes the response with Utils.resolveBase64String, parses it as a JSON array and stores
     * channels off the UI thread. A parse failure returns before any database write.
     */
    private class RefreshChannelTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            // params[0] is the raw response body, and it is decoded before it is parsed.
            String str = params[0];
            str = Utils.resolveBase64String(str);
            JSONArray arrays;
            try {
                arrays = new JSONArray(str);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Writes the parsed channels through channelDao on this background thread. Every path
            // returns null, and onPostExecute does not depend on the result.
            Utils.resolveJson(channelDao, arrays, false);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Runs on the UI thread whether or not parsing succeeded. itemBeans is re-queried in
            // place, so the grid shows the rows now in the table.
            try {
                filterForItemBeans();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            hdAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

}
