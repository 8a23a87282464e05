/*
 * Lists the user's saved favorite bus stops, read from one preference string, and lets each be
 * opened or deleted. In tab mode a tapped row hands the stop's details to the parent tab activity.
 * In widget mode a tapped row instead fetches arrival predictions on a background task and shows
 * them in a popup. That popup re-fetches every 10 seconds while it stays open on the same stop.
 * rebuildFavorites runs on every resume and fills stopNames, which removeFavorite later needs to
 * rebuild the exact stored entry, while the shared handler and etaTask field let cancelEtaTask
 * stop any fetch and refresh chain.
 */
package com.dratetra.cattail.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetra.cattail.R;
import com.dratetra.cattail.model.BusStopInfo;
import com.dratetra.cattail.util.Cryptor;
import com.dratetra.cattail.util.RouteInfoHelper;
import com.dratetra.cattail.util.StopInfoHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends Activity {

	private SharedPreferences prefs;
	/**
	 * Created once in onCreate and reused by saveFavorites and saveStartupTab.
	 */
	private SharedPreferences.Editor prefsEditor;
	private StopInfoHelper stopInfo;
	private RouteInfoHelper routeInfo;

	/**
	 * hdpi, hd and tablet pick text sizes; widget switches row taps from tab navigation to ETA
	 * popups; exitPending marks the 2-second double-back window; awaitingResult is set while a
	 * child started through startActivity is open in widget mode, so onStop does not finish.
	 */
	private boolean hdpi, tablet, hd, widget, exitPending, awaitingResult;
	private LinearLayout favoritesLayout;
	private TableRow row;
	private TextView titleView;
	private String stopName, stopId;
	/**
	 * Maps stop id to stop name; rebuildFavorites fills it, and removeFavorite reads it to rebuild
	 * the "id,name" text to strip.
	 */
	private HashMap<Integer,String> stopNames;
	PopupWindow popupWindow;
	private View popupView;
	private Cryptor cryptor;
	/**
	 * The fetch currently in flight; each new request replaces it.
	 */
	EtaTask etaTask;

	/**
	 * Built with the activity on the main thread, so its delayed runnables also run on the main
	 * thread and may touch views.
	 */
	private Handler handler = new Handler();

//Get
	private String loadFavorites(){
		// Entries are stored as "id,name" each followed by "<seperator>", e.g. "1234,Main
		// St<seperator>4000012,Rotunda<seperator>"; an empty string means no favorites.
		return prefs.getString("stringStop", "");

	}

//Delete
	private void removeFavorite(int stopToDelete){
		// For id 1234 named "Main St" this yields "1234,Main St"; replace removes every copy of
		// that entry plus its separator, so duplicate entries go together.
		String stopRemove = stopToDelete + "," + stopNames.get(stopToDelete);
		String currentFavorite = loadFavorites().replace(stopRemove+"<seperator>", "");
		saveFavorites(currentFavorite);
		rebuildFavorites();
	}

//Save
	private void saveFavorites(String newFavourite ){
		prefsEditor.putString("stringStop", newFavourite);
		// commit writes synchronously, so the rebuildFavorites that follows reads the new value.
		prefsEditor.commit();
	}

	// Re-requests the ETA every 10 seconds while the popup for the same stop is showing
	private void refreshEta( final String stopNumber, final String stopType ){
		// One handler serves every call: a refresh still queued, for this stop or another, is
		// dropped first, so one refresh chain runs at a time and cancelEtaTask clears it.
		handler.removeCallbacksAndMessages(null);
		
		handler.sendEmptyMessage(0);
		handler.postDelayed( new Runnable() {
		
			// After 10 seconds this checks the popup; if it still shows the same stop, a new fetch
			// starts, and its showEtaPopup calls refreshEta again, forming the chain.
			public void run() {
				
				String etaRefreshCommand = "";

				TextView stopNameView = (TextView) popupView.findViewById(R.id.txtStopName);
				String stopNameTxt = stopNameView.getText().toString();
				TextView stopNumberTxt = (TextView)  popupView.findViewById(R.id.txtStopNumber);
				// showEtaPopup wrote "Stop# : " plus the displayed number; for UTS stops that is
				// the shown number, so getStopId maps it back to the internal id before it is
				// compared with stopNumber.
				String stopContent = stopNumberTxt.getText().toString().replace("Stop# : ", "");

				stopContent = stopType.equalsIgnoreCase("UTS")? "" + stopInfo.getStopId(Integer.parseInt(stopContent)) : stopContent;

				// If the popup was closed or now shows another stop, this chain ends instead of
				// fetching.
				if(popupWindow.isShowing() && stopNumber.equalsIgnoreCase(stopContent)){
					etaTask.cancel(true);
					etaTask = null;

					String etaCmd = "";

					try{
						// The request URL prefix comes from decrypting string resources; if
						// decryption throws, it stays empty, new URL then fails in EtaTask, and
						// the user gets the "not available" toast.
						etaCmd = stopType.equalsIgnoreCase("UTS")?
							cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.eta_info_UVA)):
							cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.eta_info));

					}catch(Exception e){
					}
					etaRefreshCommand = etaCmd + stopNumber;	
					
					// EtaTask reads these by position: URL, stop number, stop name.
					String params[] = {etaRefreshCommand, stopNumber, stopNameTxt};
					etaTask = new EtaTask();
					etaTask.execute( params ); 
					
					return;
				}
				handler.removeCallbacksAndMessages(null);
			}
		}, 10000 );
		
	}

	private void rebuildFavorites(){
		favoritesLayout.removeAllViews(); // clear screen.

		String currentFavorite = loadFavorites();
		final String[] favoritesTmp  = currentFavorite.split("<seperator>");
		final List<String> favorites  = new ArrayList<String>();

		// Skips empty pieces; an empty preference splits into a single "" and so yields no
		// favorites.
		for(int  i = 0; i < favoritesTmp.length; i++){
			if(!favoritesTmp[i].equals(""))	favorites.add(favoritesTmp[i]);
		}

		if ( favorites.size() == 0 ){
			TextView noFavTxt = new TextView(this);
			noFavTxt.setText(getResources().getString(R.string.no_favorite));
			noFavTxt.setGravity(Gravity.CENTER);
			noFavTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

			// Later assignments win, so a tablet uses 30sp even if hd is also set.
			if(hd)  noFavTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			if(tablet) noFavTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);


			favoritesLayout.addView(noFavTxt);
		}

		for(int  i = 0; i < favorites.size(); i++){

			row = new TableRow(favoritesLayout.getContext());
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


			TextView label = new TextView(this);
			ImageButton btn = new ImageButton(this);
			btn.setImageResource(R.drawable.btnfav_n);
			btn.setBackgroundColor(Color.TRANSPARENT);
			TextView spacer = new TextView(favoritesLayout.getContext());

			// Only the first comma splits the entry: "4000012,Rotunda" gives id "4000012" and name
			// "Rotunda", and any commas in a name are kept.
			stopName = favorites.get(i).substring(favorites.get(i).indexOf(",") + 1, favorites.get(i).length());
			stopId = favorites.get(i).substring(0,favorites.get(i).indexOf(","));

			stopNames.put(Integer.parseInt(stopId), stopName);

			label.setText(stopName+" ["+stopId+"]");

			// Ids above 4000000 are UVA stops, the same threshold the click handler uses; their
			// label shows the number from getStopNumber instead of the raw id.
			if(Integer.parseInt(stopId) > 4000000 ) {
				label.setText(stopName+" [" + stopInfo.getStopNumber(Integer.parseInt(stopId))+"]");
				row.setBackgroundColor(Color.parseColor("#FF8C00"));
			}

			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			spacer.setText("     ");
			spacer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1);

			// Size precedence is tablet 30, then hd 24, then hdpi 17, else 19, because each later
			// if overwrites the one before.
			if(hdpi) {

				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			}

			if(hd) {
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

			}
			if(tablet) {
				btn.setImageResource(R.drawable.btnfav_n_t);
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

			}

			layoutParams.gravity = Gravity.LEFT;
			label.setLayoutParams(layoutParams);
			// Label and button split the screen width 88% to 12%, in pixels.
			label.setMinimumWidth((int)(getWindowManager().getDefaultDisplay().getWidth() *0.88));
			label.setMaxWidth((int)(getWindowManager().getDefaultDisplay().getWidth() *0.88));

			// The same params object was already given to the label, so this weight and gravity
			// apply to the label as well.
			layoutParams.weight = 1.0f;
			layoutParams.gravity = Gravity.RIGHT;
			btn.setLayoutParams(layoutParams);
			btn.setMinimumWidth((int)(getWindowManager().getDefaultDisplay().getWidth() *0.12));
			btn.setMaxWidth((int)(getWindowManager().getDefaultDisplay().getWidth() *0.12));
			
           btn.setAdjustViewBounds(false);


			// Row and button carry the stop id so click handlers recover the stop from v.getId();
			// the spacer's id is offset by 777777 so deleteFavorite can find it.
			row.setId(Integer.parseInt(stopId));
			// In widget mode the tag becomes the popup title through EtaTask's third argument.
			row.setTag(stopName);
			btn.setId(Integer.parseInt(stopId));
			spacer.setId(Integer.parseInt(stopId)+777777);


			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if(!widget){

						if (v.getId() > 4000000){
							if(stopInfo.getUvaStops().size() > 0) {
						          showStopResult(stopInfo.getUvaStopInfo(v.getId()));
							} else{
								showToast("UVA Bus information is not available at this time");
							}
						} else{
							showStopResult(stopInfo.getStopInfo(v.getId()));		
						}
					} else{

						int sid = v.getId();
						// Only the toast shows the mapped number; the request still uses the
						// internal id.
						int shownNumber = v.getId() > 4000000 ? stopInfo.getStopNumber(v.getId()) : sid;

						showToast("Loading bus arrival(s) for stop "+shownNumber+"  please wait...");

						// Closes a popup for a previous stop before the new fetch.
						if(popupWindow != null & popupWindow.isShowing()) popupWindow.dismiss();

						String etaCmd = "";
						try{

							// This is the only place cryptor is assigned; refreshEta relies on it,
							// and refreshEta only runs after a fetch started here has shown the
							// popup.
							cryptor = new Cryptor();
							etaCmd = cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.eta_info));
							if (v.getId() > 4000000){
								etaCmd = cryptor.decrypt(getResources().getString(R.string.title), getResources().getString(R.string.eta_info_UVA));
							}
						}catch(Exception e){
						}
						String etaCmdWithStop = etaCmd + v.getId();	

						String params[] = {etaCmdWithStop, ""+ v.getId(), v.getTag().toString()};
						etaTask = new EtaTask();
						etaTask.execute( params );

					}
				}
			});


			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Action code 2 makes showConfirmDialog delete the favorite with this id.
					showConfirmDialog("Delete favorite", getResources().getString(R.string.delete_favorite), 2, v.getId());

				}
			});



			label.setPadding(16, 10, 0, 0);
			row.addView(label);
			row.addView(btn);
			
			if(widget){
				// INVISIBLE keeps the button's space, so widget rows keep the same layout.
				btn.setVisibility(View.INVISIBLE);
			}

			if(Integer.parseInt(stopId) > 4000000){
				row.setBackgroundResource(R.drawable.rounded_edge_row_orange);
				if(tablet)	row.setBackgroundResource(R.drawable.rounded_edge_row_orange_t);
			}else{
				row.setBackgroundResource(R.drawable.rounded_edge_row);
				if(tablet)	row.setBackgroundResource(R.drawable.rounded_edge_row_t);
			}
			favoritesLayout.addView(row);
			favoritesLayout.addView(spacer);
		}
	}

	/**
	 * Hides the row and spacer at once, then removeFavorite rewrites the preference and rebuilds
	 * the whole list.
	 */
	private void deleteFavorite(int stopNumber){
		int spacerId = 777777+stopNumber;
		View spacerView = favoritesLayout.findViewById(spacerId);
		spacerView.setVisibility(View.GONE);

		View rowView = favoritesLayout.findViewById(stopNumber);
		rowView.setVisibility(View.GONE);

		removeFavorite(stopNumber);
	}

	private void showToast(String msg){
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);

		// Assumes the default toast view, a LinearLayout whose first child is the message
		// TextView; any other view makes these casts throw.
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);

		if(hd){
			toastTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}

		if(tablet){
			toastTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);
		}

		toast.show();
	}

	private void saveStartupTab(){
		// get tab selected from group
		TabActivity parentActivity = (TabActivity) getParent();
		// Requires this activity to be hosted by a TabActivity; the tab index is saved as a string
		// under "prefStartup".
		int currentTabNumber = parentActivity.getTabHost().getCurrentTab();

		prefsEditor.putString("prefStartup", currentTabNumber+"");
		prefsEditor.commit();
	}

	private void cancelEtaTask(){
		// Only a task still pending or running is cancelled; clearing the handler afterwards ends
		// any queued refresh.
		if(etaTask != null && (etaTask.getStatus() == AsyncTask.Status.RUNNING || etaTask.getStatus() == AsyncTask.Status.PENDING)){
			etaTask.cancel(true);
			etaTask = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Fills the popup with one colored line per prediction, schedules the next refresh and shows
	 * the popup if it is hidden.
	 */
	public void showEtaPopup(int stopNumber, String stopName, boolean popup,  List<JSONObject> etaPredictionsJson){

		TextView stopNameView = (TextView) popupView.findViewById(R.id.txtStopName);
		stopNameView.setText(stopName);

		ImageButton btn = (ImageButton) popupView.findViewById(R.id.ibtnClose);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
				cancelEtaTask();
			}
		});

		TextView stopNumberTxt = (TextView) popupView.findViewById(R.id.txtStopNumber);
		stopNumberTxt.setText("Stop# : " + stopNumber);

		String stopType = "CAT";

		// Stop numbers above 400000 are treated as UTS: the label shows getStopNumber's value, and
		// route names and colors come from the UVA tables.
		if( stopNumber > 400000 ) {
			stopNumberTxt.setText("Stop# : " + stopInfo.getStopNumber(stopNumber));
			stopType = "UTS";
		}


		TextView etaTxt = (TextView) popupView.findViewById(R.id.txtETA );
		etaTxt.setText("");

		try {
			for(int i = 0; i < etaPredictionsJson.size(); i++){

				String routeName = etaPredictionsJson.get(i).getString("routeName");
				// The name from the reply is replaced by the route table's name for routeId.
				routeName = routeInfo.getRoute(Integer.parseInt(etaPredictionsJson.get(i).getString("routeId"))).getName();


				routeName = stopNumber > 400000 ? routeInfo.getUvaRoute(Integer.parseInt(etaPredictionsJson.get(i).getString("routeId"))).getName()	: routeName;

				String minutes = etaPredictionsJson.get(i).getString("minutes");

				// A reply of "1" becomes "Route : < 2 mins"; "7" stays "Route : 7 mins".
				if(Integer.parseInt(minutes) < 2) minutes = "< 2" ;
				
				String fullRouteName = routeName + " : "+minutes+" mins";

				Spannable routeNameToDisplay = new SpannableString(fullRouteName);
				routeNameToDisplay.setSpan(new ForegroundColorSpan(Color.parseColor(routeInfo.getRoute(Integer.parseInt(etaPredictionsJson.get(i).getString("routeId"))).getColor())), 0, routeNameToDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if(stopNumber > 400000){
					// For UTS stops a second span with the UVA route's color covers the same
					// range.
					routeNameToDisplay.setSpan(new ForegroundColorSpan(Color.parseColor(routeInfo.getUvaRoute(Integer.parseInt(etaPredictionsJson.get(i).getString("routeId"))).getColor())), 0, routeNameToDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				etaTxt.append(routeNameToDisplay);
				etaTxt.append("\n\n");
			}


			// An empty list replaces the text with a single gray message.
			if(etaPredictionsJson.size() < 1){
				Spannable str = new SpannableString("No arrivals in the next 30mins");
				str.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				etaTxt.setText(str);
			}


			etaTxt.setMovementMethod(new ScrollingMovementMethod());
			// The same TextView is reused across refreshes, so it returns to the top each time.
			etaTxt.scrollTo(0, 0);

		} catch (JSONException e) {
		}

		// Runs on every display, so each successful fetch schedules the next one.
		refreshEta("" + stopNumber, stopType);

		// Skipped when already showing, so refreshes update the open popup in place.
		if(!popupWindow.isShowing())	popupWindow.showAtLocation((ScrollView) findViewById(R.id.scrollView1), Gravity.CENTER, 0, 0);

	}

	public void showStopResult(BusStopInfo bs){

		// Passes the stop through the parent's intent extra "resultStop" and switches to tab 0.
		getParent().getIntent().putExtra("resultStop", bs);
		TabActivity parentActivity = (TabActivity) getParent();
		parentActivity.getTabHost().setCurrentTab(0);

	}

	/**
	 * buttNum picks the action: 0 kills the process, 2 deletes the favorite favID, anything else
	 * does nothing. The positive button is labeled "No" and only cancels; the negative button,
	 * labeled "Yes", runs the action.
	 */
	public void showConfirmDialog(String dialogTitle,String message, int buttNum, int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final int action = buttNum;
		final int favID = id;

		SpannableString title = new SpannableString(dialogTitle);
		SpannableString msg = new SpannableString(message);
		SpannableString btn1Txt = new SpannableString("No");
		SpannableString btn2Txt = new SpannableString("Yes");

		if (tablet){
			title.setSpan(new RelativeSizeSpan(1.4f), 0, title.length(), 0);
			msg.setSpan(new RelativeSizeSpan(1.3f), 0, msg.length(), 0);
			btn1Txt.setSpan(new RelativeSizeSpan(1.3f), 0, btn1Txt.length(), 0);
			btn2Txt.setSpan(new RelativeSizeSpan(1.3f), 0, btn2Txt.length(), 0);
		}

		builder.setTitle(title);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(btn1Txt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel(); // Cancel.
			}
		})
		.setNegativeButton(btn2Txt,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				switch(action){
				case 0:
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				case 2:
					deleteFavorite(favID);
				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		// Set after show, so the dialog ends up cancelable despite setCancelable(false) on the
		// builder.
		alert.setCancelable(true);

	}


	@Override
	public void finish() {
		super.finish();
		// Kills the process after finishing, so the whole app exits.
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	/* Receives intent request and informs tab
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		TabActivity parentActivity = (TabActivity) getParent();

		// Result 333 forwards "Destination" to tab 2; request 123, used for widget-mode launches,
		// finishes on RESULT_OK.
		if (resultCode == 333){
			getParent().getIntent().putExtra("Destination", data.getStringExtra("Destination"));
			parentActivity.getTabHost().setCurrentTab(2);
		}


		else if(requestCode == 123){
			if (resultCode == Activity.RESULT_OK){
				finish();
			} 
		}


	}

	@Override
	public void onBackPressed(){

		// The first press arms a 2-second window and a second press within it exits; in widget
		// mode the first press exits.
		if(!exitPending && !widget){

			this.exitPending = true;
			showToast("Please Tap 'BACK' button again to exit");

			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					exitPending = false;
				}
			}, 2000);
		} else{
			this.finish();	
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		hdpi = intent.getBooleanExtra("isHdpi", false);
		tablet = intent.getBooleanExtra("isTablet", false);
		hd = intent.getBooleanExtra("isHD", false);

		widget = intent.getBooleanExtra("isWidget", false);	

		// In widget mode this helper is replaced below, and routeInfo is created only there, so
		// the ETA popup depends on widget mode.
		stopInfo = (StopInfoHelper) intent.getParcelableExtra("MarkerHelper");

		if(widget){
			stopInfo = new StopInfoHelper(this);
			routeInfo = new RouteInfoHelper(this);

			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
			popupView = layoutInflater.inflate(R.layout.eta_popup_for_widget, null);  
			popupWindow = new PopupWindow(popupView,  
					LinearLayout.LayoutParams.WRAP_CONTENT,  
					LinearLayout.LayoutParams.WRAP_CONTENT);

			DisplayMetrics dm = getResources().getDisplayMetrics(); 

			if(dm.densityDpi == DisplayMetrics.DENSITY_HIGH) hdpi = true;

			Display display   = getWindowManager().getDefaultDisplay();  
			int screenWidth=display.getWidth();  
			int screenHeight=display.getHeight();

			// hd is set only for exactly 1080 by 1824 pixels.
			if (screenWidth==1080 && screenHeight==1824) hd = true;

			tablet  = getResources().getBoolean(R.bool.isTablet);

		}

		setContentView(R.layout.activity_favorite);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();

		this.titleView = (TextView) findViewById(R.id.textView1);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

		if(hdpi) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		if(hd) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		if (tablet){
			this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		}
		this.favoritesLayout = (LinearLayout)findViewById(R.id.linearview);

		// Created here so it exists before onResume's first rebuild.
		this.stopNames = new HashMap<Integer,String>();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if( !widget ){
			// Widget mode gets no menu.
			getMenuInflater().inflate(R.menu.favorite, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_exit:
			finish();
			return true;
		case R.id.action_settings:

			TabActivity parentActivity = (TabActivity) getParent();		
			parentActivity.getTabHost().setCurrentTab(4);
			return true;

		case R.id.action_setStartUp:
			saveStartupTab();
			showToast("Startup Saved");						
			return true;
		case R.id.action_help:
			Intent helpIntent =  new Intent(getApplicationContext(), HelpActivity.class);
			helpIntent.putExtra("isHdpi", hdpi);
			helpIntent.putExtra("isTablet", tablet);
			helpIntent.putExtra("isHD", hd);
			helpIntent.putExtra("startIndex", 3);

			startActivity(helpIntent);
			return true;
		case R.id.action_viewNotifications:

			Intent notifIntent =  new Intent(getApplicationContext(), NotificationActivity.class);
			startActivity(notifIntent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the fetch and refresh chain, so a hidden activity never updates the popup.
		cancelEtaTask();
	}

	@Override
	public void onResume() {

		// Rebuilt on every resume so favorites added elsewhere appear.
		rebuildFavorites();
		super.onResume();

		if(widget && awaitingResult){

			// The child has returned, so a later onStop may finish again.
			awaitingResult = false;

		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		// In widget mode, leaving while the screen is on finishes the activity; a stop from
		// screen-off or from a launched child does not.
		if(widget && !awaitingResult && pm.isScreenOn()){
			this.finish();
		}

	}

	@Override
	public void startActivity(Intent intent) {
		// In widget mode every launch, including help and notifications from the menu, goes
		// through startActivityForResult with 123 so onActivityResult can react.
		if(widget){
			awaitingResult = true;
			startActivityForResult( intent, 123);
		}else{
			super.startActivity(intent);
		}
	}

	/**
	 * Takes URL, stop number and stop name; fetches in the background, returns "Success" or
	 * "Error", and on success parses the reply and shows the popup.
	 */
	private class EtaTask extends AsyncTask<String, Void, String>{
		String response = "";
		String stopNumber = "";
		String stopName = "";

		@Override
		protected String doInBackground(String... args) {
			String responseString = "Error"; 

			try{ 
				stopNumber = args[1];
				stopName = args[2];

				URL etaUrl = new URL(args[0]);
				BufferedReader in = new BufferedReader(new InputStreamReader(etaUrl.openStream()));
				try{
					// Only the first line of the reply is read and kept for onPostExecute.
					this.response = in.readLine();
				}finally{
					in.close(); 
				}

				// An empty body or a reply without a bracketed array, such as an error object,
				// counts as an error.
				if(response != null && response.indexOf("[") >= 0 && response.indexOf("]") > response.indexOf("["))	responseString = "Success";

			}catch (MalformedURLException e){

			}catch (IOException e){

			}catch (Exception e){
			}

			// "Error" is returned for any exception, including a bad URL or failed read.
			return responseString;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String successFlag) {
			super.onPostExecute(successFlag);

			// A task cancelled with cancel(true) gets onCancelled instead of this call, so a
			// replaced fetch shows nothing.
			if(successFlag.equalsIgnoreCase("Success")){
				JSONArray etaPredictions;
				List<JSONObject> etaPredictionsList = new ArrayList<JSONObject>();   

				// Strips every backslash and keeps the text from the first "[" through the first
				// "]": {"d":"[{\"minutes\":\"5\"}]"} becomes [{"minutes":"5"}].
				response = response.replaceAll("\\\\", "");
				response = response.substring(response.indexOf("["),response.indexOf("]")+1).toString();

				try {
					etaPredictions = new JSONArray(response);
					for(int i = 0; i < etaPredictions.length(); i++)		etaPredictionsList.add( etaPredictions.getJSONObject(i) );
					// The stop number returns to an int, which showEtaPopup compares with its
					// thresholds.
					showEtaPopup(Integer.parseInt(stopNumber), stopName, true, etaPredictionsList);

				} catch (JSONException e) {
					showToast("Sorry, ETA is not available at this time");
				}
			}else{
				showToast("Sorry, ETA is not available at this time");
			}
		}

	}
}
