/*
 * Prepares stored transit data at launch, then opens TapTestActivity. Once a network connection is
 * confirmed, onCreate starts a route chain (RouteTask, then UvaRouteTask) on the thread pool. It
 * also starts a stop chain: StopTask, then UvaStopTask on success, each watched by a 15-second
 * timeout on timeoutHandler that calls abortLoading. Downloaded text is written to default shared
 * preferences under fixed keys through one shared editor. A failed stop download or a timeout
 * resets stored data, shows a network error toast and closes the screen, and the timedOut flag
 * keeps late results from being stored.
 */
package com.dratetra.cattail.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetra.cattail.R;
import com.dratetra.cattail.util.Cryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class SplashActivity extends Activity {
	/**
	 * Gives inner tasks and runnables the activity as an intent context.
	 */
	private final SplashActivity self = this;
	/**
	 * timedOut is set by abortLoading for codes 2 and 3, and the stop result handlers check it
	 * before storing. hadError is set by VersionCheckTask.
	 */
	private boolean hadError, timedOut;
	/**
	 * Holds at most one pending timeout: each stage clears it and posts on a fresh handler, and
	 * abortLoading sets it to null.
	 */
	private Handler timeoutHandler = new Handler();
	private Cryptor cryptor;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	/**
	 * Fresh instances replace these before each run, since an AsyncTask executes only once;
	 * abortLoading cancels whichever instance a field holds.
	 */
	private VersionCheckTask versionCheckTask = new VersionCheckTask();
	private StopTask stopTask = new StopTask();
	private UvaStopTask uvaStopTask = new UvaStopTask();

	private class StopTask extends AsyncTask<Void, Integer, String> {

		String json;
		long startTime;

		StopTask() {
			json = "";
			startTime = System.currentTimeMillis();
		}

		/**
		 * Reads the whole response line by line and joins the lines with no separator; the reader
		 * is closed even if reading throws. Returns "Success" or the exception message, which may
		 * be null.
		 */
		String downloadStops(Void... voids) {
			String result = "Success";

			try {
				URL url = new URL(cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.pathtwo)));
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				StringBuilder stringBuilder = new StringBuilder();
				String line = "";

				try {
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
				} finally {
					reader.close();
				}
				json = stringBuilder.toString();

			} catch (final Exception e) {
				Log.e("JSONDownload", "donwload error! " + e.getMessage());
				result = e.getMessage();
			}
			return result;
		}

		void handleStopResult(String result) {

			super.onPostExecute(result);

			// Could not establish internet connection
			if (!"Success".equalsIgnoreCase(result)) {
				abortLoading(0);
			}

			else {

				// Found stops in time
				if (json.contains("id") && !timedOut) {
					// Store data
					storeStopData(json);

					// The new 15-second timeout replaces the stop timeout, so only the UVA stage
					// is now watched and it aborts with code 3.
					uvaStopTask = new UvaStopTask();
					uvaStopTask.execute();

					// Start timeout for uva stop info
					timeoutHandler.removeCallbacksAndMessages(null);
					timeoutHandler = new Handler();
					timeoutHandler.postDelayed(new Runnable() {

						@Override
						public void run() {

							// Entered if task is still fetching data
							if (uvaStopTask.getStatus() == AsyncTask.Status.RUNNING) {
								abortLoading(3);
							}
						}
					}, 15000);

				}

				// No stop data or timed out
				else {

					// Stores the key name itself as UVA stop data; abortLoading(0) then resets the
					// stop data and cancels no task.
					storeUvaStopData("JSONStopData");

					showToast("CAT Bus Information is not avaiable at this time");

					abortLoading(0);

					finish();
				}
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
			return downloadStops(voids);
		}

		@Override
		protected void onPostExecute(String result) {
			handleStopResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	private class UvaStopTask extends AsyncTask<Void, Integer, String> {

		String json;
		long startTime;

		UvaStopTask() {
			json = "";
			startTime = System.currentTimeMillis();
		}

		/**
		 * Same read loop as downloadStops, but from a fixed URL and without logging.
		 */
		String downloadUvaStops(Void... voids) {
			String result = "Success";

			try {
				URL url = new URL("http://data.transit.example/feeds/uvabusstop.json");
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				StringBuilder stringBuilder = new StringBuilder();
				String line = "";

				try {
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
				} finally {
					reader.close();
				}
				json = stringBuilder.toString();

			} catch (final Exception e) {
				result = e.getMessage();
			}
			return result;
		}

		void handleUvaStopResult(String result) {

			super.onPostExecute(result);

			// Download succeeded
			if ("Success".equalsIgnoreCase(result)) {

				// Found stops in time
				if (json.contains("id") && !timedOut) {
					// Store data
					storeUvaStopData(json);

					// Clearing the timeout before leaving keeps abortLoading(3) from firing after
					// the main screen has opened.
					timeoutHandler.removeCallbacksAndMessages(null);

					Intent intent = new Intent(self, TapTestActivity.class);
					intent.putExtra("isWidget", false);
					startActivity(intent);

					finish();
				}

				// No stop data or timed out
				else {

					// A download that succeeded without usable data resets the UVA version and
					// stores the key name as data, yet still opens the main screen.
					storeUvaDataVersion("01-12-2014 4:15PM");
					storeUvaStopData("JSONUVAStopData");

					showToast("UVA Bus Information is not avaiable at this time");

					// The main screen opens without UVA stops.
					timeoutHandler.removeCallbacksAndMessages(null);
					startActivity(new Intent(self, TapTestActivity.class).putExtra("isWidget", false));
					finish();
				}
			}

			// Could not establish internet connection
			else {
				// A failed download resets stop data and closes the screen without opening the
				// main screen.
				abortLoading(0);
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
			return downloadUvaStops(voids);
		}

		@Override
		protected void onPostExecute(String result) {
			handleUvaStopResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	private class VersionCheckTask extends AsyncTask<Void, Integer, String> {

		String version;

		VersionCheckTask() {
			version = "";
		}

		/**
		 * Returns "Success" only if the first line was read; any exception leaves result null and
		 * version empty, and sets hadError.
		 */
		String fetchVersion(Void... voids) {
			String result = null;

			try {
				URL url = new URL(cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.path)));
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

				version = reader.readLine();
				reader.close();
				result = "Success";

			} catch (final MalformedURLException badURL) {
				hadError = true;
			} catch (final IOException noConnection) {
				hadError = true;
			} catch (final Exception e) {
				Log.e("JSONDataVersionCheck", "Version Check error! " + e.getMessage());
				hadError = true;
			}

			return result;
		}

		void handleVersionResult(String result) {

			super.onPostExecute(result);

			Intent intent = new Intent(self, TapTestActivity.class);

			// Error noted
			if (!"Success".equalsIgnoreCase(result) && version.length() > 0) {
				Log.e("JSONDataVersionCheck", "ERROR!!!!!");
				hadError = true;
				abortLoading(0);
			}

			// New data available
			else if (!getStoredVersion().equalsIgnoreCase(version)) {
				Log.e("JSONDataVersionCheck", "Version different : New data found");
				storeDataVersion(version);

				// Download new info
				stopTask = new StopTask();
				stopTask.execute();

				// Start timeout for stops
				timeoutHandler.removeCallbacksAndMessages(null);
				timeoutHandler = new Handler();
				timeoutHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// Entered if task is still fetching data
						if (stopTask.getStatus() == AsyncTask.Status.RUNNING) {
							abortLoading(2);
						}
					}
				}, 15000);
			} else {

				timeoutHandler.removeCallbacksAndMessages(null);
				intent.putExtra("isWidget", false);
				startActivity(intent);

				finish();
			}

		}

		@Override
		protected String doInBackground(Void... voids) {
			return fetchVersion(voids);
		}

		@Override
		protected void onPostExecute(String result) {
			handleVersionResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	private class RouteTask extends AsyncTask<String, Integer, String> {

		String routeData = "";

		/**
		 * Reads only the first line from the URL in strings[0]; every exception is swallowed and
		 * leaves "error", with routeData still empty.
		 */
		String fetchRoute(String... strings) {
			String result = "error";

			try {
				URL url = new URL(strings[0]);
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

				// Fetch data
				try {
					routeData = reader.readLine();
				} finally {
					reader.close();
				}
				result = "Success";

			} catch (final MalformedURLException badURL) {

			} catch (final IOException noConnection) {

			} catch (final Exception e) {
			}

			return result;
		}

		/**
		 * Stores route data only on success, but starts the UVA route download either way; if
		 * decryption fails, the empty string is passed on.
		 */
		void handleRouteResult(String result) {

			super.onPostExecute(result);

			String uvaDecryptedString = "";

			// Store route data
			if (result.equalsIgnoreCase("Success")) {
				storeRouteData(routeData);
			}

			// Fetch uva route info
			try {
				uvaDecryptedString = cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.routeMetaInfoForUVA));
			} catch (Exception e) {
				Log.e("UVA Route Info", "Error on cryptor " + e.toString());
			}

			UvaRouteTask urt = new UvaRouteTask();
			// Running on the thread pool keeps it from queuing behind StopTask and UvaStopTask,
			// which use execute and its serial executor.
			urt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uvaDecryptedString);

		}

		@Override
		protected String doInBackground(String... strings) {
			return fetchRoute(strings);
		}

		@Override
		protected void onPostExecute(String result) {
			handleRouteResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	private class UvaRouteTask extends AsyncTask<String, Integer, String> {

		String routeData = "";

		String fetchUvaRoute(String... strings) {
			String result = "error";

			try {
				URL url = new URL(strings[0]);
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

				// Fetch data
				try {
					routeData = reader.readLine();
				} finally {
					reader.close();
				}
				result = "Success";

			} catch (final MalformedURLException badURL) {

			} catch (final IOException noConnection) {

			} catch (final Exception e) {
			}

			return result;
		}

		/**
		 * Failure stores nothing and shows no message.
		 */
		void handleUvaRouteResult(String result) {

			super.onPostExecute(result);

			// Store route data
			if (result.equalsIgnoreCase("Success")) {
				storeUvaRouteData(routeData);
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			return fetchUvaRoute(strings);
		}

		@Override
		protected void onPostExecute(String result) {
			handleUvaRouteResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Clears the stored data version and stops, cancels the task given by the error code
	 * (1 version check, 2 stop download, 3 UVA stop download), removes the pending
	 * timeout and closes the screen
	 */
	private void abortLoading(int errorCode) {

		// Clear version num and json data
		storeDataVersion("01-12-2014 4:15PM");
		// The version reset writes the same default that getStoredVersion returns, and stop data
		// becomes its own key name. Code 0 cancels no task.
		storeStopData("JSONStopData");

		if (errorCode == 1) {
			versionCheckTask.cancel(true);
		}
		// Mark the timeout and cancel the stop download
		else if (errorCode == 2) {

			// Setting timedOut means a result that still arrives is ignored by the handlers.
			timedOut = true;
			stopTask.cancel(true);
		} else if (errorCode == 3) {

			timedOut = true;
			uvaStopTask.cancel(true);
		}

		showToast(getResources().getString(R.string.network_error));
		
		// Remove any delayed runnables
		if (timeoutHandler != null) {
			// Drops the pending timeout so it cannot call abortLoading a second time.
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
		
		finish();
	}

	/**
	 * Each store method writes one key and commits synchronously through the editor created in
	 * onCreate, so none can run before onCreate.
	 */
	private void storeDataVersion(String version) {
		preferencesEditor.putString("JSONDataVersion", version);
		preferencesEditor.commit();
	}

	private String getStoredVersion() {
		// This default equals the version string abortLoading writes.
		return preferences.getString("JSONDataVersion", "01-12-2014 4:15PM");

	}

	private void storeStopData(String stopData) {
		preferencesEditor.putString("JSONStopData", stopData);
		preferencesEditor.commit();
	}

	private void storeUvaDataVersion(String version) {
		preferencesEditor.putString("JSONUVADataVersion", version);
		preferencesEditor.commit();
	}

	private void storeUvaStopData(String uvaStopData) {
		preferencesEditor.putString("JSONUVAStopData", uvaStopData);
		preferencesEditor.commit();
	}

	private void storeRouteData(String routeInfo) {
		preferencesEditor.putString("JSONRouteData", routeInfo);
		preferencesEditor.commit();
	}

	private void storeUvaRouteData(String uvaRouteInfo) {
		preferencesEditor.putString("JSONUVARouteData", uvaRouteInfo);
		preferencesEditor.commit();
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		// Tablets get 25. A display of exactly 1080 by 1824 pixels gets 18, which is applied after
		// the tablet size and wins if both hold.
		if (getResources().getBoolean(R.bool.isTablet)) {
			toastTV.setTextSize(25);
		}
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if (width == 1080 && height == 1824) {
			toastTV.setTextSize(18);
		}

		toast.show();
	}

	/**
	 * Returns true if the network is available, false if not
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network the result is null, giving false; a network that is still
		// connecting counts as available.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launch with isWidget true closes at once and skips all loading.
		if (getIntent().getBooleanExtra("isWidget", false)) {
			super.finish();
		} else {
			setContentView(R.layout.activity_splash);

			cryptor = new Cryptor();

			// Set up shared preferences
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			preferencesEditor = preferences.edit();

			// Start loading once the layout is set
			Handler handler = new Handler();
			// Posted with no delay, so it runs after onCreate returns and the layout is shown.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isNetworkAvailable()) {
						showToast(getResources().getString(R.string.network_error));
						finish();
					} else {

						String decryptedString = "";

						try {
							// If decryption fails, the string stays empty; RouteTask's URL then
							// fails, but it still starts the UVA route download.
							decryptedString = cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.routeMetainfo));
						} catch (Exception e) {
						}

						RouteTask rt = new RouteTask();
						// Uses the thread pool so route downloads do not wait behind the stop
						// tasks on the serial executor.
						rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, decryptedString);

						// Call for stop data immediately
						stopTask = new StopTask();
						stopTask.execute();

						// Start server timeout
						timeoutHandler.removeCallbacksAndMessages(null);
						timeoutHandler = new Handler();
						// If StopTask is still running after 15 seconds, abortLoading(2) marks the
						// timeout, cancels the task and closes the screen.
						timeoutHandler.postDelayed(new Runnable() {

							@Override
							public void run() {

								// Entered if task is still fetching data
								if (stopTask.getStatus() == AsyncTask.Status.RUNNING) {
									abortLoading(2);
								}
							}
						}, 15000);

					}

				}
			}, 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Kill
			super.finish();
			// Back finishes and ends the process; false is returned for every key, so no key press
			// is reported as handled here.
			System.exit(0);
		}
		return false;
	}
}
