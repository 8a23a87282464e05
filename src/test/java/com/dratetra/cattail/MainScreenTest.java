/*
 * Launches the tabbed main screen under different stored preferences and checks its start: which
 * tab opens, the per-tab visit counters and usage-log date, the close on too little stop data, the
 * startup notification dialog, and the location permission request that gates building the tabs.
 * Tests that need the feed start a FeedServer; stop restores the default time zone, closes that
 * server and clears the proxy properties so later tests start clean. startupDialog and answer wrap
 * the settle-then-inspect steps the tests repeat.
 */
package com.dratetra.cattail;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dratetra.cattail.stubs.FeedServer;
import com.dratetra.cattail.view.FindActivity;
import com.dratetra.cattail.view.NotificationActivity;
import com.dratetra.cattail.view.TapTestActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	FeedServer server;
	/**
	 * Saved before any test changes the default zone so stop can put it back.
	 */
	TimeZone zone = TimeZone.getDefault();

	@After
	public void stop() {
		TimeZone.setDefault(zone);
		if (server != null) server.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void opensOnStartTabCountsVisitsAndKeepsCountersWhenLogSendIsDropped() throws Exception {
		server = FeedServer.startWithProxy();
		// A zone whose abbreviation (CET, CEST) new Date(String) does not read
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		// The stored date keeps only whole seconds, so it can read up to 999 ms earlier than the
		// moment it was written; taking one second off the start keeps the comparison from failing
		// on that rounding.
		long start = System.currentTimeMillis() - 1000;
		// Startup tab 1 makes the screen open on the find tab, which already counts as one find
		// visit.
		prefs.edit().putString("prefStartup", "1").putInt("tripCounter", 4).commit();
		TapTestActivity main = Device.mainScreen();
		assertTrue(main.getCurrentActivity() instanceof FindActivity);
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.tabs).getVisibility());
		Device.tab(main, 2);
		Device.tab(main, 0);
		Device.tab(main, 1);
		Device.settle();
		// Find was shown at launch and again on the third switch, hence 2; one visit to tab 2
		// raises the preset trip count from 4 to 5.
		assertEquals(2, prefs.getInt("findCounter", 0));
		assertEquals(5, prefs.getInt("tripCounter", 0));
		// Visiting tab 0 creates no counter, so only these two keys end in "Counter".
		assertEquals(Set.of("findCounter", "tripCounter"),
				prefs.getAll().keySet().stream().filter(k -> k.endsWith("Counter")).collect(Collectors.toSet()));
		String sent = prefs.getString("usageLogSendDateString", "");
		// The date is written in Date.toString form, which this pattern parses back.
		assertTrue(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(sent).getTime() >= start);
		// No request reached the server, so the log was not sent, yet the date above was still
		// stored.
		assertTrue(server.requests.isEmpty());
		Device.mainScreen();
		// A second launch leaves the send date untouched.
		assertEquals(sent, prefs.getString("usageLogSendDateString", ""));
	}

	@Test
	public void closesWithTooFewStops() {
		Device.storeDownloads(RuntimeEnvironment.getApplication());
		// Replaces the stop list with a single stop after storing the downloads, which is too few
		// for the screen to start.
		prefs.edit().putString("JSONStopData", "[{\"id\":1,\"name\":\"A\",\"lat\":38,\"lng\":-78}]").commit();
		TapTestActivity main = Robolectric.buildActivity(TapTestActivity.class).setup().get();
		assertEquals("CAT Bus Information is not avaiable at this time", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	AlertDialog startupDialog() throws InterruptedException {
		Device.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startupDialogShowsNewestNotificationUntilAnswered() throws Exception {
		server = FeedServer.startWithProxy();
		prefs.edit().putBoolean("prefNotification", false).commit();
		Device.mainScreen();
		AlertDialog dialog = startupDialog();
		// The newest entry, 1006, is shown even with prefNotification off.
		assertEquals("NOTIFICATION (12/15/2026 8:30 AM)", shadowOf(dialog).getTitle().toString());
		assertTrue(Device.texts(dialog).contains("Rt5 detour on Main St due to construction\nhttp://www.citytransit.example/alerts/1006"));
		Device.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// Confirming saves the shown entry's id and leaves the notification setting off.
		assertEquals("1006", prefs.getString("savedTID", ""));
		assertFalse(prefs.getBoolean("prefNotification", true));

		Device.mainScreen();
		// The same instance means no new dialog appeared because 1006 is already saved; two
		// requests show the feed is still fetched on each launch.
		assertSame(dialog, startupDialog());
		assertEquals(2, server.requests.size());

		// An older saved id makes 1006 new again, so the dialog returns, and its negative button
		// opens the full notification list.
		prefs.edit().putString("savedTID", "1005").commit();
		TapTestActivity main = Device.mainScreen();
		Device.click(startupDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(NotificationActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Each call builds a fresh main screen, which asks for location permission with request code
	 * 33 and builds no tabs until answered; the given results are fed back and the main looper
	 * idled before counting five tabs.
	 */
	void answer(int... results) {
		Device.storeDownloads(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("prefNotification", true).commit();
		TapTestActivity main = Robolectric.buildActivity(TapTestActivity.class).setup().get();
		PermissionsRequest request = shadowOf((Activity) main).getLastRequestedPermission();
		assertEquals(33, request.requestCode);
		assertEquals(0, main.getTabWidget().getTabCount());
		main.onRequestPermissionsResult(33, request.requestedPermissions, results);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, main.getTabWidget().getTabCount());
	}

	@Test
	public void permissionAnswerIsSavedAndTabsAreBuiltEitherWay() {
		answer(PERMISSION_DENIED);
		assertFalse(prefs.getBoolean("locationPermissionGranted", true));
		assertEquals("Location service is disabled, to enable\n(Setting->Applications->Applcation Manager)", ShadowToast.getTextOfLatestToast());
		answer(PERMISSION_GRANTED);
		assertTrue(prefs.getBoolean("locationPermissionGranted", false));
		assertEquals("Location service will be available on the map and direction", ShadowToast.getTextOfLatestToast());
		answer(PERMISSION_DENIED);
		// The repeated denial adds no third toast, while the stored flag still follows the answer.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(prefs.getBoolean("locationPermissionGranted", true));
		answer(PERMISSION_GRANTED);
		// An empty results array is stored as not granted.
		answer();
		assertFalse(prefs.getBoolean("locationPermissionGranted", true));
	}
}
