/*
 * Trip-planning input screen hosted inside a tab activity: the user fills in a start and a
 * destination, and the search button opens Google Maps directions between them. The start can be
 * filled from the device's position, and the destination can arrive locked to a bus stop through
 * the parent tab's intent. Location runs in a chain: onResume builds and connects a Play services
 * client, onConnected asks for fused updates, onLocationChanged stores the coordinates, and the
 * location button runs GeocodeTask to turn them into a street. endpointFlags,
 * fromAddress/toAddress and each field's enabled state must stay in step, because the search reads
 * all three. The client is disconnected in onPause, onStop and finish.
 */
package com.dratetra.cattail.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetra.cattail.R;
import com.dratetra.cattail.util.StopInfoHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InputActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
													   GoogleApiClient.OnConnectionFailedListener, LocationListener{
	
	private EditText fromInput;
	private EditText toInput;
	/**
	 * Both keys must be present before any click, because the search unboxes
	 * endpointFlags.get(...) directly; onCreate puts them before setupViews installs the
	 * listeners.
	 */
	private HashMap<String, Boolean> endpointFlags;
	private TextView titleView;
	private TextView fromLabel;
	private TextView toLabel;
	private Button searchButton;
	private Button clearButton;
	private ImageButton locationButton;
	private ImageButton swapButton;
	/**
	 * Screen-class flags from the launching intent; setupViews tests isHdpi first, so at most one
	 * size branch applies.
	 */
	private boolean isHdpi;
	private boolean isTablet;
	private boolean isHd;
	private boolean backPressedOnce = false;
	private StopInfoHelper stopInfoHelper;
	private SharedPreferences prefs;
	private Editor prefsEditor;
	/**
	 * Encoded fragments for the saddr and daddr parameters; rebuilt from typed text on each search
	 * unless the matching flag is true.
	 */
	private String fromAddress, toAddress;
	protected LocationManager locationManager;
	/**
	 * Snapshot taken when the geocode task starts, so the check in onPostExecute uses the same
	 * coordinates as the request.
	 */
	private double lookupLatitude, lookupLongitude;
	private ProgressDialog progressDialog;
	boolean locationPermitted;
	private GoogleApiClient googleApiClient;
	LocationRequest locationRequest;
	/**
	 * 0.00 on both axes means no fix has arrived yet; onLocationChanged overwrites them.
	 */
	double userLatitude = 0.00, userLongitude = 0.00;
	
	/**
	 * Enlarges the toast by taking the first child of its view as the text; if both isHd and
	 * isTablet are set, the tablet size wins because it is applied last.
	 */
	private void showToast(String text){
		Toast t = Toast.makeText(this, text, Toast.LENGTH_LONG);
		LinearLayout toastLayout = (LinearLayout) t.getView();
		TextView toastText = (TextView) toastLayout.getChildAt(0);
		if(isHd) toastText.setTextSize(18);
		if(isTablet) toastText.setTextSize(23);
		t.show();
	}
		
	/**
	 * Each call replaces the progressDialog field, and GeocodeTask dismisses whatever dialog the
	 * field holds when it finishes.
	 */
	private void showProgressDialog(String title, String detail){
		progressDialog = new ProgressDialog(InputActivity.this);
		
		SpannableString dialogTitle = new SpannableString(title);
		SpannableString dialogDetail = new SpannableString(detail);
		
		if(isTablet) {
			dialogTitle.setSpan(new RelativeSizeSpan(1.5f), 0, dialogTitle.length(), 0);
			dialogDetail.setSpan(new RelativeSizeSpan(1.3f), 0, dialogDetail.length(), 0);
		}	
		
		progressDialog.setTitle(dialogTitle);
		progressDialog.setMessage(dialogDetail);
		progressDialog.show();
	}
	
	/**
	 * Builds a client only when permission was recorded and Play services reports SUCCESS;
	 * connect() returns at once and onConnected fires later with its own request, which takes the
	 * place of the one built here.
	 */
	private void setupLocationClient(){
		if(isLocationAvailable()){
			googleApiClient = new GoogleApiClient.Builder(this)
		    .addApi(LocationServices.API)
		    .addConnectionCallbacks(this)
		    .addOnConnectionFailedListener(this)
		    .build();
		    googleApiClient.connect();
						
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(3000);
			locationRequest.setFastestInterval(1000);
		}
	}
	
	private void saveStartupTab(){
		// The cast assumes this activity runs inside a TabActivity; the tab index is stored as
		// text, so tab 2 is saved as "2".
		TabActivity mainTabActivity = (TabActivity)this.getParent();
		prefsEditor.putString("prefStartup",mainTabActivity.getTabHost().getCurrentTab() + "");
		prefsEditor.commit();
	}
	
	public void setupViews(){
		if(isHdpi) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,21);
			fromLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			toLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			fromInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			toInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			fromInput.setPadding(10, 13, 5, 13);
			toInput.setPadding(10, 13, 5, 13);
			
			RelativeLayout.LayoutParams fromInputLayout = (RelativeLayout.LayoutParams)fromInput.getLayoutParams();
			fromInputLayout.setMargins(0,30,30,0);
			fromInput.setLayoutParams(fromInputLayout);
			searchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		}	
		else if(isHd) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,32);
		}
		else if(isTablet){
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
		}
		
		clearButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing also unlocks both fields and resets the flags, so the search uses the
				// text typed next.
				fromInput.setText("");
				toInput.setText("");
				fromInput.setEnabled(true);
				toInput.setEnabled(true);
				endpointFlags.put("from", false);
				endpointFlags.put("to", false);
				toAddress = "";
				fromAddress = "";
			}
		});
		
		// The lock follows the text: if only the destination was locked, after swapping the start
		// is locked and its flag set. When both or neither field is locked, the flags already
		// match, so swapping the text and addresses is enough.
		swapButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String temp = fromInput.getText().toString();
				fromInput.setText(toInput.getText());
				toInput.setText(temp);
				
				temp = toAddress;
				toAddress = fromAddress;
				fromAddress = temp;
				
				if(!toInput.isEnabled() && fromInput.isEnabled()){
					fromInput.setEnabled(false);
					toInput.setEnabled(true);	
					endpointFlags.put("from", true);
					endpointFlags.put("to", false);
				}
				else if(toInput.isEnabled() && !fromInput.isEnabled()){
					fromInput.setEnabled(true);
					toInput.setEnabled(false);
					endpointFlags.put("from", false);
					endpointFlags.put("to", true);
				}
			}
		});
		
		locationButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				if(!locationPermitted){
					showToast("Location service is disabled, to enable\n(Setting->Applications->Applcation Manager)");
					return;
				}
				
				// GPS must be on even though coordinates come from the fused client; otherwise the
				// settings dialog is offered.
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					showGpsDisabledDialog();
					return;
				}
					
				showProgressDialog("Retrieving Current Location","Please wait...");
									
				// A stored fix is geocoded at once; otherwise the task waits 3000 ms, the request
				// interval, for a first update, and if none came the task shows the failure toast.
				if(userLatitude != 0.00 || userLongitude != 0.00){
					new GeocodeTask().execute();
				}
				else new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						new GeocodeTask().execute();
					}
				},3000);
			}
		});
		
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both fields must contain text; otherwise the no-locations toast is shown.
				if(fromInput.getText().toString().length() !=0 && 
						toInput.getText().toString().length() != 0) 
				{
					// A locked stop address is decoded then encoded once, so it is never encoded
					// twice; for example "38.03,-78.48(Main St)" becomes
					// "38.03%2C-78.48(Main%20St)".
					if(endpointFlags.get("from")){
						fromAddress = Uri.decode(fromAddress);
						fromAddress = Uri.encode(fromAddress);
					}
					else{
						// Typed text is encoded and scoped to the city. For example, "Main St"
						// becomes "Main+St,Charlottesville,VA" and "&" becomes "%26".
						fromAddress = Uri.encode(fromInput.getText().toString(), " ,").replace(" ", "+");
						fromAddress = fromAddress + ",Charlottesville,VA";
					}
						
					if(endpointFlags.get("to")){
						toAddress = Uri.decode(toAddress);
						toAddress = Uri.encode(toAddress);
					}
					else{
						toAddress = Uri.encode(toInput.getText().toString(), " ,").replace(" ", "+");
						toAddress = toAddress + ",Charlottesville,VA";
					}				
					
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?saddr=" +
									fromAddress + "&daddr=" + toAddress + "&dirflg=rB"));
					
					// The intent is sent straight to the Maps app's activity rather than letting
					// the system pick a handler for the URL.
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				}
				else{
					showToast(getResources().getString(R.string.no_locations));
				}
			}
		});
	}
	
	/**
	 * Positive opens the system location-source settings, negative only cancels; on tablets all
	 * four strings are enlarged.
	 */
	public void showGpsDisabledDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		SpannableString dialogTitle = new SpannableString("GPS is not enabled");
		SpannableString dialogMessage = new SpannableString(getResources().getString(R.string.no_gps_alert));
		SpannableString positive = new SpannableString("Settings");
		SpannableString negative = new SpannableString("Cancel");
		
		if(isTablet) {
			dialogTitle.setSpan(new RelativeSizeSpan(2.0f), 0, dialogTitle.length(), 0);
			dialogMessage.setSpan(new RelativeSizeSpan(1.8f), 0, dialogMessage.length(), 0);
			positive.setSpan(new RelativeSizeSpan(1.5f), 0, positive.length(), 0);
			negative.setSpan(new RelativeSizeSpan(1.5f), 0, negative.length(), 0);
		}									
		
		alertDialogBuilder.setTitle(dialogTitle);
		alertDialogBuilder.setMessage(dialogMessage);
			alertDialogBuilder.setPositiveButton(positive,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(gpsOptionsIntent);
				}
			});
			alertDialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		
		alertDialogBuilder.show();
	}
		
	protected boolean isLocationAvailable() {
		// The stored permission is checked first so Play services is not queried without it.
		if(!locationPermitted) return false;
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}
	
	@Override
	public void finish() {
		if(googleApiClient != null) googleApiClient.disconnect();
		super.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onBackPressed() {
		// A second BACK within 2000 ms exits; the delayed runnable resets the flag so a later lone
		// press only warns again.
		if(backPressedOnce) finish();				
		else {
			backPressedOnce = true;
			showToast("Please Tap 'BACK' button again to exit");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() { backPressedOnce = false; }
			}, 2000);
		}
	}
	
	@Override
		public void onConnected(Bundle connectionHint) {
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(3000);
			locationRequest.setFastestInterval(1000);
	        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
		}
	
	/**
	 * Connection failure and suspension are ignored; the coordinates keep their last value, or
	 * 0.00 if none arrived.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {}
	
	@Override
	public void onConnectionSuspended(int cause) {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		
		Intent intent = getIntent();
		isHdpi = intent.getBooleanExtra("isHdpi", false);
		isTablet = intent.getBooleanExtra("isTablet", false);
		isHd = intent.getBooleanExtra("isHD", false);
		// Stop lookup used by onResume to turn a destination stop name into coordinates.
		stopInfoHelper = intent.getParcelableExtra("MarkerHelper");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
		
		locationPermitted = prefs.getBoolean("locationPermissionGranted", false);
		
		fromInput = (EditText) findViewById(R.id.editText1);
		toInput = (EditText) findViewById(R.id.editText2);
		searchButton = (Button) findViewById(R.id.button1);
		clearButton = (Button) findViewById(R.id.button2);
		locationButton = (ImageButton) findViewById(R.id.imageButton2);
		swapButton = (ImageButton) findViewById(R.id.imageButton1);
		titleView = (TextView) findViewById(R.id.textView5);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
		fromLabel = (TextView) findViewById(R.id.textView1);
		toLabel = (TextView) findViewById(R.id.textView2);
		
		endpointFlags = new HashMap<String, Boolean>();
		// Initialize flag values. True means the stored address holds a bus stop's
		// coordinates, false means it is built from the text the user typed
		endpointFlags.put("from", false);
		endpointFlags.put("to", false);
		
		setupViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.input, menu);
		return true;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		userLatitude = location.getLatitude();
		userLongitude = location.getLongitude();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_settings:	
			((TabActivity)getParent()).getTabHost().setCurrentTab(4);
			return true;
		case R.id.action_setStartUp:
			saveStartupTab();
			showToast("Startup Saved");
			return true;
		case R.id.action_help:
				Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
				helpIntent.putExtra("isHdpi", isHdpi);
			    helpIntent.putExtra("isTablet", isTablet);
			    helpIntent.putExtra("isHD", isHd);
			    helpIntent.putExtra("startIndex", 2);
				startActivity(helpIntent);
				return true;
		case R.id.action_exit:
			finish();
			return true;
		case R.id.action_viewNotifications:			
					Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);				
					startActivity(intent);
					return true;
		default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		// Each resume builds a new client, so the old one is disconnected here.
		if(googleApiClient != null) googleApiClient.disconnect();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		setupLocationClient();
		
		// The destination comes from the parent's intent; the first stop matching the name is
		// used, and toAddress becomes "lat,lng(name)", for example "38.03,-78.48(Main St)".
		Intent intent = getParent().getIntent();
		String busStop = intent.getStringExtra("Destination");
		
		if(busStop != null && busStop.length()>0){
			toAddress = stopInfoHelper.getStopsByName(busStop).get(0).getLatitude() 
					+ "," + stopInfoHelper.getStopsByName(busStop).get(0).getLongitude();
			toAddress += "(" + busStop + ")";
			toInput.setText(busStop);
			toInput.setEnabled(false);
			toInput.setTextColor(Color.DKGRAY);
			endpointFlags.put("to", true);
			// Resetting the extra to "" stops the next resume from locking the field again, since
			// the length check treats it as no destination.
			intent.putExtra("Destination", "");
		}
				
		super.onResume();
	}
		
	@Override
	public void onStop() {
		if(googleApiClient != null) googleApiClient.disconnect();
		super.onStop();	
	}
	
	/**
	 * Reverse-geocodes the stored position: the network lookup runs in the background and the
	 * result is written to the start field on the UI thread.
	 */
	private class GeocodeTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Stays empty when the request fails, which sends onPostExecute to the failure toast.
		 */
		String response = "";
		
		@Override
		protected Void doInBackground(Void... params) {
			
			lookupLatitude = userLatitude;
			lookupLongitude = userLongitude;
			
			try {
				// The prefix comes from a resource and the point is appended as JSON, then every
				// quote in the whole URL is stripped; for longitude -78.48 and latitude 38.03 the
				// tail becomes
				// "-78.48,y:38.03,spatialReference:{wkid:4326}}&distance=500&outSR=&f=pjson".
				String query = getResources().getString(R.string.gisPre);
				query += lookupLongitude + ",\"y\":" + lookupLatitude + ",\"spatialReference\":{\"wkid\":4326}}"
			            + "&distance=500&outSR=&f=pjson";
				query = query.replace("\"", "");
				URL url = new URL(query);
				InputStreamReader isr = new InputStreamReader(url.openStream());
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder builder = new StringBuilder();
				String buff = "";
				// Lines are joined without separators, which JSON parsing tolerates; the reader is
				// closed even if a read fails.
				try {
					while((buff = reader.readLine()) != null) builder.append(buff);
				} finally {
					reader.close();
				}
				response = builder.toString();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Both coordinates must be non-zero here, so a fix lying exactly on the equator or
			// prime meridian is treated as missing.
			if(lookupLatitude!=0 && lookupLongitude!=0 && response.length()!=0){
				try {
					JSONObject jObject = new JSONObject(response);
					// A missing "address" object or "Street" key throws, which falls back to the
					// platform Geocoder.
					String address = jObject.getJSONObject("address").getString("Street");
					if(address != null) fromInput.setText(address);
				}catch (JSONException e) {
					
					Geocoder geocoder = new Geocoder(InputActivity.this, Locale.getDefault());
				    List<Address> addressList;
					try {
						// Asks for at most one result and uses its first address line; an empty
						// list leaves the field unchanged and shows no toast.
						addressList = geocoder.getFromLocation(lookupLatitude, lookupLongitude, 1);
						if(addressList != null && !addressList.isEmpty())
							fromInput.setText(addressList.get(0).getAddressLine(0));
					} 
					catch (IOException e1) {
						e1.printStackTrace();
						showToast("Can't receive location information, try it again later");
					}
				}
			}
			else showToast("Can't receive location information, try it again later");
			
			// The dialog is closed on every path, success or failure.
			if(progressDialog.isShowing()) progressDialog.dismiss();
			locationButton.setEnabled(true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
		}
		
	}	
}
