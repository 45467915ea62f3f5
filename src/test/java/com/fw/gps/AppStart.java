package com.fw.gps;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.fw.gps.hldw2.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person does: the server stand-in on loopback, then the launcher screen Login.
 * Run it with: mvn -q test -Dtest=AppStart [-Duser=demo -Dpass=123456 -Dtab=user|plate -Dmap=baidu|google]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("server stand-in: " + TestSupport.startServer());
		Activity screen = Robolectric.buildActivity(Login.class).setup().get();
		// A plain 1 s wait so the screen's background work can settle before its text and
		// screenshot are taken.
		TestSupport.waitFor(() -> false, 1000);
		show(screen, "login");

		String user = System.getProperty("user"), pass = System.getProperty("pass");
		// Without both user and pass, only the login screen is shown.
		if (user == null || pass == null)
			return;
		// Tab "plate" maps to 0 and anything else, including none, to 1. Map "google" maps to 0
		// and anything else to 1.
		Activity next = TestSupport.signIn(screen, user, pass, "plate".equals(System.getProperty("tab")) ? 0 : 1,
				"google".equals(System.getProperty("map")) ? 0 : 1);
		assertNotNull("the login did not open a screen: " + TestSupport.texts(screen), next);
		TestSupport.waitFor(() -> false, 3000);
		show(next, next.getClass().getSimpleName().toLowerCase());
	}

	private static void show(Activity screen, String name) throws Exception {
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		for (String text : TestSupport.texts(screen))
			System.out.println(text);
		System.out.println("screenshot: " + TestSupport.screenshot(screen, name));
	}
}
