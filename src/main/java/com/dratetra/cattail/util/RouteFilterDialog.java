package com.dratetra.cattail.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dratetra.cattail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteFilterDialog extends Dialog {
			
	private ToggleButton routeToggle;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	int layoutId;
	Context context;
	String label;
	boolean hd, hdpi, tablet;
	
	public RouteFilterDialog(Context context, int layoutResourceId, String label, boolean hdpi, boolean tablet) {
		super(context);
		layoutId = layoutResourceId;
		this.context = context;
		this.label = label;
		this.hdpi = hdpi;
		this.tablet = tablet;
	}		
	
	/**
	 * Show a long toast, with larger text for HD or tablet
	 * displays
	 * 
	 * @param message Text to display in toast
	 */
	private void showToast(String message) {
		Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
		// Casts assume the toast view is a LinearLayout whose first child is a TextView; any other
		// layout throws ClassCastException.
		TextView toastView = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
		if (hd) toastView.setTextSize(18);	
		// Applied after the HD size, so 23 wins when both flags are set.
		if (tablet) toastView.setTextSize(23.0f);
		toast.show();	
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
	    super.onCreate(savedInstanceState);
	    setContentView(layoutId);
	    	        
	    // initialize route check boxes
	    prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		prefsEditor = prefs.edit(); 
		final ArrayList<CheckBox> checks = new ArrayList<CheckBox>();
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.popup_rl);	
		for (int i = 0; i < rl.getChildCount(); i++)
			if (rl.getChildAt(i).getClass() == CheckBox.class) checks.add((CheckBox) rl.getChildAt(i));
	    
		// initialize filter on/off toggle button
		routeToggle = (ToggleButton) findViewById(R.id.toggleButton1);
		// Text is cleared so only the background drawable shows the on/off state.
		routeToggle.setText(null);
		routeToggle.setTextOn(null);
		routeToggle.setTextOff(null);
		
		// use preferences to reset filter state
        boolean filterOn = prefs.getBoolean("prefFilterOnOff", false);
        routeToggle.setChecked(filterOn);
        if (filterOn) {
        	routeToggle.setBackgroundResource(R.drawable.toggle_on);
        	if (hd || tablet) routeToggle.setBackgroundResource(R.drawable.toggle_on_hd);
		}
		else {
			routeToggle.setBackgroundResource(R.drawable.toggle_off);
			if (hd || tablet) routeToggle.setBackgroundResource(R.drawable.toggle_off_hd);
	        // Boxes start enabled, so they only need disabling in the off state.
	        for (CheckBox c : checks) c.setEnabled(false);
		}
				        
        // update background and enable route checks when toggle is clicked
        routeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// adjust background based on current state of toggle switch
				if (routeToggle.isChecked()){
					routeToggle.setBackgroundResource(R.drawable.toggle_on);
					if (hd || tablet) routeToggle.setBackgroundResource(R.drawable.toggle_on_hd);
					for (CheckBox c : checks) c.setEnabled(true);
				}
				else {
					routeToggle.setBackgroundResource(R.drawable.toggle_off);
					if (hd || tablet) routeToggle.setBackgroundResource(R.drawable.toggle_off_hd);
			        for (CheckBox c : checks) c.setEnabled(false);
				}
			}    	
        });
	    
	    // retrieve routes being filtered from user preferences
	    String routesStored = prefs.getString("prefRouteFilter", "");

	    // check off previously checked routes
	    if (routesStored.length() > 5) {
	    	List<String> routesToCheck = new ArrayList<String>(Arrays.asList(routesStored.split(",")));   
	    	for (int i = 0; i < routesToCheck.size(); i++) {
	    		for (CheckBox c : checks) {
	    			// Matches the saved entry to the box label ignoring case, so a saved route
	    			// with no box stays unchecked.
	    			if (c.getText().toString().equalsIgnoreCase(routesToCheck.get(i))) c.setChecked(true);
	    		}
	    	}
	    }
	    
	    // define clear and save/confirm button
	    Button clear = (Button) findViewById(R.id.btnclear);
	    final Button confirm = (Button) findViewById(R.id.btnconfirm);
	    
	    clear.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close without saving
				RouteFilterDialog.this.dismiss(); // dismiss popup
			}		    	
	    });
	    
		confirm.setOnClickListener(new View.OnClickListener() {
			
			// Every checked label is prefixed with a comma: boxes "A" and "B" give ",A,B". Readers
			// of the preference skip the empty first entry.
			String s = "";
			
			@Override
			public void onClick(View v) {
                /* combine a list of items that are checked in the dialog */
                for (CheckBox c : checks) {
                	if (c.isChecked()) s += "," + c.getText();
                }
                // save routes to filter to preferences
				prefsEditor.putString("prefRouteFilter", s);
				prefsEditor.commit();
				
                // save state of filter to preferences
				prefsEditor.putBoolean("prefFilterOnOff", routeToggle.isChecked());
				prefsEditor.commit();
				
				showToast("Notification Filter Saved");
				RouteFilterDialog.this.dismiss(); // dismiss popup window	
			}			
		});         
	}
}
