/*
 * Loads a notification feed off the main thread, then lists each entry as a tappable text row that
 * opens a dialog with the entry's date and full text. onCreate reads three display flags from the
 * launching intent and calls loadNotifications. That method starts a NotificationTask and posts a
 * 7-second timeout on the shared handler. The task's onPreExecute shows the loading dialog and
 * builds the TweetFeed. Its result either closes the screen with an error toast or cancels the
 * timeout and calls displayNotifications. Where several display flags are checked in sequence, the
 * size set by the last matching check wins.
 */
package com.dratetra.cattail.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetra.cattail.R;
import com.dratetra.cattail.util.TweetFeed;

public class NotificationActivity extends Activity {
	private TextView titleView;
	private LinearLayout contentLayout;
	private ImageButton facebookButton, websiteButton, closeButton;
	/**
	 * Created anew in NotificationTask.onPreExecute, so it stays null until a task has started;
	 * the background check and displayNotifications both read it.
	 */
	private TweetFeed notificationLoader;
	/**
	 * Replaced on every showLoadingDialog call; dismissed on error, after a successful display, or
	 * by the timeout.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Carries the load timeout posted in loadNotifications; a successful result clears it and sets
	 * this field to null.
	 */
	private Handler handler = new Handler();
	/**
	 * Read from the launching intent in onCreate and forwarded unchanged to the help screen.
	 */
	boolean isHdpi;
	boolean isTablet;
	boolean isHD;

	/**
	 * One load: onPreExecute runs on the UI thread and creates the feed, doInBackground checks it
	 * for failure, and onPostExecute passes the outcome to handleResult.
	 */
	private class NotificationTask extends AsyncTask<String, Integer, String> {

		String errorMessage;
		long startTime;

		NotificationTask() {
			startTime = System.currentTimeMillis();
			// Cached so handleResult can recognise the failure outcome by string equality.
			errorMessage = getResources().getString(R.string.notification_error);
		}

		/**
		 * Returns "Success" unless the feed reports failure, in which case it returns the cached
		 * error text; the arguments are not used.
		 */
		String computeResult(String... strings) {

			String result = "Success";

			// Upon error
			if (notificationLoader.hasFailed()) {
				result = errorMessage;
			}

			return result;
		}

		void handleResult(String result) {
			// Only an exact match with the error text is a failure; any other string, including
			// "Success", takes the display path.
			if (result.equals(errorMessage)) {

				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				showToast(errorMessage);

				// Close notification view
				finish();
			} else {
				// Dropping all pending messages cancels the 7-second timeout before the list is
				// shown.
				handler.removeCallbacksAndMessages(null);
				handler = null;
				displayNotifications();
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			return computeResult(strings);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {

			// Display a loading message
			showLoadingDialog("Loading Notifications", "Please wait... or \nPress back to cancel");
			loadingDialog.setCancelable(true);

			// Set notification loader
			notificationLoader = new TweetFeed(NotificationActivity.this, 2);

			super.onPreExecute();
		}
	}

	/**
	 * Uses the catfb string when the package looked up is installed; getPackageInfo throws when it
	 * is not, and any exception selects the catfbweb string instead.
	 */
	public static Intent createFacebookIntent(Context context) {
		Intent i;
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources()
					.getString(R.string.catfb)));
		} catch (Exception e) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(
					R.string.catfbweb)));
		}
		return i;

	}

	/**
	 * Assumes the toast view is a LinearLayout whose first child is a TextView. With both isHD and
	 * isTablet set, the result is 23, because the tablet size is applied last.
	 */
	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		if (isHD) {
			toastTV.setTextSize(18);
		}
		if (isTablet) {
			toastTV.setTextSize(23);
		}
		toast.show();
	}

	/**
	 * The title goes above the linkified message.
	 */
	private void showNotificationDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.notification, (ViewGroup) findViewById(R.id.layout_root));
		SpannableString s = new SpannableString(title);
		SpannableString s2 = new SpannableString(message);
		// Web URLs in the message become link spans. On tablets a second 0.9 span covers the same
		// range; the two spans multiply to about 1.08. The title is scaled 1.4 and the OK label
		// 1.3.
		s2.setSpan(new RelativeSizeSpan(1.2f), 0, s2.length(), 0);
		Linkify.addLinks(s2, Linkify.WEB_URLS);
		SpannableString okspan = new SpannableString("OK");
		TextView text = (TextView) layout.findViewById(R.id.txtMessage);
		CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkBox1);
		// The inflated notification layout includes a checkbox that this dialog hides.
		checkbox.setVisibility(View.GONE);
		if (isTablet) {
			s.setSpan(new RelativeSizeSpan(1.4f), 0, s.length(), 0);
			s2.setSpan(new RelativeSizeSpan(.9f), 0, s2.length(), 0);
			okspan.setSpan(new RelativeSizeSpan(1.3f), 0, okspan.length(), 0);
		}
		text.setText(s2);
		builder.setTitle(s);
		builder.setView(layout);
		builder.setPositiveButton(okspan, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
		// Without a link movement method, the URL spans added by Linkify cannot be tapped.
		text.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Rebuilds contentLayout from the feed's filtered list. Each entry gets a two-line text row
	 * and a tiny spacer row, both using the entry's index as their id. Tap handlers read that id
	 * back to find the entry, so ids must stay equal to list positions. An empty list shows a
	 * toast instead. Either way, the loading dialog is dismissed and the two link buttons are
	 * wired.
	 */
	private void displayNotifications() {

		// Remove old notification views
		contentLayout.removeAllViews();

		// For each notification
		for (int i = 0; i < notificationLoader.getFilteredTweets().size(); i++) {

			// Create a TextView
			TextView tv = new TextView(this);

			// Set text of TextView to the notification message
			TextView space = new TextView(this);
			tv.setText(notificationLoader.getFilteredTweets().get(i).getText());
			// Sizes are 19 sp by default, then 17, 24 or 28 for isHdpi, isHD or isTablet; for
			// example, a device flagged both HD and tablet ends at 28.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			tv.setMaxLines(2);
			space.setText("     ");
			// The spacer holds spaces at 1 sp, so it adds only a thin gap between rows.
			space.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1);
			if (isHdpi) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			}
			if (isHD) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}
			if (isTablet) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			}
			// Set id to uniquely differentiate between each notification
			tv.setId(i);
			tv.setBackgroundResource(R.drawable.rounded_edge_text_view);
			if (isTablet) {
				tv.setBackgroundResource(R.drawable.rounded_edge_text_view_t);
			}
			space.setId(i);
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Fetches the entry again by view id, which equals its index i, and puts the
					// entry's date in the dialog title.
					showNotificationDialog("Notification (" + notificationLoader.getFilteredTweets().get(v.getId()).getDate() + ")", notificationLoader.getFilteredTweets().get(v.getId()).getText());
				}
			});

			// Because this is set inside the loop, the top padding changes only when at least one
			// notification exists.
			contentLayout.setPadding(0, 40, 0, 0);
			if (isHdpi) {
				contentLayout.setPadding(0, 30, 0, 0);
			}
			if (isHD) {
				contentLayout.setPadding(0, 50, 0, 0);
			}
			if (isTablet) {
				contentLayout.setPadding(0, 60, 0, 0);
			}
			// Add TextView to LinearLayout
			contentLayout.addView(tv);
			contentLayout.addView(space);
		}
		// If there are no notifications to display
		if (notificationLoader.getFilteredTweets().size() == 0) {
			// Display a message
			showToast("There are no notifications at this time");
		}

		// Dismiss loading dialog
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// Set click listener for facebook&website buttons
		facebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(createFacebookIntent(NotificationActivity.this));
			}
		});
		websiteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the catsite string resource with a view intent.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.catsite)));
				startActivity(browserIntent);

			}
		});
	}

	/**
	 * Always creates a new dialog and shows it at once; on tablets the title is scaled 1.4 and the
	 * message 1.3.
	 */
	private void showLoadingDialog(String title, String message) {
		loadingDialog = new ProgressDialog(this);
		SpannableString s = new SpannableString(title);
		SpannableString s2 = new SpannableString(message);
		if (isTablet) {
			s.setSpan(new RelativeSizeSpan(1.4f), 0, s.length(), 0);
			s2.setSpan(new RelativeSizeSpan(1.3f), 0, s2.length(), 0);
		}
		loadingDialog.setTitle(s);
		loadingDialog.setMessage(s2);
		loadingDialog.show();
	}

	public void loadNotifications() {
		// Same override order as the rows: 25 sp, then 21 for isHdpi, 32 for isHD, 40 for
		// isTablet.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		if (isHdpi) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		}
		if (isHD) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		}
		if (isTablet) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		}
		final NotificationTask task = new NotificationTask();
		task.execute();

		// Give up loading after a timeout
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 7 seconds after start unless a successful result cleared the handler first.
				// Only a still-running task gets the error toast, but the dialog is dismissed, the
				// task is cancelled and the screen is finished in every case.
				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					showToast(getResources().getString(R.string.notification_error));
				}

				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				task.cancel(true);

				finish();
			}
		}, 7000);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Each flag defaults to false when the launching intent does not carry it.
		isHdpi = intent.getBooleanExtra("isHdpi", false);
		isTablet = intent.getBooleanExtra("isTablet", false);
		isHD = intent.getBooleanExtra("isHD", false);
		if (isHD) {
			setContentView(R.layout.activity_notification);
		} else {
			setContentView(R.layout.activity_notification);
		}
		titleView = (TextView) findViewById(R.id.textView1);
		facebookButton = (ImageButton) findViewById(R.id.imageButton1);
		websiteButton = (ImageButton) findViewById(R.id.imageButton2);
		closeButton = (ImageButton) findViewById(R.id.imageButton4);
		contentLayout = (LinearLayout) findViewById(R.id.linearview);
		// Views must be looked up before this call, because loadNotifications and the task
		// callbacks use them.
		loadNotifications();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.notification, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_help:

			Intent i = new Intent(getApplicationContext(), HelpActivity.class);
			i.putExtra("isHdpi", isHdpi);
			i.putExtra("isTablet", isTablet);
			i.putExtra("isHD", isHD);
			// Passes the three display flags and a fixed startIndex of 5.
			i.putExtra("startIndex", 5);
			startActivity(i);

			return true;
		case R.id.action_exit:

			finish();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() { 
		super.onResume(); 
	}
}
