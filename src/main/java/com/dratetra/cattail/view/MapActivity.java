/*
 * onCreate takes the display flags and the parcelled StopInfoHelper from the launching intent,
 * wires the panel's two buttons and asks for the map asynchronously. onMapReady then adds one
 * marker per stop and tags each marker with its BusStopInfo, so a tap can lead back to the stop. A
 * stop may arrive in onResume before the map exists. showStop therefore records it in shownStop,
 * and onMapReady shows it again once the map is there. State is shared with the other tabs only
 * through the parent activity's intent extras and the default preferences.
 */
package com.dratetra.cattail.view;

import android.app.Activity;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetra.cattail.R;
import com.dratetra.cattail.model.BusStopInfo;
import com.dratetra.cattail.util.StopInfoHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Tab 0: the stops of both agencies on a map. A stop that Find or Favorites hand over in the
 * parent's "resultStop" extra, or a tapped marker, shows in a panel that adds it to the favorites
 * or takes it to the directions tab.
 */
public class MapActivity extends Activity implements OnMapReadyCallback {

	private MapView mapView;
	private GoogleMap map;
	private StopInfoHelper stopInfoHelper;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Set once from the launching intent's extras. isHdpi only changes the title size.
	 */
	private boolean isHdpi, isTablet, isHd;
	private LinearLayout stopPanel;
	private TextView stopNameView, stopNumberView;
	/**
	 * The stop in the panel, read by both buttons. It is set every time the panel is made visible.
	 */
	private BusStopInfo shownStop;

	private void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		// The cast expects the toast's view to be a LinearLayout whose first child is the message
		// text.
		TextView toastTV = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
		if (isHd) toastTV.setTextSize(18);
		// The tablet check runs last, so a device flagged both HD and tablet gets 23.
		if (isTablet) toastTV.setTextSize(23);
		toast.show();
	}

	/**
	 * UTS stops show their UVA stop number, as FindActivity lists them.
	 */
	private void showStop(BusStopInfo stop) {
		shownStop = stop;
		stopNameView.setText(stop.getName());
		// The agency is compared ignoring case. A UTS stop shows its UVA number, and every other
		// stop shows its stop id.
		stopNumberView.setText("Stop# : " + (stop.getAgency().equalsIgnoreCase("UTS") ? stop.getUvaStopNumber() : stop.getStopNumber()));
		stopPanel.setVisibility(View.VISIBLE);
		// Before onMapReady the map is null, so the camera move is skipped here and done when
		// onMapReady calls showStop with shownStop.
		if (map != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stop.getLatitude(), stop.getLongitude()), 16));
	}

	/**
	 * Appends "id,name<seperator>" to "stringStop", the format FavoriteActivity reads, once per
	 * stop.
	 */
	private void addFavorite() {
		String favorites = prefs.getString("stringStop", "");
		// Prefixing the separator makes the search match only at the start of an entry. With
		// "12,Main<seperator>112,Oak<seperator>", stop 12 finds "<seperator>12,", while stop 2
		// finds nothing, since "<seperator>2," is not in the text.
		if (("<seperator>" + favorites).contains("<seperator>" + shownStop.getStopNumber() + ",")) {
			showToast(shownStop.getName() + " is already a favorite");
			return;
		}
		prefsEditor.putString("stringStop", favorites + shownStop.getStopNumber() + "," + shownStop.getName() + "<seperator>");
		// commit writes synchronously, so a favorites tab opened right after already sees the new
		// entry.
		prefsEditor.commit();
		showToast(shownStop.getName() + " added to favorites");
	}

	/**
	 * InputActivity reads "Destination" from the parent's intent when tab 2 resumes.
	 */
	private void showDirections() {
		// The extra is put on the parent's intent because that intent outlives the switch between
		// tabs.
		getParent().getIntent().putExtra("Destination", shownStop.getName());
		((TabActivity) getParent()).getTabHost().setCurrentTab(2);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// Stored true picks the satellite map, and missing or false picks the normal one.
		map.setMapType(prefs.getBoolean("prefMapView", false) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
		// The my-location layer is turned on only when the stored flag says permission was
		// granted.
		if (prefs.getBoolean("locationPermissionGranted", false)) map.setMyLocationEnabled(true);

		// Copied because getStopList returns the helper's own list, which addAll would otherwise
		// grow.
		ArrayList<BusStopInfo> stops = new ArrayList<BusStopInfo>(stopInfoHelper.getStopList());
		stops.addAll(stopInfoHelper.getUvaStops());
		for (BusStopInfo stop : stops) {
			Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(stop.getLatitude(), stop.getLongitude())).title(stop.getName()));
			marker.setTag(stop);
		}
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				showStop((BusStopInfo) marker.getTag());
				// Returning false keeps the map's default marker behaviour as well, so the title
				// is shown and the camera centres on the marker.
				return false;
			}
		});

		// A stop chosen before the map was ready is shown now. Otherwise the camera starts at the
		// first CAT stop, or at the first UVA stop when no CAT stop is stored.
		if (shownStop != null) {
			showStop(shownStop);
		} else if (stops.size() > 0) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stops.get(0).getLatitude(), stops.get(0).getLongitude()), 13));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isHdpi = getIntent().getBooleanExtra("isHdpi", false);
		isTablet = getIntent().getBooleanExtra("isTablet", false);
		isHd = getIntent().getBooleanExtra("isHD", false);
		// The launching intent must carry this parcel, because onMapReady uses the helper without
		// a null check.
		stopInfoHelper = (StopInfoHelper) getIntent().getParcelableExtra("MarkerHelper");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();

		setContentView(R.layout.activity_map);

		TextView titleView = (TextView) findViewById(R.id.textView1);
		// Each later size overrides the earlier ones: 25 by default, then 21, 32 and 40, with the
		// tablet size winning.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		if (isHdpi) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		if (isHd) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		if (isTablet) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);

		stopPanel = (LinearLayout) findViewById(R.id.stopPanel);
		stopNameView = (TextView) findViewById(R.id.txtStopName);
		stopNumberView = (TextView) findViewById(R.id.txtStopNumber);
		((Button) findViewById(R.id.btnFavorite)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFavorite();
			}
		});
		((Button) findViewById(R.id.btnDirections)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDirections();
			}
		});

		mapView = (MapView) findViewById(R.id.mapView);
		// MapView must get onCreate before getMapAsync. The later lifecycle methods forward
		// onResume, onPause, onDestroy and onLowMemory for the same reason.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();

		// Posted, since the parent hides the tab bar after this tab is created and may do so after
		// it has resumed.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				View tabs = getParent().findViewById(android.R.id.tabs);
				tabs.setEnabled(true);
				tabs.setVisibility(View.VISIBLE);
				getParent().findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				getParent().findViewById(R.id.txtLoadingMap).setVisibility(View.GONE);
			}
		});

		// The stop from Find or Favorites travels on the parent's intent. Removing it makes it
		// show once rather than on every later resume.
		BusStopInfo stop = (BusStopInfo) getParent().getIntent().getParcelableExtra("resultStop");
		if (stop != null) {
			getParent().getIntent().removeExtra("resultStop");
			showStop(stop);
		}
	}

	@Override
	protected void onPause() {
		// The map is paused before the activity itself pauses.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
}
