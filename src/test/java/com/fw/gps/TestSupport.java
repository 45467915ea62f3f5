package com.fw.gps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.hldw2.activity.Login;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import trackingserver.TrackingServer;

/** Shared steps of the tests and the start: the server stand-in, the main looper, the screen. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The screens startNext opened, whose polling threads run until they are paused. */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	/**
	 * A phone as the app finds it after install: AppConfig and the device list are statics that
	 * outlive a test's Application, so they are reset; the permissions the tracking screens ask
	 * for are granted; the server stand-in starts afresh.
	 */
	public static String freshApp() throws Exception {
		// an earlier test's screens leave, so their polls don't reach this test's server
		for (ActivityController<? extends Activity> c : opened) {
			// Pausing stops a screen's polling thread.
			try {
				c.pause();
			} catch (RuntimeException e) {
				// a screen that finished itself is already paused
			}
		}
		opened.clear();
		// Both statics are set to null through reflection. A renamed field makes this throw
		// NoSuchFieldException.
		for (Field f : new Field[] { AppConfig.class.getDeclaredField("instance"),
				Application.class.getDeclaredField("deviceArray") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		// Permissions are granted in advance, so no permission request stops a test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE);
		return startServer();
	}

	/** Starts the server stand-in on loopback and points the app at it. */
	public static String startServer() {
		String url = TrackingServer.start();
		System.setProperty("serviceUrl", url);
		return url;
	}

	/** Runs the main looper until the condition holds; false after the time bound. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// The limit uses wall-clock time, not the looper's clock.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// idle runs messages that are due but does not move the clock.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the time limit, so it runs at least once even with 0
			// ms.
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// The pause lets background threads, such as server replies, make progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** As waitFor, with the phone's clock moving on 500 ms a step, so that delayed messages come due. */
	public static boolean waitOnClock(BooleanSupplier condition, long millis) {
		return waitFor(() -> {
			// Each poll moves the looper's clock 500 ms, so the phone's time can run far ahead of
			// the wall-clock limit.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return condition.getAsBoolean();
		}, millis);
	}

	/** The phone has the Google apps that Login asks for before it offers Google Maps. */
	public static void installGoogleApps() {
		for (String name : new String[] { "com.google.android.gms", "com.google.android.apps.maps" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/**
	 * Opens Login, fills it in as a person does (tab 1 = user name, 0 = plate; map 0 = Google,
	 * 1 = Baidu) and taps login; returns the screen the app opens next, or null.
	 */
	public static Activity signIn(String name, String pass, int tab, int map) {
		return signIn(Robolectric.buildActivity(Login.class).setup().get(), name, pass, tab, map);
	}

	public static Activity signIn(Activity login, String name, String pass, int tab, int map) {
		// The Google apps must be present before the map is chosen, or Login does not offer
		// Google.
		if (map == 0)
			installGoogleApps();
		((TabActivity) login).getTabHost().setCurrentTab(tab);
		((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(map);
		// Runs the looper for 100 ms so the tab and map choice take effect before the fields are
		// filled.
		waitFor(() -> false, 100);
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		login.findViewById(R.id.button_login).performClick();
		// After 20 s with nothing started, startNext returns null.
		waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null, 20000);
		return startNext();
	}

	/** Starts the activity that the app asked for last, as Android would. */
	public static Activity startNext() {
		// getNextStartedActivity takes the intent off the queue, so each one starts at most once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
			return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, next);
			// The controller is kept so that the next freshApp can pause this screen.
			opened.add(controller);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts a person sees on the activity's window, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Hidden views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// The hint is used when the text is empty.
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0)
				out.add(s.toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The size is at least 1 because createBitmap rejects a zero width or height, as in a
		// window that was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
