package org.melvetor.danmaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.letv.android.letvlive.LetvP2PService;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.melvetor.danmaku.db.DBHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/**
 * The host's part under Robolectric, shared by the launcher and the tests: the stand-in backend on
 * the evvovo.server address, the main looper run alongside real background threads, the surfaces
 * that the platform would create, and a text dump of what a screen shows.
 */
public class AppHost {
	private static final Set<SurfaceHolder> created = new HashSet<SurfaceHolder>();

	public static BackendServer startServer() throws Exception {
		return new BackendServer(URI.create(System.getProperty("evvovo.server")).getPort(), new File("stubs/data"));
	}

	/**
	 * Closes the shared database helper that a test's activities took and, as the app does, never
	 * gave back, so that the next test opens its own database.
	 */
	public static void closeDatabase() {
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class).close();
		OpenHelperManager.setHelper(null);
	}

	/** Runs the main looper for ms of app time while background work goes on. */
	public static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the main looper until cond holds, at most 15 s of real time; returns cond. */
	public static boolean until(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return cond.getAsBoolean();
	}

	/** Fires surfaceCreated on each shown SurfaceView once, as the platform would. */
	public static void createSurfaces(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			if (created.add(holder)) {
				for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(holder);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * Installs the P2P plugin's package and its service, as installing the apk would. As on a
	 * device, an unbind then calls no onServiceDisconnected.
	 */
	public static void installPlugin() {
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.letv.android.letvlive";
		info.versionCode = 2;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ComponentName service = new ComponentName(info.packageName, "com.letv.android.letvlive.LetvP2PService");
		// a service the launcher declared unbindable while the package was missing can now be bound
		((List<?>) ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
				"getUnbindableComponents")).remove(service);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
				Robolectric.setupService(LetvP2PService.class).onBind(null));
	}

	/** The texts of the shown views, list rows included, and the app's images by name, one line. */
	public static String screen(View view) {
		StringBuilder sb = new StringBuilder();
		dump(view, sb);
		return sb.toString().trim();
	}

	private static void dump(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ImageView) {
			for (Drawable image : new Drawable[] { ((ImageView) view).getDrawable(), view.getBackground() }) {
				int id = image == null ? 0 : shadowOf(image).getCreatedFromResId();
				if (id >>> 24 == 0x7f) {
					sb.append("[").append(view.getResources().getResourceEntryName(id)).append("] ");
				}
			}
		} else if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				sb.append("[");
				dump(adapter.getView(i, null, (ViewGroup) view), sb);
				sb.append("] ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** The shown dialog's texts, or null. */
	public static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? screen(dialog.getWindow().getDecorView()) : null;
	}

	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		String text = ShadowToast.getTextOfLatestToast();
		return text != null ? text : screen(toast.getView());
	}

	public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Parcel parcel = Parcel.obtain(); // as on a device, each start gets its own copy of the extras
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return Robolectric.buildActivity(cls, intent).setup();
	}
}
