/*
 * Each test builds the main screen with Device.mainScreen and switches to tab 2, where
 * InputActivity runs. Pressing Search is checked through the next activity the application
 * started: it must be a VIEW intent for the maps activity, and its URL is compared exactly. The
 * tests cover typed addresses, a destination handed over in the parent's "Destination" extra with
 * the swap and clear buttons, and the paths for current location.
 */
package com.dratetra.cattail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dratetra.cattail.stubs.FeedServer;
import com.dratetra.cattail.view.InputActivity;
import com.dratetra.cattail.view.TapTestActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The runner gives every test a fresh application, so preferences and toasts do not carry over
 * between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

	private InputActivity input;

	@After
	public void clearProxy() {
		// Clears the proxy properties after each test, so the next test starts without them.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private EditText field(int id) {
		return input.findViewById(id);
	}

	private String searchedUrl() {
		Device.click(input.findViewById(R.id.button1));
		// Taking the next started activity removes it from the queue, so each call sees only the
		// intent of its own click.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("com.google.android.maps.MapsActivity", intent.getComponent().getClassName());
		return intent.getDataString();
	}

	private void locate(double lat, double lng) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The location is handed straight to the activity's listener before the button is tapped,
		// so a fix already exists when the tap asks for one.
		input.onLocationChanged(location);
		input.findViewById(R.id.imageButton2).performClick();
	}

	@Test
	public void typedFromAndToOpenDirectionsInMaps() {
		input = (InputActivity) Device.tab(Device.mainScreen(), 2);
		field(R.id.editText1).setText("Main St");
		field(R.id.editText2).setText("Fashion Square Mall");
		// Typed addresses are sent with spaces as plus signs and the city and state appended.
		assertEquals("http://maps.google.com/maps?saddr=Main+St,Charlottesville,VA&daddr=Fashion+Square+Mall,Charlottesville,VA&dirflg=rB",
				searchedUrl());
	}

	@Test
	public void emptyFieldsSwapOfMapStopAndClear() {
		TapTestActivity main = Device.mainScreen();
		// The extra is put on the main screen's intent before tab 2 opens, the same way the map
		// tab's directions button passes a stop.
		main.getIntent().putExtra("Destination", "Preston Ave & 10th St");
		input = (InputActivity) Device.tab(main, 2);
		Device.click(input.findViewById(R.id.button1));
		// With both fields empty, Search shows the no_locations toast instead of opening the maps
		// activity.
		assertEquals(input.getString(R.string.no_locations), ShadowToast.getTextOfLatestToast());

		Device.click(input.findViewById(R.id.imageButton1));
		EditText from = field(R.id.editText1), to = field(R.id.editText2);
		assertEquals("Preston Ave & 10th St", from.getText().toString());
		// After the swap, the handed-over stop fills From and is locked, while To stays editable.
		assertFalse(from.isEnabled());
		assertTrue(to.isEnabled());
		to.setText("Main St");
		// The map stop is sent as its coordinates followed by its percent-encoded name in
		// parentheses, not in the form used for a typed address.
		assertEquals("http://maps.google.com/maps?saddr=38.0361%2C-78.4904(Preston%20Ave%20%26%2010th%20St)"
				+ "&daddr=Main+St,Charlottesville,VA&dirflg=rB", searchedUrl());

		// The second button clears both fields and unlocks them, after which typed addresses are
		// sent in their usual form again.
		Device.click(input.findViewById(R.id.button2));
		assertEquals("", from.getText().toString());
		assertEquals("", to.getText().toString());
		assertTrue(from.isEnabled() && to.isEnabled());
		from.setText("Main St");
		to.setText("Water St");
		assertEquals("http://maps.google.com/maps?saddr=Main+St,Charlottesville,VA&daddr=Water+St,Charlottesville,VA&dirflg=rB",
				searchedUrl());
	}

	@Test
	public void currentLocation() throws Exception {
		TapTestActivity main = Device.mainScreen();
		// The stored flag is turned off after the main screen is built, so the location button
		// reports the service as disabled.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("locationPermissionGranted", false).commit();
		input = (InputActivity) Device.tab(main, 2);
		Device.click(input.findViewById(R.id.imageButton2));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location service is disabled"));

		input = (InputActivity) Device.tab(Device.mainScreen(), 2);
		LocationManager manager = (LocationManager) input.getSystemService(Context.LOCATION_SERVICE);
		// With GPS switched off, the button shows a dialog instead of a toast.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Device.click(input.findViewById(R.id.imageButton2));
		assertTrue(Device.texts(ShadowDialog.getLatestDialog()).contains("GPS is not enabled"));

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The finally block closes the server even when an assertion fails.
		FeedServer server = FeedServer.startWithProxy();
		try {
			locate(38.0293, -78.4767);
			Dialog progress = ShadowDialog.getLatestDialog();
			// The progress dialog is checked before settling, while the lookup is still pending.
			assertTrue(Device.texts(progress).contains("Retrieving Current Location"));
			Device.settle();
			assertEquals("E Main St", field(R.id.editText1).getText().toString());
			assertFalse(progress.isShowing());
			assertTrue(server.requests.get(0).contains("/geocode/reverseGeocode"));

			// The second fix triggers another request, yet From keeps its earlier text and the
			// progress dialog is closed again.
			locate(40.7, -74.0);
			Device.settle();
			assertEquals("E Main St", field(R.id.editText1).getText().toString());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(2, server.requests.size());
		} finally {
			server.close();
		}
	}
}
