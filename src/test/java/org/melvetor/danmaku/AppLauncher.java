package org.melvetor.danmaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;

import org.evvovo.fungolivehd.aliyun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/**
 * Starts the app in its host, as the README says: -Dactivity=SplashActivity (default) or another
 * activity's simple name (a list starts each once the app has closed; the intent options go to
 * the last), -Dseconds=30 of app time, -Dserver=off leaves the stand-in backend
 * stopped (with -Drelaunch=true: stops it before the second start), -Dplugin=installed installs
 * the P2P plugin, -Dkeys=DPAD_DOWN,BACK,... are remote keys pressed one every two seconds, to the
 * shown dialog if any (an unhandled arrow moves the focus; OK presses the dialog's positive or ok
 * button), -Drelaunch=true starts the launcher activity again once the app has closed,
 * -Dlocale=zh_CN sets the default locale (the weather's China branch), -Donline.<key>=<value>
 * holds an online parameter. -Daction=, -Ddata= and the extras -Dei.<name>=<int>,
 * -Dez.<name>=<bool>, -Des.<name>=<string>, -Desal.<name>=<a>,<b> make the start intent, as am
 * start does. In -Dkeys, TAP:<view id name> touches the centre of that shown view (TAP:<id>:<n>:
 * of its n-th shown row) and
 * DRAG_UP_RIGHT (DOWN, LEFT) drags over half the window's height at its right (left) tenth.
 * -Dbattery=<level> is the device's sticky battery state; the time ticks each minute of app time.
 * An apk opened for install is installed, as the package installer does, and announced. A
 * finished activity resumes the one that started it. Prints each screen as it changes (drawables
 * by name), dialogs, toasts and started intents. Not a test: surefire does not pick it up unless
 * named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		RuntimeEnvironment.setQualifiers("+land"); // the app's screens are landscape, as on a TV
		if (System.getProperty("locale") != null) { // after the qualifiers, which reset it
			Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale").replace('_', '-')));
		}
		Context app = RuntimeEnvironment.getApplication();
		boolean relaunch = Boolean.getBoolean("relaunch");
		boolean serverOff = "off".equals(System.getProperty("server"));
		BackendServer server = serverOff && !relaunch ? null : AppHost.startServer();
		if ("installed".equals(System.getProperty("plugin"))) {
			AppHost.installPlugin();
		} else { // as on a device, a service of a package not installed can't be bound
			shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
					new ComponentName("com.letv.android.letvlive", "com.letv.android.letvlive.LetvP2PService"));
		}
		String[] names = System.getProperty("activity", "SplashActivity").split(",");
		String pkg = "org.melvetor.danmaku.activity.", name = pkg + names[names.length - 1];
		Intent launch = new Intent(System.getProperty("action")).setClassName(app, name);
		if (System.getProperty("data") != null) {
			launch.setData(Uri.parse(System.getProperty("data")));
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			String value = System.getProperty(key), extra = key.substring(key.indexOf('.') + 1);
			if (key.startsWith("online.")) {
				app.getSharedPreferences("umeng_online_config", 0).edit().putString(extra, value).commit();
			} else if (key.startsWith("ei.")) {
				launch.putExtra(extra, Integer.parseInt(value));
			} else if (key.startsWith("ez.")) {
				launch.putExtra(extra, Boolean.parseBoolean(value));
			} else if (key.startsWith("es.")) {
				launch.putExtra(extra, value);
			} else if (key.startsWith("esal.")) {
				launch.putStringArrayListExtra(extra, new ArrayList<String>(Arrays.asList(value.split(","))));
			}
		}
		if (System.getProperty("battery") != null) {
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery")).putExtra(BatteryManager.EXTRA_SCALE, 100));
		}
		Deque<ActivityController<? extends Activity>> backStack = new ArrayDeque<ActivityController<? extends Activity>>();
		String[] keys = System.getProperty("keys", "").split(",");
		int started = 0; // the earlier activities of -Dactivity start plain, each once the app has closed
		ActivityController<? extends Activity> controller = AppHost.start(names.length == 1 ? launch
				: new Intent().setClassName(app, pkg + names[0]));
		Activity activity = controller.get();
		System.out.println("== start " + activity.getClass().getName());
		String last = "";
		int toasts = 0;
		long seconds = Long.getLong("seconds", 30);
		for (int tick = 0; tick < seconds * 10; tick++) {
			Thread.sleep(90);
			AppHost.run(100);
			if (tick > 0 && tick % 600 == 0) {
				app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				System.out.println("== intent " + next);
			}
			if (next != null && "application/vnd.android.package-archive".equals(next.getType())) {
				// the package installer's part: the app pauses, the plugin is installed and announced
				controller.pause();
				AppHost.installPlugin();
				app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.letv.android.letvlive")));
				System.out.println("== installed com.letv.android.letvlive");
				AppHost.run(100);
				controller.resume();
			} else if (activity.isFinishing() || next != null && next.getComponent() != null) {
				controller.pause().stop();
				if (activity.isFinishing()) {
					controller.destroy();
					System.out.println("== finished " + activity.getClass().getSimpleName());
				} else {
					backStack.push(controller);
				}
				if (next != null && next.getComponent() != null) {
					controller = AppHost.start(next);
				} else if (!backStack.isEmpty()) {
					controller = backStack.pop().restart().resume();
					System.out.println("== resume " + controller.get().getClass().getSimpleName());
				} else if (++started < names.length) {
					controller = AppHost.start(started == names.length - 1 ? launch
							: new Intent().setClassName(app, pkg + names[started]));
					System.out.println("== start " + controller.get().getClass().getName());
				} else if (relaunch) {
					relaunch = false;
					if (serverOff) {
						server.stop();
						server = null;
					}
					controller = AppHost.start(launch);
					System.out.println("== start again " + name);
				} else {
					break;
				}
				activity = controller.get();
			}
			AppHost.createSurfaces(activity.getWindow().getDecorView());
			int key = tick / 20 - 1;
			if (tick % 20 == 0 && key >= 0 && key < keys.length && !keys[key].isEmpty()) {
				System.out.println("== key " + keys[key]);
				Dialog shownDialog = ShadowDialog.getLatestDialog();
				Window.Callback focused = shownDialog != null && shownDialog.isShowing() ? shownDialog : activity;
				View window = (focused == activity ? activity.getWindow() : shownDialog.getWindow()).getDecorView();
				if (keys[key].startsWith("TAP:")) {
					String[] tap = keys[key].substring(4).split(":");
					View view = window.findViewById(R.id.class.getField(tap[0]).getInt(null));
					if (view != null && tap.length > 1) { // a list's n-th shown row
						view = ((ViewGroup) view).getChildAt(Integer.parseInt(tap[1]) - 1);
					}
					if (view != null) {
						int[] at = new int[2];
						view.getLocationInWindow(at);
						touch(focused, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
					} else {
						System.out.println("== no such view on the screen");
					}
				} else if (keys[key].startsWith("DRAG_")) {
					touch(focused, window.getWidth() * (keys[key].endsWith("RIGHT") ? 0.95f : 0.05f), window.getHeight() * 0.75f,
							window.getHeight() * (keys[key].startsWith("DRAG_UP") ? -0.5f : 0.5f));
				} else if (keys[key].equals("OK") && shownDialog != null) {
					(shownDialog instanceof AlertDialog ? ((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_POSITIVE)
							: shownDialog.findViewById(R.id.ok_btn)).performClick();
				} else {
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + keys[key]);
					boolean handled = focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
					if (!handled && focused == activity && code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT) {
						// an unhandled arrow moves the focus (or gives a first one), as the platform's view root does
						int direction = new int[] { View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT }[code - KeyEvent.KEYCODE_DPAD_UP];
						View focus = activity.getWindow().getDecorView().findFocus();
						View to = focus == null ? null : focus.focusSearch(direction);
						if (focus == null ? activity.getWindow().getDecorView().restoreDefaultFocus() : to != null && to.requestFocus(direction)) {
							System.out.println("== focus " + activity.getWindow().getDecorView().findFocus());
						}
					}
				}
			}
			String shown = activity.getClass().getSimpleName() + ": " + AppHost.screen(activity.getWindow().getDecorView());
			String dialog = AppHost.dialog();
			if (dialog != null) {
				shown += "\n   dialog: " + dialog;
			}
			if (!shown.equals(last)) {
				System.out.println(shown);
				last = shown;
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("   toast: " + AppHost.latestToast());
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	/** One finger down at x, y, moved by dy in five steps (none for a tap), and up. */
	private static void touch(Window.Callback window, float x, float y, float dy) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5 && dy != 0; i++) {
			AppHost.run(50);
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
		}
		AppHost.run(50);
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
		AppHost.run(50); // the click that the up posts
	}
}
