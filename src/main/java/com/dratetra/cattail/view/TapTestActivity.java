/*
 * Shows the app's five-tab main screen, but only after a location permission step and a check that
 * at least 20 stops loaded. onCreate sets display flags and shared preferences, then
 * requestLocationPermission leads to setupTabs, either directly or from
 * onRequestPermissionsResult. setupTabs may post weekly usage counters on a worker thread, counts
 * tab visits in preferences, and builds one intent per tab. It may also start NotificationTask,
 * which shows a dialog for the newest filtered notification whose id differs from the stored one.
 * The shared preferences and their single editor carry all state between these steps and across
 * launches.
 */
package com.dratetra.cattail.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetra.cattail.R;
import com.dratetra.cattail.model.Notification;
import com.dratetra.cattail.util.Cryptor;
import com.dratetra.cattail.util.RouteInfoHelper;
import com.dratetra.cattail.util.StopInfoHelper;
import com.dratetra.cattail.util.TweetFeed;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The display flags are set in onCreate before any tab, toast or dialog is built, because
 * showToast, showNotificationDialog and TabIndicatorView all read them.
 */
public class TapTestActivity extends TabActivity {

	/**
	 * Assigned in NotificationTask.onPreExecute and read later by the same task; it stays null
	 * until a notification check runs.
	 */
	private TweetFeed notificationHelper;
	private RouteInfoHelper routeHelper;
	private StopInfoHelper stopHelper;
	private SharedPreferences prefs;
	/**
	 * One editor shared by every method here, including the usage-log thread; each write path ends
	 * with commit().
	 */
	private SharedPreferences.Editor prefsEditor;
	private Cryptor cryptor;

	/**
	 * Index into the five tabs in the order they are added (0 map to 4 settings), read from
	 * "prefStartup"; it also decides which intent gets startWithOther false.
	 */
	private int startTab = 0;
	private boolean isHdpi, isHd, isTablet, startWithSettings, isWidget;
	/**
	 * Id of the newest notification shown in this session; it reaches preferences as "savedTID"
	 * only when the user presses a dialog button.
	 */
	private String savedTid;

	/**
	 * The text size is set for HD (18) and then for tablet (23), so a device with both flags ends
	 * at 23. The cast assumes the default toast view is a LinearLayout whose first child is a
	 * TextView.
	 */
	private void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		LinearLayout viewGroup = (LinearLayout) toast.getView();
		TextView messageTextView = (TextView) viewGroup.getChildAt(0);
		if (isHd)
			messageTextView.setTextSize(18);
		if (isTablet)
			messageTextView.setTextSize(23);
		toast.show();
	}

	/**
	 * Show notification alert dialog
	 * 
	 * @param title   title of notification
	 * @param message body content of notification
	 * @param status  type of button
	 */
	private void showNotificationDialog(final String title, final String message, int status) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = li.inflate(R.layout.notification,
				(ViewGroup) findViewById(R.id.layout_root));

		SpannableString text = new SpannableString(title);
		SpannableString pageContent = new SpannableString(message);
		// RelativeSizeSpans stack by multiplying, so on tablets the 0.8 span added below gives the
		// body 1.2 × 0.8 = 0.96 of normal size.
		pageContent.setSpan(new RelativeSizeSpan(1.2f), 0, pageContent.length(), 0);
		SpannableString button1Text = new SpannableString("OK");
		SpannableString button2Text = new SpannableString("View More");

		TextView content = (TextView) layout.findViewById(R.id.txtMessage);
		final CheckBox dontShowAgain = (CheckBox) layout.findViewById(R.id.checkBox1);
		Linkify.addLinks(pageContent, Linkify.WEB_URLS);

		if (isTablet) {
			text.setSpan(new RelativeSizeSpan(1.1f), 0, text.length(), 0);
			pageContent.setSpan(new RelativeSizeSpan(0.8f), 0, pageContent.length(), 0);
			button1Text.setSpan(new RelativeSizeSpan(1f), 0, button1Text.length(), 0);
			button2Text.setSpan(new RelativeSizeSpan(1f), 0, button1Text.length(), 0);
		}

		content.setText(pageContent);
		adb.setTitle(text);
		adb.setView(layout);

		// Only status 0 adds buttons; any other value shows a dialog with no buttons, and the
		// checkbox state is then never saved.
		if (status == 0) {
			adb.setPositiveButton(button1Text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons save the checkbox and savedTid, so the same notification id is
					// not offered again on later launches.
					saveNotificationPreference(dontShowAgain.isChecked());
					dialog.dismiss();
				}
			});
			adb.setNegativeButton(button2Text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveNotificationPreference(dontShowAgain.isChecked());
					Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
					intent.putExtra("isHdpi", isHdpi);
					intent.putExtra("isTablet", isTablet);
					intent.putExtra("isHD", isHd);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			content.setMovementMethod(LinkMovementMethod.getInstance());
		}
		adb.create();
		adb.show();
	}

	/**
	 * b is stored as "prefNotification"; setupTabs starts the notification check only while that
	 * value is false, so a checked box stops later checks.
	 */
	private void saveNotificationPreference(boolean b) {
		prefsEditor.putBoolean("prefNotification", b);
		prefsEditor.putString("savedTID", savedTid);
		prefsEditor.commit();
	}

	private void setupTabs() {
		// Usage counters are sent at most once per 7 days after the stored send time.
		// now.toString() is stored and parsed back with its own pattern on the next launch, which
		// reads any zone's abbreviation.
		String usageLogSentDate = prefs.getString("usageLogSendDateString", "Sat Aug 05 00:00:00 EDT 2017");
		Date usageLogSentLimit = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(usageLogSentDate,
				new ParsePosition(0));
		Calendar cal = Calendar.getInstance();
		cal.setTime(usageLogSentLimit);
		// Example: a stored send time of a Monday at 10:00 gives a limit of the following Monday
		// at 10:00; any launch before then skips the send and keeps the old stored date.
		cal.add(Calendar.DAY_OF_YEAR, 7);
		usageLogSentLimit = cal.getTime();
		Date now = new Date();
		if (now.after(usageLogSentLimit)) {
			sendUsageLog();
			// The launch time is stored right after the thread starts, not after the POST ends, so
			// the next attempt waits a week whatever the response.
			prefsEditor.putString("usageLogSendDateString", now.toString());
			prefsEditor.commit();
		}

		TabHost host = getTabHost();

		// Counts visits per tab in preferences. Ids are the tags given to newTabSpec, matched
		// ignoring case, and map visits are not counted. Setting the start tab below may itself
		// fire this listener and count one visit.
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equalsIgnoreCase("map")) {

				} else if (tabId.equalsIgnoreCase("find")) {
					int findCounter = prefs.getInt("findCounter", 0);
					prefsEditor.putInt("findCounter", findCounter + 1);
					prefsEditor.commit();
				} else if (tabId.equalsIgnoreCase("trip")) {
					int tripCounter = prefs.getInt("tripCounter", 0);
					prefsEditor.putInt("tripCounter", tripCounter + 1);
					prefsEditor.commit();
				} else if (tabId.equalsIgnoreCase("favorite")) {
					int favoriteCounter = prefs.getInt("favoriteCounter", 0);
					prefsEditor.putInt("favoriteCounter", favoriteCounter + 1);
					prefsEditor.commit();
				} else if (tabId.equalsIgnoreCase("setting")) {
					int settingCounter = prefs.getInt("settingCounter", 0);
					prefsEditor.putInt("settingCounter", settingCounter + 1);
					prefsEditor.commit();
				}
			}
		});

		// Tab intents
		ArrayList<Intent> intents = new ArrayList<Intent>();
		intents.add(new Intent(this, MapActivity.class));
		intents.add(new Intent(this, FindActivity.class));
		intents.add(new Intent(this, InputActivity.class));
		intents.add(new Intent(this, FavoriteActivity.class));
		intents.add(new Intent(this, AppSettingActivity.class));

		// Attach extras to intents
		for (int i = 0; i < intents.size(); i++) {
			intents.get(i).putExtra("MarkerHelper", stopHelper);
			intents.get(i).putExtra("isHdpi", isHdpi);
			intents.get(i).putExtra("isTablet", isTablet);
			intents.get(i).putExtra("isHD", isHd);
			intents.get(i).putExtra("startWithOther", startTab != i);
		}

		TabHost.TabSpec tabMap = host.newTabSpec("Map");
		tabMap.setIndicator(new TabIndicatorView(getApplicationContext(), R.drawable.icon_map_tab, "MAP"));
		// Only the map intent carries the route helper.
		intents.get(0).putExtra("RouteInfoHelper", routeHelper);
		tabMap.setContent(intents.get(0));

		TabHost.TabSpec tabFind = host.newTabSpec("Find");
		tabFind.setIndicator(new TabIndicatorView(getApplicationContext(), R.drawable.icon_find_tab, "FIND"));
		tabFind.setContent(intents.get(1));

		TabHost.TabSpec tabDirection = host.newTabSpec("Trip");
		tabDirection.setIndicator(new TabIndicatorView(getApplicationContext(), R.drawable.icon_dir_tab, "DIRECTIONS"));
		tabDirection.setContent(intents.get(2));

		TabHost.TabSpec tabFavorite = host.newTabSpec("Favorite");
		tabFavorite.setIndicator(new TabIndicatorView(getApplicationContext(), R.drawable.icon_fav_tab, "FAVORITES"));
		tabFavorite.setContent(intents.get(3));

		TabHost.TabSpec tabSetting = host.newTabSpec("Setting");
		tabSetting.setIndicator(new TabIndicatorView(getApplicationContext(), R.drawable.icon_setting_tab, "SETTINGS"));
		tabSetting.setContent(intents.get(4));

		// Add Tabs
		host.addTab(tabMap);
		// Tabs are added in the same order as the intents, so tab index i shows intents.get(i) and
		// matches startTab and the hard-coded 4 below.
		host.addTab(tabFind);
		host.addTab(tabDirection);
		host.addTab(tabFavorite);
		host.addTab(tabSetting);

		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		ImageView imgView = (ImageView) findViewById(R.id.imageView1);
		TextView txtLoadingMap = (TextView) findViewById(R.id.txtLoadingMap);

		// Display current tab
		if (startWithSettings) {
			host.setCurrentTab(4);
		} else {
			// When the map is the start tab, the loading text replaces the image and the tab bar
			// is disabled and hidden before switching to it.
			if (startTab == 0) {
				txtLoadingMap.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.INVISIBLE);
				tabWidget.setEnabled(false);
				tabWidget.setVisibility(View.INVISIBLE);
			}
			host.setCurrentTab(startTab);
		}

		// "prefNotification" is set when the user chose not to see notifications again
		if (!isNotificationEnabled()) {
			// get BackgroundTask
			NotificationTask backgroundTask = new NotificationTask();
			backgroundTask.execute();
		}
	}

	/**
	 * onPreExecute builds the feed on the UI thread, doInBackground only reports whether it
	 * failed, and onPostExecute turns that into a toast or a dialog. execute() is called with no
	 * arguments, so params is empty.
	 */
	private class NotificationTask extends AsyncTask<String, Void, String> {

		/**
		 * The same String object is returned on failure and compared against in handleResult.
		 */
		String errorMessage = getResources().getString(R.string.notification_error);
		Notification notification = new Notification("", "", "", "");

		@Override
		protected String doInBackground(String... params) {
			return checkConnectionStatus(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			notificationHelper = new TweetFeed(TapTestActivity.this, 1);
			super.onPreExecute();
		}

		protected String checkConnectionStatus(String... params) {
			return notificationHelper.hasFailed() ? errorMessage : "Success";
		}

		protected void handleResult(String result) {
			// Matches by reference, which holds because checkConnectionStatus returns this exact
			// field.
			if (result == errorMessage)
				showToast(getResources().getString(R.string.notification_error));
			else if (notificationHelper.getFilteredTweets().size() == 0)
				showToast("There are no notifications for your selected filters");
			else {
				// Only the first filtered item is considered; its id is compared with the stored
				// "savedTID" (default "tweetID" when none is stored), and the dialog appears only
				// when they differ.
				notification = notificationHelper.getFilteredTweets().get(0);
				if (!getSavedTid().equals(notification.getTweetId())) {
					// Updated in memory now; it is written to preferences only through
					// saveNotificationPreference when a dialog button is pressed.
					savedTid = notification.getTweetId();
					showNotificationDialog("NOTIFICATION (" + notification.getDate() + ")", notification.getMessage(), 0);
				}
			}
		}

	}

	// ACCESSOR & UTILITY
	private int getStartupTab() {
		// The startup choice is stored as text; a value that is not an integer throws
		// NumberFormatException during onCreate.
		return Integer.parseInt(prefs.getString("prefStartup", "0"));
	}

	private String getSavedTid() {
		return prefs.getString("savedTID", "tweetID");
	}
	
	private boolean isNotificationEnabled(){
		return prefs.getBoolean("prefNotification", false);
	}

	/**
	 * The four counts are read on the calling thread before the worker starts, so the later
	 * subtraction takes off exactly the amounts that were posted.
	 */
	private void sendUsageLog() {
		int findCounter = prefs.getInt("findCounter", 0);
		int tripCounter = prefs.getInt("tripCounter", 0);
		int favoriteCounter = prefs.getInt("favoriteCounter", 0);
		int settingCounter = prefs.getInt("settingCounter", 0);

		String usageLogFormat = "";
		try {
			// The endpoint comes from decrypt applied to two resource strings; any failure leaves
			// the text empty, and the resulting URL error is then caught inside the thread.
			usageLogFormat = this.cryptor.decrypt(getResources().getString(R.string.title),
					getResources().getString(R.string.post_usage_log));
		} catch (Exception e) {
		}
		final String usageLogUrl = usageLogFormat;

		// Network I/O runs on a plain thread because Android forbids it on the main thread;
		// nothing here waits for it or keeps a reference.
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(usageLogUrl);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/json");
					con.setRequestProperty("Accept", "application/json");
					con.setRequestProperty("dataType", "json");
					con.setDoOutput(true);
					con.setDoInput(true);

					// JSON Parameters
					JSONObject jsonParam = new JSONObject();
					try {
						jsonParam.put("Find", findCounter);
						jsonParam.put("Directions", tripCounter);
						jsonParam.put("Favorites", favoriteCounter);
						jsonParam.put("Settings", settingCounter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("JSON", jsonParam.toString());

					// writeBytes writes the low byte of each char, which suffices because the JSON
					// holds only ASCII keys and numbers.
					DataOutputStream os = new DataOutputStream(con.getOutputStream());
					os.writeBytes(jsonParam.toString());
					os.flush();
					os.close();

					Log.e("POST STATUS", String.valueOf(con.getResponseCode()));
					Log.e("POST MSG", con.getResponseMessage());
					// The sent counts are taken off only after a response whose code contains "200";
					// otherwise they keep growing until the next weekly send.
					if (String.valueOf(con.getResponseCode()).contains("200")) {
						// POST successful: take off what was sent, keeping visits counted meanwhile
						prefsEditor.putInt("findCounter", prefs.getInt("findCounter", 0) - findCounter);
						// Example: 5 find visits sent while 2 more were counted during the request
						// leaves 7 - 5 = 2 for the next send.
						prefsEditor.putInt("tripCounter", prefs.getInt("tripCounter", 0) - tripCounter);
						prefsEditor.putInt("favoriteCounter", prefs.getInt("favoriteCounter", 0) - favoriteCounter);
						prefsEditor.putInt("settingCounter", prefs.getInt("settingCounter", 0) - settingCounter);
						prefsEditor.commit();
					}
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		myThread.start();
	}

	// Request the location permission when the application starts
	@TargetApi(Build.VERSION_CODES.M)
	public void requestLocationPermission() {
		// Below API 23 the permission is granted at install time, so the tabs are set up at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// requestPermissions returns before the user answers, so the check below still sees
			// the old state; a fresh request therefore reaches setupTabs only through
			// onRequestPermissionsResult, while an already granted permission reaches it here.
			if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 33);
			if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				prefsEditor.putBoolean("locationPermissionGranted", true);
				prefsEditor.commit();
				setupTabs();
			}
		} else {
			prefsEditor.putBoolean("locationPermissionGranted", true);
			prefsEditor.commit();
			setupTabs();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 33: {
			// An interrupted request delivers no results, and counts as denied.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				showToast("Location service will be available on the map and direction");
				prefsEditor.putBoolean("locationPermissionGranted", true);
				prefsEditor.commit();
			} else {
				// A denial still leads to setupTabs, so the tabs open without location; the denial
				// toast appears only once because "showedPermissionDenyMessage" is then stored.
				prefsEditor.putBoolean("locationPermissionGranted", false);
				if (prefs.getBoolean("showedPermissionDenyMessage", false) == false) {
					showToast(
							"Location service is disabled, to enable\n(Setting->Applications->Applcation Manager)");
					prefsEditor.putBoolean("showedPermissionDenyMessage", true);
				}
				prefsEditor.commit();
			}
			setupTabs();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchIntent = getIntent();

		this.cryptor = new Cryptor();
		this.routeHelper = new RouteInfoHelper(this);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		this.prefsEditor = prefs.edit();

		// A widget launch sets the content view and then finishes at once, with no tabs or
		// permission request.
		this.isWidget = launchIntent.getBooleanExtra("isWidget", false);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Only an exact high-density bucket sets isHdpi; other densities leave it false.
		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			isHdpi = true;
		}
		this.isTablet = getResources().getBoolean(R.bool.isTablet);
		// Only an exact 1080x1824 screen counts as HD.
		if (getWindowManager().getDefaultDisplay().getWidth() == 1080 && getWindowManager().getDefaultDisplay().getHeight() == 1824) {
			isHd = true;
		}

		// Set content view
		setContentView(R.layout.test_tap);

		// Case : The launch intent is from widget
		if (isWidget) {
			super.finish();
		}
		// Case : Normal launch
		else {
			// Resize the tabwidget
			TabWidget widget = getTabWidget();
			// The tab bar spans the full width and takes 10% of screen height, e.g. a 1824 px
			// display gives (int) 182.4 = 182 px.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) widget.getLayoutParams();
			layoutParams.width = getWindowManager().getDefaultDisplay().getWidth();
			layoutParams.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.1);
			widget.setLayoutParams(layoutParams);
			widget.setBackgroundColor(Color.rgb(35, 35, 35));

			// Initialize stopList
			this.stopHelper = new StopInfoHelper(this);
			// Fewer than 20 stops is treated as unavailable data, and the activity closes before
			// asking for permission or building tabs.
			if (stopHelper.getStopList().size() < 20) {
				showToast("CAT Bus Information is not avaiable at this time");
				finish();
				return;
			}

			// Decide startup tab
			this.startTab = getStartupTab();
			// onCreate builds the tabs only through this permission flow.
			requestLocationPermission();
		}
	}

	/**
	 * Draws a tab label above an optional icon; icon 0 means text only. As an inner class it reads
	 * the activity's isHd and isTablet, so text is 10sp, 13sp for HD, or 16sp for tablets, the
	 * later check winning.
	 */
	public class TabIndicatorView extends LinearLayout {
		public TabIndicatorView(Context context, int icon, String text) {
			super(context);
			TextView tab = new TextView(context);
			tab.setText(text);
			tab.setTextColor(Color.WHITE);
			this.setOrientation(LinearLayout.VERTICAL);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			if (isHd) {
				tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}
			if (isTablet) {
				tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}

			tab.setGravity(Gravity.CENTER_HORIZONTAL);
			this.addView(tab);

			if (icon != 0) {
				ImageView img = new ImageView(context);
				img.setImageResource(icon);
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				this.addView(img);
			}
		}
	}
}
