/*
 * One test method runs the whole app. It builds either the splash screen or the main screen, lets
 * the main looper and background tasks settle through Device.settle, and then reports what a user
 * would see: the top activity, its texts, the latest toast and any dialog still showing. It
 * finishes by printing the requests the FeedServer object has collected and saving the screens as
 * PNG files.
 */
package com.dratetra.cattail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dratetra.cattail.stubs.FeedServer;
import com.dratetra.cattail.view.SplashActivity;
import com.dratetra.cattail.view.TapTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs the app in its host, Robolectric, as a phone would, from the
 * launcher intent, or with -Dstart=main from the main screen with the stops of the data files
 * stored and the location permission granted. Prints the screen and writes target/screen.png
 * (and target/dialog.png for a dialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started before either activity is built, so requests made during start-up are in the
		// list printed at the end.
		FeedServer server = FeedServer.startWithProxy();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<? extends Activity> controller;
		if ("main".equals(System.getProperty("start"))) {
			// The stop and route data is stored before the main screen is built, so it starts with
			// the stops already there.
			Device.storeDownloads(app);
			controller = Robolectric.buildActivity(TapTestActivity.class, new Intent(app, TapTestActivity.class)).setup();
			// The permission is granted only after setup. The result is then delivered by hand, as
			// the system would after a request the user accepted.
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			controller.get().onRequestPermissionsResult(33, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					new int[] { PackageManager.PERMISSION_GRANTED });
		} else {
			// The same intent the launcher sends, so the app starts from whatever activity its
			// manifest makes the entry point.
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		}
		// Without this wait, the report would show the screen before its background work and
		// queued messages had run.
		Device.settle();
		Activity top = controller.get();
		// A finishing activity is marked "(closed)", for example a splash screen that has already
		// handed over.
		System.out.println("== Activity: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (closed)" : ""));
		System.out.println("== Texts: " + Device.texts(top.getWindow().getDecorView()));
		System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only a showing one is reported and drawn.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog: " + Device.texts(dialog) + " (target/dialog.png)");
			Device.png(dialog.getWindow().getDecorView(), "target/dialog.png");
		}
		System.out.println("== Requests to the stand-in: " + server.requests);
		Device.png(top.getWindow().getDecorView(), "target/screen.png");
		System.out.println("== Screen: target/screen.png");
		server.close();
	}
}
