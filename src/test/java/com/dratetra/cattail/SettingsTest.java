/*
 * Checks the settings tab: its toggles and startup spinner show and write preferences, the route
 * filter dialog saves a list of routes, and its rows open the notification list, a two-choice
 * feedback email and a two-press back exit. JUnit builds a new instance per test, so the main
 * field gives each test its own main screen created before the test body runs.
 */
package com.dratetra.cattail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dratetra.cattail.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Built before the test body, but the settings tab is only opened later, so its screen still
	 * reads the preferences a test sets first.
	 */
	TapTestActivity main = Device.mainScreen();

	/**
	 * Finds a check box or toggle inside the filter dialog by id.
	 */
	CompoundButton box(Dialog d, int id) {
		return d.findViewById(id);
	}

	@Test
	public void togglesAndStartUpTabAreStoredAndShown() {
		prefs.edit().putBoolean("prefNotification", false).putBoolean("prefMapView", true).putString("prefStartup", "3").commit();
		AppSettingActivity settings = (AppSettingActivity) Device.tab(main, 4);
		CompoundButton notify = settings.findViewById(R.id.toggleButton1), satellite = settings.findViewById(R.id.toggleButton2);
		Spinner startUp = settings.findViewById(R.id.start_up_setting_spinner);
		// notify is checked while prefNotification is false, so its checked state is the opposite
		// of the stored flag; satellite follows prefMapView directly.
		assertTrue(notify.isChecked() && satellite.isChecked());
		assertEquals(3, startUp.getSelectedItemPosition());
		// Each click flips the preference at once, with no save step.
		Device.click(notify);
		assertTrue(prefs.getBoolean("prefNotification", false));
		Device.click(notify);
		assertFalse(prefs.getBoolean("prefNotification", true));
		Device.click(satellite);
		assertFalse(prefs.getBoolean("prefMapView", true));
		// The spinner position is stored as a string, as prefStartup is in the other tests.
		startUp.setSelection(1);
		assertEquals("1", prefs.getString("prefStartup", null));
	}

	@Test
	public void routeFilterSavedAndShownAgainCancelKeepsIt() {
		AppSettingActivity settings = (AppSettingActivity) Device.tab(main, 4);
		Device.click(settings.findViewById(R.id.notifiaction_filter));
		Dialog d = ShadowDialog.getLatestDialog();
		// Route boxes stay disabled until the dialog's own toggle switches filtering on.
		assertFalse(box(d, R.id.route5).isEnabled());
		Device.click(d.findViewById(R.id.toggleButton1));
		assertTrue(box(d, R.id.route5).isEnabled());
		Device.click(box(d, R.id.route5));
		Device.click(box(d, R.id.route7));
		Device.click(d.findViewById(R.id.btnconfirm));
		// Each chosen route is added as a comma followed by its name, which gives the leading
		// comma.
		assertEquals(",ROUTE 5,ROUTE 7", prefs.getString("prefRouteFilter", null));
		assertTrue(prefs.getBoolean("prefFilterOnOff", false));
		assertEquals("Notification Filter Saved", ShadowToast.getTextOfLatestToast());

		Device.click(settings.findViewById(R.id.notifiaction_filter));
		d = ShadowDialog.getLatestDialog();
		// Reopening restores the saved boxes as checked and enabled.
		assertTrue(box(d, R.id.route5).isChecked() && box(d, R.id.route7).isChecked() && box(d, R.id.route7).isEnabled());
		assertFalse(box(d, R.id.route1).isChecked());
		Device.click(box(d, R.id.route1));
		// btnclear closes the dialog without saving, so the tap on route1 is lost and the stored
		// list is unchanged.
		Device.click(d.findViewById(R.id.btnclear));
		assertFalse(d.isShowing());
		assertEquals(",ROUTE 5,ROUTE 7", prefs.getString("prefRouteFilter", null));
	}

	@Test
	public void notificationsFeedbackAndDoubleBackExit() {
		AppSettingActivity settings = (AppSettingActivity) Device.tab(main, 4);
		Device.click(settings.findViewById(R.id.tableRow3));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(NotificationActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
		String[] to = {"feedback@campus-bus.example", "feedback@city-bus.example"};
		for (int i = 0; i < 2; i++) {
			// tableRow10 asks which address to write to; the positive button picks the first, the
			// negative the second, and each composes through the Gmail compose activity.
			Device.click(settings.findViewById(R.id.tableRow10));
			Device.click(ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]));
			Intent email = app.getNextStartedActivity();
			assertEquals("com.google.android.gm.ComposeActivityGmail", email.getComponent().getClassName());
			assertArrayEquals(new String[] {to[i]}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		}
		// The first back press only warns; the second kills the process.
		settings.onBackPressed();
		assertEquals("Please Tap 'BACK' button again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		settings.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
