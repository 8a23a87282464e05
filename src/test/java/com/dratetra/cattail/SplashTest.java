/*
 * Launches the splash screen and checks how it ends: without a network it toasts and closes before
 * storing stop data; when the downloads can't be reached it toasts, closes and starts no other
 * screen; from a widget it closes at once without a toast. Each test starts from the default
 * preferences of the Robolectric application.
 */
package com.dratetra.cattail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dratetra.cattail.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private SplashActivity launch() {
		// Uses the app's launcher intent so the splash sees a normal launch rather than the widget
		// case.
		return Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	@Test
	public void launchWithoutNetworkShowsTheErrorAndCloses() {
		// A null active network is how the connectivity shadow reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashActivity splash = launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		assertFalse(prefs.contains("JSONStopData"));
	}

	@Test
	public void hiddenDownloadAddressesEndInAbortLoading() throws Exception {
		// Route data is seeded first to show that a failed load leaves it as it was.
		prefs.edit().putString("JSONRouteData", Device.data("routes.json")).commit();
		SplashActivity splash = launch();
		Device.settle();
		// Failed downloads give the same network-error toast as having no network.
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// After the failed load the stop data and version preferences hold these fixed values.
		assertEquals("JSONStopData", prefs.getString("JSONStopData", ""));
		assertEquals("01-12-2014 4:15PM", prefs.getString("JSONDataVersion", ""));
		assertEquals(Device.data("routes.json"), prefs.getString("JSONRouteData", ""));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void widgetLaunchClosesAtOnce() {
		// An intent carrying isWidget is enough for the splash to finish without a toast.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("isWidget", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
