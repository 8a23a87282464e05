package com.dratetra.cattail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratetra.cattail.view.TapTestActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the start command share: stored data as the downloads store it, waiting
 * for the app's background work, and reading the screen as a person would.
 */
public class Device {

	public static String data(String name) {
		InputStream in = Device.class.getResourceAsStream("/data/" + name);
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
	}

	/** Stores the stops and routes of the data files where the downloads store theirs. */
	public static void storeDownloads(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("JSONStopData", data("stops.json"))
				.putString("JSONUVAStopData", data("uvastops.json"))
				.putString("JSONRouteData", data("routes.json"))
				.putString("JSONUVARouteData", data("uvaroutes.json"))
				.commit();
	}

	/**
	 * The main screen as a user opens it who has the stops stored and the location permission
	 * granted. The start-up notification is turned off unless the test set prefNotification.
	 */
	public static TapTestActivity mainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		storeDownloads(app);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if (!prefs.contains("prefNotification")) prefs.edit().putBoolean("prefNotification", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TapTestActivity main = Robolectric.buildActivity(TapTestActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Switches the main screen to a tab, as a tap on the tab bar does, and returns its activity. */
	public static Activity tab(TapTestActivity main, int index) {
		main.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getCurrentActivity();
	}

	public static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and the background tasks until both are idle, or 10 s have passed. */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < deadline);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown views under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (!root.isShown()) return texts;
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) texts.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	public static List<String> texts(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}

	public static void png(View root, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
