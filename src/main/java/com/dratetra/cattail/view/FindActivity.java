/*
 * Finds bus stops by number or by name and hands the chosen stop back to the enclosing tab host.
 * The search path is button or keyboard Done, then search, then a StopInfoHelper lookup, and then
 * either a single match or a tappable result list. A chosen stop reaches returnStopResult, which
 * stores it in the parent's intent and switches to the first tab. The display-mode flags and the
 * helper arrive in the launching intent. onCreate must bind views before adjustLayout and
 * bindListeners run, because both use the view fields.
 */
package com.dratetra.cattail.view;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dratetra.cattail.R;
import com.dratetra.cattail.model.BusStopInfo;
import com.dratetra.cattail.util.StopInfoHelper;

import java.util.ArrayList;

public class FindActivity extends Activity {

	private TextView firstLabel;
	private TextView secondLabel;
	private EditText stopNumberField;
	private EditText stopNameField;
	private StopInfoHelper stopInfoHelper;

	private Button findButton;
	private Button uvaButton;
	private Button clearButton;

	private ScrollView scrollView;
	private LinearLayout resultLayout;
	private TextView titleLabel;

	/**
	 * Display-mode flags read once from the launching intent; they pick text sizes, paddings and
	 * backgrounds here and are passed on to the help screen.
	 */
	private boolean hdpiMode;
	private boolean tabletMode;
	private boolean hdMode;

	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

	/**
	 * True for two seconds after a first back press; a second press inside that window exits.
	 */
	private boolean backPressedOnce;

	private void search(final String bus) {

		// The number field takes priority: the name is searched only when the number field is
		// empty, and the name must hold at least one non-space character.
		if (stopNumberField.getText().toString().length() != 0) {
			// A number too long for an int is no stop number: -1 finds no stop.
			int number = -1;
			try {
				number = Integer.parseInt(stopNumberField.getText().toString().trim());
			} catch (NumberFormatException e) {
			}

			// The CAT lookup always runs and is replaced by the UVA lookup when bus equals "UVA"
			// in any case.
			BusStopInfo info = stopInfoHelper.findStopByNumber(number);

			if (bus.equalsIgnoreCase("UVA")) {
				info = stopInfoHelper.findUvaStopByNumber(number);
			}

			// A miss is detected by comparing the returned stop number with
			// StopInfoHelper.NOT_FOUND, so the lookup result is dereferenced without a null check.
			if (info.getStopNumber() == StopInfoHelper.NOT_FOUND) {
				showToast(getResources().getString(R.string.no_match_stopnum));
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(stopNameField.getWindowToken(), 0);

				returnStopResult(info);
			}

		} else if ((stopNameField.getText().toString().length() != 0)
				&& !(stopNameField.getText().toString().replace(" ", "")
						.length() == 0)) {

			ArrayList<BusStopInfo> someStops = stopInfoHelper
					.findStopsByName(stopNameField.getText().toString().trim());

			if (bus.equalsIgnoreCase("UVA")) {
				someStops = stopInfoHelper.findUvaStopsByName(stopNameField.getText()
						.toString().trim());
			}

			if (someStops.size() == 0) {
				showToast(getResources().getString(R.string.no_match_stopname));
			} else {
				// Earlier results are removed so a new search replaces the list rather than
				// appending to it.
				resultLayout.removeAllViews();
				for (int i = 0; i < someStops.size(); i++) {

					TextView item = new TextView(resultLayout.getContext());
					TextView divider = new TextView(resultLayout.getContext());

					// Each row reads as name plus bracketed number, for example "Main St [5]";
					// rows whose agency is UTS show the UVA stop number in the brackets instead.
					item.setText(someStops.get(i).getName() + " ["
							+ someStops.get(i).getStopNumber() + "]");

					if (someStops.get(i).getAgency().equalsIgnoreCase("UTS")) {

						item.setText(someStops.get(i).getName() + " ["
								+ someStops.get(i).getUvaStopNumber() + "]");

					}

					// Later size settings overwrite earlier ones: base 19sp, hdpi 17sp, hd 24sp,
					// tablet 30sp. When several flags are set, tablet wins.
					item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
					divider.setText("     ");
					divider.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1.0f);

					if (hdpiMode) {
						item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
					}

					if (hdMode) {
						item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
					}

					if (tabletMode) {
						item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
					}

					// The view id is the list index, which the click handler below uses to look
					// the stop back up, so ids must stay equal to positions in someStops.
					item.setId(i);
					item.setBackgroundResource(R.drawable.rounded_edge_text_view);

					if (tabletMode) {
						item.setBackgroundResource(R.drawable.rounded_edge_text_view_t);
					}

					// A final alias lets the anonymous listener capture the list.
					final ArrayList<BusStopInfo> listCopy = someStops;

					item.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							int itemID = v.getId();
							returnStopResult(listCopy.get(itemID));
						}
					});

					// Top padding is reapplied on every row with the same value, 30 px in hdpi
					// mode and 40 px otherwise.
					resultLayout.setPadding(0, 40, 0, 0);

					if (hdpiMode) {
						resultLayout.setPadding(0, 30, 0, 0);
					}

					resultLayout.addView(item);
					// The divider is a blank 1sp text view that only adds spacing between rows.
					resultLayout.addView(divider);

					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(stopNameField.getWindowToken(),
							0);
				}
			}
		} else {
			showToast(getResources().getString(R.string.no_name_or_number));
		}

	}

	/**
	 * Only IME_ACTION_DONE is handled: it clears old results, hides the keyboard and clicks the
	 * find button, so Done always runs the CAT search. Other actions return false and keep their
	 * default handling.
	 */
	private boolean handleEditorAction(int code) {

		boolean handled = false;

		if (code == EditorInfo.IME_ACTION_DONE) {

			resultLayout.removeAllViews();

			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(stopNameField.getWindowToken(), 0);

			findButton.performClick();

			handled = true;
		}

		return handled;
	}

	private void showToast(String message) {

		Toast toast = Toast.makeText(FindActivity.this, message,
				Toast.LENGTH_LONG);
		// The text view is found by casting the toast's view to a LinearLayout and taking its
		// first child, so this depends on the layout of the platform's default toast.
		LinearLayout lay = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) lay.getChildAt(0);

		if (hdMode) {
			toastTV.setTextSize(18);
		}

		if (tabletMode) {
			toastTV.setTextSize(23);
		}

		toast.show();
	}

	private void saveStartupTab() {

		// The parent must be a TabActivity; the current tab index is stored as a string under
		// "prefStartup", and commit writes it synchronously.
		TabActivity parentActivity = (TabActivity) getParent();

		preferencesEditor.putString("prefStartup",
				parentActivity.getTabHost().getCurrentTab() + "");
		preferencesEditor.commit();
	}

	/**
	 * The size branches exclude each other, with hdpi checked first. When the helper holds no UVA
	 * stops, the UVA button is disabled and hidden and the find button is relabelled.
	 */
	public void adjustLayout() {

		if (hdpiMode) {

			titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0f);
			firstLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			secondLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			stopNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
			stopNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
			stopNumberField.setPadding(10, 13, 10, 13);
			stopNameField.setPadding(10, 13, 10, 13);
			findButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			uvaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

		} else if (hdMode) {

			titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);

		} else if (tabletMode) {

			titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.0f);
		}

		if (stopInfoHelper.getUvaStops().size() < 1) {
			uvaButton.setEnabled(false);
			uvaButton.setVisibility(View.INVISIBLE);
			findButton.setText("FIND");
			findButton.setTextColor(Color.BLUE);
		}
	}

	/**
	 * The stop travels through the parent's own intent under "resultStop" rather than through an
	 * activity result.
	 */
	public void returnStopResult(BusStopInfo someInfo) {

		Intent i = getParent().getIntent();

		// put Parcelable StopInfo object into the intent.
		i.putExtra("resultStop", someInfo);

		// switch back to the first tab
		TabActivity parentActivity = (TabActivity) getParent();
		TabHost tabHost = parentActivity.getTabHost();
		tabHost.setCurrentTab(0);
	}

	/**
	 * Touching one field clears the other so that only one search criterion is ever filled in;
	 * returning false lets the touch go on to focus and place the cursor.
	 */
	public void bindListeners() {

		stopNumberField.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				stopNameField.setText("");
				return false;
			}
		});

		stopNameField.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				stopNumberField.setText("");
				return false;
			}
		});

		stopNumberField
				.setOnEditorActionListener(new OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int code,
							KeyEvent event) {
						return handleEditorAction(code);
					}

				});

		stopNameField.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int code, KeyEvent event) {
				return handleEditorAction(code);
			}

		});

		clearButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				stopNumberField.setText("");
				stopNameField.setText("");
				resultLayout.removeAllViews();
			}
		});

		findButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				search("CAT");
			}
		});

		uvaButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				search("UVA");
			}
		});

	}

	@Override
	public void finish() {
		super.finish();
		// After finishing, the whole process is killed, so exiting from here ends the app and not
		// just this screen.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onBackPressed() {

		if (backPressedOnce) {
			finish();

		} else {
			backPressedOnce = true;
			showToast("Please Tap 'BACK' button again to exit");

			// Clears the flag after 2000 ms; a second back press before then calls finish and
			// kills the process.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					backPressedOnce = false;

				}
			}, 2000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent myIntent = getIntent();
		// All three flags default to false when the extras are absent.
		hdpiMode = myIntent.getBooleanExtra("isHdpi", false);
		tabletMode = myIntent.getBooleanExtra("isTablet", false);
		hdMode = myIntent.getBooleanExtra("isHD", false);

		// The "MarkerHelper" extra must be present: adjustLayout calls
		// stopInfoHelper.getUvaStops(), so a null helper fails there.
		stopInfoHelper = (StopInfoHelper) myIntent
				.getParcelableExtra("MarkerHelper");

		preferences = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		preferencesEditor = preferences.edit();

		setContentView(R.layout.activity_find);

		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		resultLayout = (LinearLayout) findViewById(R.id.linearview);
		firstLabel = (TextView) findViewById(R.id.textView1);
		secondLabel = (TextView) findViewById(R.id.textView2);
		stopNumberField = (EditText) findViewById(R.id.editText1);
		stopNameField = (EditText) findViewById(R.id.editText2);
		findButton = (Button) findViewById(R.id.button2);
		uvaButton = (Button) findViewById(R.id.button3);
		clearButton = (Button) findViewById(R.id.button1);

		titleLabel = (TextView) findViewById(R.id.textView4);
		// Sets the default title size first; adjustLayout may then override it for hdpi, hd or
		// tablet.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f);

		adjustLayout();
		bindListeners();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.find, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;
		Intent i;

		switch (item.getItemId()) {
		case R.id.action_viewNotifications:

			i = new Intent(getApplicationContext(), NotificationActivity.class);
			startActivity(i);
			break;

		case R.id.action_exit:
			finish();
			break;

		case R.id.action_help:
			i = new Intent(getApplicationContext(), HelpActivity.class);
			i.putExtra("isHdpi", hdpiMode);
			i.putExtra("isTablet", tabletMode);
			i.putExtra("isHD", hdMode);
			// Passes the display flags along with a start index of 1 to the help screen.
			i.putExtra("startIndex", 1);
			startActivity(i);
			break;

		case R.id.action_setStartUp:
			saveStartupTab();
			showToast("Startup Saved");
			break;

		case R.id.action_settings:

			TabActivity parentActivity = (TabActivity) getParent();
			TabHost tabHost = parentActivity.getTabHost();
			// Settings are shown by switching the parent tab host to tab index 4 rather than by
			// starting an activity.
			tabHost.setCurrentTab(4);
			break;

		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}

		return processed;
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
