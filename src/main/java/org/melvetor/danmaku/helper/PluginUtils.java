/*
 * Downloads, checks and offers to install a companion APK plugin kept in external storage.
 * fetchEvvovoPlugin asks a metadata URL for the plugin's md5 and link. downloadLetv5P2PApkPlugin
 * then starts a DownloadTask only when the local file is missing or its hash differs, and the task
 * writes to a side file that replaces the plugin only after an md5 check. installLetv5P2PPluginApk
 * later chooses install, update or nothing, then shows a dialog or launches the system installer
 * through InstallApkTask. The static listener, dialog, dialog state and show flag are shared by
 * all these calls, so cancel callbacks go to whichever listener was passed last.
 */
package org.melvetor.danmaku.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.evvovo.fungolivehd.aliyun.R;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {
	/**
	 * The dialog currently or last shown; the button handlers read this field when clicked, so
	 * they always act on the newest dialog.
	 */
	public static Dialog pluginInstallDialog;
	/**
	 * 0 while a dialog is open with no button pressed, 1 after OK, 2 after close, -1 before any
	 * dialog; the dismiss listener uses it to tell a plain dismissal from a button press.
	 */
	public static int stateOfPluginInstallDialog=-1;

	public interface InstallLetv5P2PPluginListener {
		void onInstallLetv5P2PPluginCancel();
	}

	/**
	 * Receives cancel callbacks from the show-flag gate, the close button and a dismissal without
	 * any button press.
	 */
	private static InstallLetv5P2PPluginListener installLetv5P2PPluginListener;
	
	/**
	 * Deletes the target first and then moves newFile onto oldFile's path; only the rename result
	 * is returned, so a missing old file does not matter.
	 */
	private static boolean renameFileName(File oldFile, File newFile) {
		oldFile.delete();
		return newFile.renameTo(oldFile);
	}

	/**
	 * Hashes the file with MD5Utils, upper-cases the hash and compares it exactly, so md5 must be
	 * upper case to match; any exception while hashing yields false.
	 */
	private static boolean checkFileMd5OK(File file, String md5) {
		boolean fileMd5IsOk = false;
		try {
			String streamMD5 = MD5Utils.getFileMD5String(file).toUpperCase();
			if (streamMD5.equals(md5)) {
				fileMd5IsOk = true;
			}
		} catch (Exception e) {
			if (Constants.Debug) {
				e.printStackTrace();
			}
		}
		return fileMd5IsOk;
	}

	/**
	 * Requests plugin metadata for a fixed key; on success the response body goes to
	 * downloadLetv5P2PApkPlugin, and a failure is ignored with no retry.
	 */
	public static void fetchEvvovoPlugin(Context context,
			SharedPreferences pref) {
		String pluginTailer = "yuntu_android,letv5_p2p_apk,1.0.0";
		String url = Constants.URL_PLUGIN_META
				+ "app_name_version=" + pluginTailer;

		PostClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				downloadLetv5P2PApkPlugin(data, context, pref);
			}

			@Override
			public void onFailure(Throwable error) {
			}
		});
	}

	/**
	 * Downloads one URL to the plugin path plus ".download" and, if its md5 matches, moves it over
	 * the plugin file; returns null on success or an error text otherwise.
	 */
	private static class DownloadTask extends AsyncTask<String, Integer, String> {

		private File file;
		private String md5;

		public DownloadTask(File file, String md5) {
			super();
			this.file = file;
			this.md5 = md5;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// Any status other than 200 ends the task with a message before the side file is
				// created.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage();
				}

				// This is -1 when the server sends no length, and progress is then not published.
				// Example: 2048 of 8192 bytes gives 25 percent; total is a long, so total * 100
				// does not overflow for large files.
				int fileLength = connection.getContentLength();

				input = connection.getInputStream();
				// written beside the plugin, which is replaced only by a whole apk of the given md5
				output = new FileOutputStream(file.getPath() + ".download");

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// A cancelled task returns here; the finally block still closes the streams,
					// and the md5 check and rename are skipped.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			// Reached only after a full read; a hash mismatch or a failed rename deletes the side
			// file, so a wrong download is not kept.
			File download = new File(file.getPath() + ".download");
			if (!checkFileMd5OK(download, md5) || !renameFileName(file, download)) {
				download.delete();
				return "md5 differs";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Utils.Logging("download error");
			} else {
				Utils.Logging("downloaded File");
			}
		}

	}

	/**
	 * Parses the metadata JSON, reads md5 and link under letv5_p2p_apk, and downloads only when
	 * both are non-blank and the local copy differs.
	 */
	private static void downloadLetv5P2PApkPlugin(String data, Context context,
			SharedPreferences pref) {
		try {
			Utils.Logging(data);
			JSONObject json = new JSONObject(data);

			JSONObject letv5P2pApk = JSONUtils.getJSONObject(json,
					"letv5_p2p_apk", null);
			String md5 = JSONUtils.getString(letv5P2pApk, "md5", "");
			String link = JSONUtils.getString(letv5P2pApk, "link", "");

			if (StringUtils.isBlank(md5) || StringUtils.isBlank(link)) {
				return;
			}

			File apkFile = new File(getLetv5P2PPluginPath(context));
			String fileMd5=""; 
			try{
				// The hash to compare is the existing file's own hash, or the md5 saved at the
				// last install when the file is absent or cannot be hashed.
				fileMd5=apkFile.exists()?  MD5Utils.getFileMD5String(apkFile).toUpperCase()
			            :pref.getString("plugin_letv5_p2p_apk_md5", "");
			}catch(Exception e){
				fileMd5=pref.getString("plugin_letv5_p2p_apk_md5", "");
				e.printStackTrace();
			}
			
			Utils.Logging("apkFile.exists():"+apkFile.exists()+",pref Md5:"+pref.getString("plugin_letv5_p2p_apk_md5", "")
					+",md5:"+fileMd5);
			
			  // The download is skipped only when the file exists and its hash equals the server
			  // md5; for example, a deleted file always triggers a new download even if the saved
			  // md5 matches.
			  if (  fileMd5.equals(md5) &&apkFile.exists()) { Utils.Logging("letv5_p2p_apk====>apk plugin same"); } else {
			 
			Utils.Logging("letv5_p2p_apk====>apk plugin different..." + link);

			new DownloadTask(apkFile, md5).execute(link);
			  }
			 

		} catch (JSONException e) {
			if (Constants.Debug) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fixed file in the external storage root; context is not used.
	 */
	private static String getLetv5P2PPluginPath(Context context) {
		return Environment.getExternalStorageDirectory() + "/plugin_letv5_p2p.tmp";
	}

	public static String getLetv5P2PPluginPackageName() {
		return "com.letv.android.letvlive";
	}

	/**
	 * 判断是否安装目标应用程序
	 * 
	 * @param packageName
	 *            目标应用安装后的包名
	 * @return 是否已安装目标应用
	 */
	public static boolean isPackageNameApkInstalled(Context context,
			String packageName) {
		Utils.Logging(packageName + " isPackageNameApkInstalled----------------");

		boolean installed = false;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			// A missing package throws NameNotFoundException and so reads as not installed.
			installed = info != null;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
			if (Constants.Debug) {
				e.printStackTrace();
			}
		}

		Utils.Logging(packageName + " installed ? " + installed);

		return installed;
	}

	/**
	 * One-shot permission for the dialog path: it must be true before a dialog-showing install
	 * call, and that call resets it to false.
	 */
	private static boolean mShowLetv5P2PPluginInstallDialog = false;

	public static boolean getShowLetv5P2PPluginInstallDialog() {
		return mShowLetv5P2PPluginInstallDialog;
	}

	public static void setShowLetv5P2PPluginInstallDialog(boolean mShow) {
		mShowLetv5P2PPluginInstallDialog = mShow;
	}

	/**
	 * Overload that always takes the dialog path.
	 */
	public static void installLetv5P2PPluginApk(final Context context,
			InstallLetv5P2PPluginListener listener) {
		installLetv5P2PPluginApk(context, true, listener);
	}

	/**
	 * Works out a state: -1 does nothing, 0 installs because the file exists but the package is
	 * absent, and 1 updates because the saved md5 differs from the file and the file's versionCode
	 * is higher. A non-negative state shows the matching dialog or, when showDialog is false,
	 * starts the installer at once.
	 */
	public static void installLetv5P2PPluginApk(final Context context,
			boolean showDialog, InstallLetv5P2PPluginListener listener) {

		SharedPreferences pref = context
				.getSharedPreferences(
						Constants.SHAREPREFERENCE_NAME,
						Context.MODE_PRIVATE);

		Utils.Logging( "==============()" );
		
		// 无论如何， 此 listener都会被赋值
		installLetv5P2PPluginListener = listener;

		if (showDialog == true) {
			// 只有在批准安装的状态下，才可以弹出对话框
			if (getShowLetv5P2PPluginInstallDialog() == false) {
				Utils.Logging( "!getShowLetv5P2PPluginInstallDialog()" );

				if (installLetv5P2PPluginListener != null) {
					Utils.Logging("onInstallLetv5P2PPluginCancel");
					installLetv5P2PPluginListener.onInstallLetv5P2PPluginCancel();
				}
				return;
			}

			// 已将Dialog置于弹出状态
			setShowLetv5P2PPluginInstallDialog(false);
		}

		Utils.Logging("installLetv5P2PPluginApk");
		
		// Stays -1 when no plugin file exists, so nothing is offered.
		int state = -1;
		File apkFile = new File(getLetv5P2PPluginPath(context));
		String fileMd5 = null;
		String md5=null;
		if (apkFile.exists()) {
			Utils.Logging("apkFile.exists");
			
			// 是否安装过
			boolean installed = isPackageNameApkInstalled(context,
					getLetv5P2PPluginPackageName());
			if(installed == false){
				state = 0;
				Utils.Logging("installed");
			}else{
				try {
					fileMd5 = MD5Utils.getFileMD5String(apkFile).toUpperCase();
				} catch (Exception e) {
					if (Constants.Debug) {
						e.printStackTrace();
					}
				}
	
				// 取得本程序存储的md5
				md5 = pref.getString( "plugin_letv5_p2p_apk_md5" ,"");
				// fileMd5 is null when hashing failed; equals then returns false and the version
				// check decides.
				if (md5.equals(fileMd5)) {
					// 以安装， md5一样，则不需要安装更新
					state = -1;
				} else {
					// update
					state = 1;
					Utils.Logging("update");
					
					String fileName = getLetv5P2PPluginPath(context);
					PackageManager pm = context.getPackageManager();
					PackageInfo pInfo=null;
					pInfo = pm.getPackageArchiveInfo(fileName,PackageManager.GET_ACTIVITIES);
					int fileVersioncode=pInfo == null ? 0 : pInfo.versionCode;
					Utils.Logging(""+fileVersioncode);
					
					PackageInfo pInfo2=null;
					int  localVersioncode=0;
					try {
						pInfo2 = pm.getPackageInfo(PluginUtils.getLetv5P2PPluginPackageName(),0);
						localVersioncode=pInfo2.versionCode;
						Utils.Logging(""+pInfo2.versionCode);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					 
					//比较
					if(fileVersioncode<=localVersioncode){
						Utils.Logging("fileVersionCode <= localVersionCode");
						state = -1;
					}
				}
				Utils.Logging("apkFile.exists, installed,localMd5:"+md5+",fileMd5:"+fileMd5);
			}
		}

		// State 0 selects the install layout and state 1 the update layout.
		if (state >= 0) {
			if (showDialog) {
				showPluginInstallDialog(context, state == 0 ? R.layout.install_plugin_dialog
						: R.layout.update_plugin_dialog);
			} else {
				Utils.Logging(" installApk start");
				new InstallApkTask(context).execute(
						getLetv5P2PPluginPath(context), null, null
						);
			}
		}
	}

	/**
	 * Hands the apk to the system installer and then records the file's md5 as the installed md5.
	 */
	private static class InstallApkTask extends AsyncTask<String, Void, Void> {
		private Context context;

		public InstallApkTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		public Void doInBackground(String... params) {
			Utils.Logging(" installApk ? doInBackground");
			

			Intent inStall = new Intent(Intent.ACTION_VIEW);
			inStall.setDataAndType(Uri.fromFile(new File(params[0])),
					"application/vnd.android.package-archive");
			// Needed because context may not be an Activity, and starting an activity from outside
			// one requires a new task.
			inStall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(inStall);

			Utils.Logging(" installApk ? doInBackground end");
			return null;
		}

		@Override
		public void onPostExecute(final Void unused) {
			// 统计
			String apk_path = PluginUtils.getLetv5P2PPluginPath(context);
			// Sends the archive's versionCode with the event; it is 0 when the file cannot be
			// read.
			MobclickAgent.onEvent(context,
					"plugin_letv5_p2p_apk_installed", String.valueOf(PluginUtils.
					getApkFileVersionCode(context, apk_path)));

			File apkFile = new File(getLetv5P2PPluginPath(context));
			try {
				String fileMd5 = MD5Utils.getFileMD5String(apkFile)
						.toUpperCase();
				SharedPreferences pref = context
						.getSharedPreferences(
								Constants.SHAREPREFERENCE_NAME,
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// Stored once the installer is launched, not when installation finishes;
				// installLetv5P2PPluginApk and downloadLetv5P2PApkPlugin compare against this
				// value.
				editor.putString("plugin_letv5_p2p_apk_md5", fileMd5);
				editor.commit();
				Utils.Logging(" fileMd5 ? "+fileMd5);

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

	}

	/**
	 * Inflates layoutId, wires OK to run InstallApkTask and close to notify the listener, replaces
	 * any dialog still showing, and shows a window sized from 300 by 240 through DataTools.dip2px.
	 */
	private static void showPluginInstallDialog(final Context context,
			int layoutId) {
		final View rootView = LayoutInflater.from(context).inflate(layoutId,
				null, false);

		// ok button
		View okBtn = rootView.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Set before cancel, because cancel also triggers the dismiss listener, which must
				// not report a cancel here.
				stateOfPluginInstallDialog = 1;
				pluginInstallDialog.cancel();
				new InstallApkTask(context).execute(
						getLetv5P2PPluginPath(context), null, null
						);
			}
		});

		// close button
		View closeBtn = rootView.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Set before cancel; the listener is called here directly, and state 2 stops
				// onDismiss from calling it a second time.
				stateOfPluginInstallDialog = 2;
				
				if(installLetv5P2PPluginListener != null){
					installLetv5P2PPluginListener.onInstallLetv5P2PPluginCancel();
				}
				pluginInstallDialog.cancel();
			}
		});

		if (pluginInstallDialog != null) {
			if (pluginInstallDialog.isShowing() == true) {
				// Cancelling the old dialog runs its dismiss listener with the current state, so
				// it reports a cancel if that state is still 0.
				pluginInstallDialog.cancel();
			}
		}

		pluginInstallDialog = new Dialog(context);

		pluginInstallDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						
						Utils.Logging("onDismiss");
						
						// 未点击任何按钮就关闭时，视为取消
						if (stateOfPluginInstallDialog==0 ){
							if (installLetv5P2PPluginListener != null) {
								Utils.Logging("onInstallLetv5P2PPluginCancel");
								
								installLetv5P2PPluginListener
										.onInstallLetv5P2PPluginCancel();
							}
						}
					}
				});

		// Must come before setContentView, because Dialog needs window features requested before
		// content is added.
		pluginInstallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		pluginInstallDialog.setContentView(rootView);

		Window window = pluginInstallDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		
		params.width=DataTools.dip2px(context, 300);
		params.height=DataTools.dip2px(context, 240);
		
		Utils.Logging(params.width+","+params.height);

		window.setAttributes(params);

		pluginInstallDialog.show();

		// 统计
		stateOfPluginInstallDialog=0;
		String apk_path = PluginUtils.getLetv5P2PPluginPath(context);
		MobclickAgent.onEvent(context, 
				"plugin_letv5_p2p_apk_install_dialog", 
				String.valueOf(PluginUtils. getApkFileVersionCode(context, apk_path)));
		
	}

	// 卸载apk文件
	public static void UninstallApk(Context context, String packageName) {
		// The string is used unchanged as the data Uri of the delete intent.
		Uri packageURI = Uri.parse(packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(intent);
	}

	/**
	 * Reads versionCode from an apk file without installing it; returns 0 when the file is missing
	 * or cannot be read as a package.
	 */
	public static int getApkFileVersionCode(Context context,String path){
		PackageManager pm = context.getPackageManager();
		PackageInfo pInfo=null;
		pInfo = pm.getPackageArchiveInfo(path,PackageManager.GET_ACTIVITIES);
		return pInfo == null ? 0 : pInfo.versionCode;
	}
	
	 
}
