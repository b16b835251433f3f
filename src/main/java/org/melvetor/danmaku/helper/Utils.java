/*
 * Static helpers shared by the app's screens: network checks, update and store prompts, dialogs
 * and toasts, device and version lookups, and request signing. resolveJson and the two resolveEach
 * methods turn server JSON arrays into ItemBean and ContiesItem rows, and resolveJson writes
 * ItemBean rows through an ORMLite Dao inside one batch. isADGateClose reads gate flags from
 * SharedPreferences. The class keeps no state of its own, so its methods can be called in any
 * order.
 */
package org.melvetor.danmaku.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.melvetor.danmaku.db.ContiesItem;
import org.melvetor.danmaku.db.ItemBean;

public class Utils {

    /**
     * Writes at verbose level under Constants.TAG, and only while Constants.Debug is true;
     * otherwise the message is dropped.
     */
    public static void Logging(String info) {
        if (Constants.Debug) {
            Log.v(Constants.TAG, info);
        }
    }

    /**
     * Scans every network the ConnectivityManager reports, not just the active one, and returns
     * true as soon as one has the type name "WIFI" and is connected; a null manager or a null
     * array gives false.
     */
    public static boolean isWifiActive(Context icontext) {
        Context context = icontext.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getTypeName().equals("WIFI")
                            && info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks only the active network and treats it as online when it reports isAvailable, which is
     * a weaker test than isConnected; with no active network it returns false.
     */
    public static boolean detect(Activity act) {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager) act
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();

            if (networkinfo != null && networkinfo.isAvailable()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Logs a "clickupdate" event, starts an update check and turns off the agent's own popup and
     * its Wi-Fi-only limit, so the listener below decides what the user sees.
     */
    public static void checkUpdate(final Context context) {
        MobclickAgent.onEvent(context, "clickupdate");
        UmengUpdateAgent.update(context);
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                // Status 0 opens the agent's update dialog, 1 shows the up-to-date toast, and 3
                // shows the timeout toast; any other status shows nothing.
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(context, updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(
                                context,
                                context.getResources().getString(
                                        R.string.dialog_update_check_content),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // time out
                        Toast.makeText(context,
                                context.getResources().getString(R.string.over_time), Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
            }
        });

    }

    public static void gotoMarket(final Context context) {
        MobclickAgent.onEvent(context, "gotomarket");
        String str = "market://details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(str));
        // The activity query runs before startActivity because starting an intent that no activity
        // resolves would throw; with no store installed the user sees a long toast instead and the
        // method returns.
        List<ResolveInfo> activities = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((activities == null) || (activities.size() == 0)) {
            Toast.makeText(context, "您的手机未安装应用商店，请将云图TV介绍给周围的朋友：）", Toast.LENGTH_LONG).show();
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Parses every element and keeps only those resolveEachJson can build, then writes them all
     * inside one callBatchTasks call; isInit chooses plain inserts or insert-or-update.
     */
    public static void resolveJson(final Dao<ItemBean, Integer> channelDao, JSONArray arrays, boolean isInit) {
        final List<ItemBean> itemToInsert = new ArrayList<ItemBean>();
        for (int i = 0; i < arrays.length(); i++) {
            JSONObject obj = null;
            try {
                // A failed get leaves obj null, and resolveEachJson then returns null, so that
                // element is skipped.
                obj = (JSONObject) arrays.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ItemBean item = resolveEachJson(obj);
            if (item != null) {
                itemToInsert.add(item);
            }
        }
        try {
            if (isInit) {
                // In the initial load each item is created with no existence check.
                channelDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (ItemBean item : itemToInsert) {
                            Logging("create");
                            channelDao.create(item);
                        }
                        return null;
                    }
                });
            } else {
                channelDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (ItemBean item : itemToInsert) {
                            // On later loads tv_id is passed to idExists as the row key: a new
                            // tv_id is created and an existing one is updated in place.
                            if (!channelDao.idExists(item.getTv_id())) {
                                channelDao.create(item);
                            } else {
                                channelDao.update(item);
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key read with getString, getInt, getLong, getDouble or getJSONArray is required: if
     * any one is missing or has the wrong type, a JSONException makes the whole item null. Only
     * "path" is optional and defaults to "".
     */
    public static ItemBean resolveEachJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            String tv_name = obj.getString("tv_name");
            int id = obj.getInt("id");
            int tv_id = obj.getInt("tv_id");
            String title = obj.getString("title");
            String epg_title = obj.getString("epg_title");
            long start_time = obj.getLong("start_time");
            long end_time = obj.getLong("end_time");
            String previewimg = obj.getString("previewimg");
            String summary = obj.getString("summary");
            String groupname = obj.getString("groupname");
            String url = obj.getString("url");
            int programtype = obj.getInt("programtype");
            int percent = obj.getInt("percent");
            long nowtime = obj.getLong("nowtime");
            String frameurl = obj.getString("frameurl");
            // The bean's stream URL is read from the "active_url" key.
            String stream_url = obj.getString("active_url");
            int stream_type = obj.getInt("stream_type");
            double rating = obj.getDouble("rating");
            String tv_name_py = obj.getString("tv_name_py");
            String tv_name_py_abb = obj.getString("tv_name_py_abb");
            int stream_valid = obj.getInt("stream_valid");
            String icon_url = obj.getString("icon_url");
            String path = JSONUtils.getString(obj, "path", "");
            JSONArray tagArray = obj.getJSONArray("tags");
            JSONArray secondUrlArray = obj.getJSONArray("second_url");

            // The tags and second_url arrays are stored as their JSON text, and the constant 1 is
            // passed in its argument slot.
            ItemBean bean = new ItemBean(tv_name, id, tv_id, title, epg_title, start_time, end_time, previewimg,
                    summary, groupname, url, programtype, percent, nowtime, frameurl, stream_url,
                    stream_type, secondUrlArray.toString(), tagArray.toString(),
                    rating, tv_name_py, tv_name_py_abb, 1, stream_valid, icon_url, path);
            return bean;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same rule as resolveEachJson: a missing or mistyped required key returns null, "path"
     * defaults to "", second_url is kept as JSON text, and 0 is passed in the slot where the
     * ItemBean version passes 1.
     */
    public static ContiesItem resolveEachContiesJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            String tv_name = obj.getString("channel_name");
            int tv_id = obj.getInt("channel_id");
            String url = obj.getString("url");
            String provinceName = obj.getString("province");
            double rating = obj.getDouble("rating");
            String tv_name_py = obj.getString("tv_name_py");
            String tv_name_py_abb = obj.getString("tv_name_py_abb");
            int stream_valid = obj.getInt("stream_valid");
            String path = JSONUtils.getString(obj, "path", "");
            JSONArray secondUrlArray = obj.getJSONArray("second_url");

            ContiesItem bean = new ContiesItem(tv_id, tv_name, provinceName, url, secondUrlArray.toString(),
                    path , rating, tv_name_py, tv_name_py_abb, 0, stream_valid);
            return bean;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Skips the first three characters, Base64-decodes the rest with the default flags, and builds
     * a String with the platform charset. Any failure, such as null input, input shorter than
     * three characters or invalid Base64, returns null.
     */
    public static String resolveBase64String(String content) {
        String s = null;
        try {
            byte[] result = Base64.decode(content.substring(3), Base64.DEFAULT);
            s = new String(result);
        } catch (Exception e) {

        }
        return s;
    }


    public static void showNetworkError(Activity activity) {
        Resources r = activity.getResources();
        // The OK listener is empty, so pressing it only closes the dialog through AlertDialog's
        // default dismiss.
        new AlertDialog.Builder(activity)
                .setTitle(r.getString(R.string.dialog_network_error_title))
                .setMessage(r.getString(R.string.dialog_network_error_content))
                .setPositiveButton(r.getString(R.string.dialog_network_error_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    /**
     * Reads versionName from this app's own PackageInfo, requested with flags 0.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = packInfo.versionName;
        return version;
    }

    /**
     * Builds a new mutable list of 35 region names on each call, in a fixed order, so a caller can
     * change its copy without affecting later calls.
     */
    public static List<String> getProvinces() {
        List<String> provinces = new ArrayList<>();
        provinces.add("北京");
        provinces.add("上海");
        provinces.add("广东");
        provinces.add("香港");
        provinces.add("澳门");
        provinces.add("台湾");
        provinces.add("国际");
        provinces.add("网络");
        provinces.add("重庆");
        provinces.add("广西");
        provinces.add("安徽");
        provinces.add("福建");
        provinces.add("浙江");
        provinces.add("四川");
        provinces.add("贵州");
        provinces.add("海南");
        provinces.add("河北");
        provinces.add("河南");
        provinces.add("黑龙江");
        provinces.add("湖北");
        provinces.add("湖南");
        provinces.add("江苏");
        provinces.add("江西");
        provinces.add("吉林");
        provinces.add("辽宁");
        provinces.add("宁夏");
        provinces.add("青海");
        provinces.add("陕西");
        provinces.add("山东");
        provinces.add("山西");
        provinces.add("甘肃");
        provinces.add("天津");
        provinces.add("新疆");
        provinces.add("云南");
        provinces.add("内蒙古");
        return provinces;
    }

    // Each character of the "parameterad" preference is a gate flag; '0' means closed
    public static boolean isADGateClose(SharedPreferences prefs, int index) {
        // Starts as closed, so any failure path reports the gate closed.
        boolean isClosed = true;

        try {
            // With the default "010000101", index 0 reads '0' and returns true (closed), while
            // index 1 reads '1' and returns false (open). Any character other than '0' counts as
            // open.
            if (prefs.getString("parameterad", "010000101").charAt(index) == '0') {
                isClosed = true;
            } else {
                isClosed = false;
            }
        } catch (Exception e) {
            isClosed = true;
        }
        return isClosed;
    }

    /**
     * Returns a JSON string with "mac" and "device_id" keys, or null if any step throws, for
     * example when a system service or permission is unavailable.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            // device_id falls back from the telephony ID to the MAC address, then to ANDROID_ID
            // when both are empty; "mac" is always the MAC value as read.
            if(StringUtils.isEmpty(device_id))
                device_id = mac;
            if (StringUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void toastNow(String message, Context context) {
        Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Anchors the toast at the top, uses half of the default x offset, and places it 30 pixels
        // down.
        t.setGravity(Gravity.TOP, t.getXOffset() / 2, 30);

        // A custom TextView replaces the toast's default layout: white, bold serif text at 30 on
        // the translucent background, with 10 pixels of padding on each side.
        TextView tv = new TextView(context);
        tv.setBackgroundColor(context.getResources().
                getColor(R.color.translucent_background));
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(30);

        Typeface boldTypeface = Typeface.create("serif", Typeface.BOLD);
        tv.setTypeface(boldTypeface);

        tv.setPadding(10, 10, 10, 10);
        tv.setText(message);
        t.setView(tv);
        t.show();
    }

    public static RequestParams encodeParams(RequestParams params) {
        Date date = new Date();
        // Seconds since the epoch, cast to int; the same value is sent as "nwtime" and hashed into
        // "sign", so the receiver can recompute the signature from the two fields.
        int time = (int) (date.getTime() / 1000);
        try {
            // The signature is the MD5 of the fixed prefix followed by the decimal seconds, for
            // example the prefix plus "1700000000".
            String md5Url = MD5Utils.getStringMD5String("SIGN_SALT_PLACEHOLDER" + time);
            params.put("nwtime", "" + time);
            params.put("sign", md5Url);
        } catch (Exception e) {
            if (Constants.Debug)
                e.printStackTrace();
        }
        return params;
    }

    /**
     * Reads the UMENG_CHANNEL manifest meta-data and returns true only for the channel values
     * "yuntubox", "aliyun" and "tvhuan".
     */
    public static boolean isYuntuBoxVersion(Context context) {
        String marketName = ManifestMetaData.getString(context,"UMENG_CHANNEL");
        return marketName.equals("yuntubox") || marketName.equals("aliyun") || marketName.equals("tvhuan");
    }
}
