package org.melvetor.danmaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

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
 * activity's simple name, -Dseconds=30 of app time, -Dserver=off leaves the stand-in backend
 * stopped (with -Drelaunch=true: stops it before the second start), -Dplugin=installed installs
 * the P2P plugin, -Dkeys=DPAD_DOWN,BACK,... are remote keys pressed one every two seconds, to the
 * shown dialog if any (an unhandled arrow moves the focus; OK presses the dialog's positive or ok
 * button), -Drelaunch=true starts the launcher activity again once the app has closed,
 * -Dlocale=zh_CN sets the default locale (the weather's China branch), -Donline.<key>=<value>
 * holds an online parameter. Prints each screen as it changes, dialogs, toasts and started
 * intents. Not a test: surefire does not pick it up unless named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		if (System.getProperty("locale") != null) {
			Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale").replace('_', '-')));
		}
		boolean relaunch = Boolean.getBoolean("relaunch");
		boolean serverOff = "off".equals(System.getProperty("server"));
		BackendServer server = serverOff && !relaunch ? null : AppHost.startServer();
		if ("installed".equals(System.getProperty("plugin"))) {
			AppHost.installPlugin();
		} else { // as on a device, a service of a package not installed can't be bound
			shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
					new ComponentName("com.letv.android.letvlive", "com.letv.android.letvlive.LetvP2PService"));
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("online.")) {
				RuntimeEnvironment.getApplication().getSharedPreferences("umeng_online_config", 0).edit()
						.putString(key.substring(7), System.getProperty(key)).commit();
			}
		}
		String name = "org.melvetor.danmaku.activity." + System.getProperty("activity", "SplashActivity");
		Intent launch = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		String[] keys = System.getProperty("keys", "").split(",");
		ActivityController<? extends Activity> controller = AppHost.start(launch);
		Activity activity = controller.get();
		System.out.println("== start " + name);
		String last = "";
		int toasts = 0;
		long seconds = Long.getLong("seconds", 30);
		for (int tick = 0; tick < seconds * 10; tick++) {
			Thread.sleep(90);
			AppHost.run(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				System.out.println("== intent " + next);
			}
			if (activity.isFinishing() || next != null && next.getComponent() != null) {
				controller.pause().stop();
				if (activity.isFinishing()) {
					controller.destroy();
					System.out.println("== finished " + activity.getClass().getSimpleName());
				}
				if (next != null && next.getComponent() != null) {
					controller = AppHost.start(next);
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
				if (keys[key].equals("OK") && shownDialog != null) {
					(shownDialog instanceof AlertDialog ? ((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_POSITIVE)
							: shownDialog.findViewById(R.id.ok_btn)).performClick();
				} else {
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + keys[key]);
					Window.Callback focused = shownDialog != null && shownDialog.isShowing() ? shownDialog : activity;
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
}
