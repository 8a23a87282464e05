/*
 * Settings screen that lets the user switch notifications and map view, pick a start-up screen and
 * open route notification filters or a feedback email. onCreate reads three display flags from the
 * launching intent, sets the layout and gets the default shared preferences and their editor. It
 * then runs the setup methods, which find table rows by id, shrink fonts and padding when isHdpi
 * is set, and attach listeners that commit each change to preferences at once. onResume copies the
 * stored values back into the toggles and spinner. A menu exit or a double back press finishes the
 * activity and kills the process.
 */
package com.dratetra.cattail.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dratetra.cattail.R;
import com.dratetra.cattail.util.RouteFilterDialog;

/*
*
* This class provides user preference settings:
*   Notifications
*   Notifications Filters
*   Map View
*   Start Up view
*   Feedback
*
*/

public class AppSettingActivity extends Activity{
    private SharedPreferences preferences;
    /**
     * The editor is shared by every listener below, and each change is committed immediately
     * rather than batched.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Display flags copied from the launching intent in onCreate, never null because
     * getBooleanExtra defaults to false; they choose font sizes, padding and toggle drawables, and
     * are passed on to NotificationActivity and RouteFilterDialog.
     */
    private Boolean isHdpi;
    private Boolean isHD;
    private Boolean isTablet;
    private TextView titleView;

    // Notifications
    private ToggleButton notificationToggle;
    private TableRow notificationRow;
    
    // Notification Filter
    private TableRow notificationFilterRow;
    
    // Map View
    private ToggleButton mapViewToggle;
    private TableRow mapViewRow;
    
    // Start Up View
    private TableRow startupRow;
    private Spinner startupSpinner;
    
    // hidden row
    private TableRow hiddenRow;

    // Feedback
    private TableRow feedbackRow;

    // for back button exit
    private Boolean backPressedOnce = false;
    
    // notification setting initializer
    private void setupNotifications() {
        // Relies on onCreate having already set the display flags and preferencesEditor.
        notificationRow = (TableRow) findViewById(R.id.tableRow2);
        
        // On hdpi the padding is cleared, the section heading in tableRow1 drops to 12sp and the
        // row label to 15sp; the casts depend on the layout's child order.
        if(isHdpi){
            notificationRow.setPadding(0, 0, 0, 0);
            
            TableRow notificationSettings = (TableRow) findViewById(R.id.tableRow1);
            
            LinearLayout settingCell = (LinearLayout) notificationSettings.getChildAt(0);
            TextView settingText = (TextView)settingCell.getChildAt(0);
            settingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            settingCell.setPadding(0, 2, 0, 0);
            
            TextView label = (TextView) ((RelativeLayout) notificationRow.getChildAt(0)).getChildAt(0);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        
        notificationToggle = (ToggleButton) findViewById(R.id.toggleButton1);
        // Clearing all three texts leaves the background drawable as the only sign of state.
        notificationToggle.setText(null);
        notificationToggle.setTextOn(null);
        notificationToggle.setTextOff(null);
        
        notificationToggle
           .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

               @Override
               public void onCheckedChanged(CompoundButton buttonView,
                                            boolean isChecked) {
                   notificationToggle.setChecked(isChecked);
                   // When isHD or isTablet is set, the HD drawable overrides the standard one set
                   // just before it.
                   if (notificationToggle.isChecked()){
                       notificationToggle
                               .setBackgroundResource(R.drawable.toggle_on);
                       if(isHD || isTablet){
                           notificationToggle.setBackgroundResource(R.drawable.toggle_on_hd);
                       }
                   }
                   else{
                       notificationToggle
                               .setBackgroundResource(R.drawable.toggle_off);
                       if(isHD || isTablet){
                           notificationToggle.setBackgroundResource(R.drawable.toggle_off_hd);
                       }
                   }
                   
                   // The stored value is the opposite of the toggle: checked saves false. onResume
                   // inverts it back, so the default false shows the toggle checked on first run;
                   // both sides must change together.
                   preferencesEditor.putBoolean("prefNotification", !isChecked);
                   preferencesEditor.commit();
               }
           });
        // Paints the first background from the layout's checked state, because the listener runs
        // only on a change; if onResume sets the same state, this background stays.
        if(notificationToggle.isChecked()){
            notificationToggle.setBackgroundResource(R.drawable.toggle_on);
            if(isHD || isTablet){
                notificationToggle.setBackgroundResource(R.drawable.toggle_on_hd);
            }
        }else{
            notificationToggle.setBackgroundResource(R.drawable.toggle_off);
            if(isHD || isTablet){
                notificationToggle.setBackgroundResource(R.drawable.toggle_off_hd);
            }
        }

       
        notificationFilterRow = (TableRow) findViewById(R.id.tableRow3);
        
        if(isHdpi){
            notificationFilterRow.setPadding(0, 0, 0, 0);
            RelativeLayout cell = (RelativeLayout) notificationFilterRow.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(0);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        
        // Tapping the whole row opens NotificationActivity with the three display flags forwarded.
        notificationFilterRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
                intent.putExtra("isHdpi", isHdpi);
                intent.putExtra("isTablet", isTablet);
                intent.putExtra("isHD", isHD);
                startActivity(intent);
            }
        });
   
        TextView notificationFilterText = (TextView) findViewById(R.id.notifiaction_filter);
        // Tapping the filter text opens the route filter dialog instead of the activity.
        notificationFilterText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNotificationFilter();
            }
        });

    }

    /**
     * The long toast's text grows to 18 for HD and 23 for tablet; tablet is checked last, so a
     * device with both flags gets 23. The casts assume the toast's view is a LinearLayout with the
     * text as its first child.
     */
    private void showToast(String message){
        
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        LinearLayout toastView = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastView.getChildAt(0);
        if (isHD) {
            toastTV.setTextSize(18);
        }
        if (isTablet) {
            toastTV.setTextSize(23);
        }
        toast.show();
        
    }
    
    
    // Map View setting
    private void setupMapView() {
            // Follows the same pattern as the notification toggle, except that prefMapView stores
            // the toggle state without inversion.
            mapViewRow = (TableRow) findViewById(R.id.tableRow5);
        
        if(isHdpi){
            mapViewRow.setPadding(0, 0, 0, 0);
            
            TableRow mapViewSettings = (TableRow) findViewById(R.id.tableRow4);
            
            LinearLayout settingCell = (LinearLayout) mapViewSettings.getChildAt(0);
            TextView settingText = (TextView)settingCell.getChildAt(0);
            settingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Unlike the notification section, the padding goes on the heading row itself, with a
            // 10px left inset.
            mapViewSettings.setPadding(10, 2, 0, 0);
            
            
            TextView label = (TextView) ((RelativeLayout) mapViewRow.getChildAt(0)).getChildAt(0);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        
        mapViewToggle = (ToggleButton) findViewById(R.id.toggleButton2);
        mapViewToggle.setText(null);
        mapViewToggle.setTextOn(null);
        mapViewToggle.setTextOff(null);
        
        mapViewToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mapViewToggle.setChecked(isChecked);
            if (mapViewToggle.isChecked()){
                mapViewToggle.setBackgroundResource(R.drawable.toggle_on);
                if(isHD || isTablet){
                    mapViewToggle.setBackgroundResource(R.drawable.toggle_on_hd);
                }
            }
            else{
                mapViewToggle.setBackgroundResource(R.drawable.toggle_off);
                if(isHD || isTablet){
                    mapViewToggle.setBackgroundResource(R.drawable.toggle_off_hd);
                }
                
            }
            // True means map view on; onResume reads it back unchanged.
            preferencesEditor.putBoolean("prefMapView", isChecked);
            preferencesEditor.commit();
         }
            
        });
        
        // Sets the first background here for the same reason as the notification toggle.
        if(mapViewToggle.isChecked()){
            mapViewToggle.setBackgroundResource(R.drawable.toggle_on);
            if(isHD || isTablet){
                mapViewToggle.setBackgroundResource(R.drawable.toggle_on_hd);
            }
        }else{
            mapViewToggle.setBackgroundResource(R.drawable.toggle_off);
            if(isHD || isTablet){
                mapViewToggle.setBackgroundResource(R.drawable.toggle_off_hd);
            }
        }
        
    }
    
    // Start Up View setting
    private void setupStartup() {
        // Fills the spinner from the start_up string array and stores the chosen position under
        // prefStartup.
        startupRow = (TableRow) findViewById(R.id.tableRow7);
        startupSpinner = (Spinner)findViewById(R.id.start_up_setting_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.start_up, R.layout.start_up_dropdown);
        adapter.setDropDownViewResource(R.layout.start_up_dropdown);
        
        if(isHdpi){
            startupRow.setPadding(0, 0, 0, 0);
            
            TableRow startupSettings = (TableRow) findViewById(R.id.tableRow6);
            
            LinearLayout settingCell = (LinearLayout) startupSettings.getChildAt(0);
            TextView settingText = (TextView)settingCell.getChildAt(0);
            settingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            startupSettings.setPadding(5, 2, 0, 0);
            
            RelativeLayout cell = (RelativeLayout) startupRow.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(0);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            
            // The spinner is taken as the cell's third child and given a 25px left margin, which
            // relies on the layout's child order.
            Spinner spinner = (Spinner) cell.getChildAt(2);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
            layoutParams.setMargins(25, 0, 0, 0);
            spinner.setLayoutParams(layoutParams);
           
          // Replaces the default adapter with one using the hdpi dropdown layout, so the adapter
          // set below depends on isHdpi.
          adapter = ArrayAdapter.createFromResource(
                    this, R.array.start_up, R.layout.start_up_dropdown_hdpi);
            adapter.setDropDownViewResource(R.layout.start_up_dropdown_hdpi);
          
          
        }
        
        startupSpinner.setAdapter(adapter);
        
        startupSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int pos, long id) {
                        // The position is saved as text, so position 2 becomes "2"; onResume
                        // parses it with Integer.valueOf, so it must stay a plain integer string.
                        preferencesEditor.putString("prefStartup", pos + "");
                        preferencesEditor.commit();

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

    }

    
    // Feedback setting
    private void setupFeedback() {
        
        // Tapping the row opens the dialog that asks which transit system to write to.
        feedbackRow = (TableRow) findViewById(R.id.tableRow10);
        
        feedbackRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFeedbackDialog();
            }
        });
        
        
        if(isHdpi){
            feedbackRow.setPadding(0, 0, 0, 0);
            
            RelativeLayout cell = (RelativeLayout) feedbackRow.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(0);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            
            // On hdpi the row below feedback, tableRow11, also loses its padding and gets 13sp
            // text.
            TableRow hiddenFeedback = (TableRow) findViewById(R.id.tableRow11);
            hiddenFeedback.setPadding(0, 0, 0, 0);
            RelativeLayout hiddenCell = (RelativeLayout) hiddenFeedback.getChildAt(0);
            TextView hiddenLabel = (TextView) hiddenCell.getChildAt(0);
            hiddenLabel.setPadding(0, 0, 0, 0);
            hiddenLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            
            
        }
    }

    
    // show Feedback setting pop up
    private void showFeedbackDialog() {
        // Reuses the notification layout with its checkbox hidden; the positive button writes to
        // UTS and the negative button to CAT.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppSettingActivity.this);
        
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.notification, (ViewGroup)findViewById(R.id.layout_root));
        //Hide the check box in this dialog
        CheckBox checkbox = (CheckBox)inflatedView.findViewById(R.id.checkBox1);
        checkbox.setVisibility(View.GONE);
        
        SpannableString titleSS = new SpannableString("Feedback");
        SpannableString detailSS = new SpannableString("Please select a transit system.");
        // The detail text is scaled by 1.2; on tablets further spans are laid over the title, the
        // detail and both button labels.
        detailSS.setSpan(new RelativeSizeSpan(1.2f), 0, detailSS.length(), 0);
        SpannableString utsSS = new SpannableString("UTS");
        SpannableString catSS = new SpannableString("CAT");
        TextView notificationView = (TextView)inflatedView.findViewById(R.id.txtMessage);
        if (isTablet) {
            titleSS.setSpan(new RelativeSizeSpan(1.4f), 0, titleSS.length(), 0);
            detailSS.setSpan(new RelativeSizeSpan(.9f), 0, detailSS.length(), 0);
            utsSS.setSpan(new RelativeSizeSpan(1.3f), 0, utsSS.length(), 0);
            catSS.setSpan(new RelativeSizeSpan(1.3f), 0, catSS.length(), 0);
        }
        notificationView.setText(detailSS);
        
        
        builder.setTitle(titleSS);
        builder.setView(inflatedView);
        
        // UTS
        builder.setPositiveButton(utsSS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Each button builds an email intent with a recipient and subject and aims it at
                // an explicit mail app activity by package and class name.
                Intent email = new Intent(Intent.ACTION_VIEW); 

                email.setType("plain/text");

                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@campus-bus.example"}); 
                email.putExtra(Intent.EXTRA_SUBJECT, "University Trasnsit System Comments"); 
                email.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                startActivity(email);
            }});
        
        // CAT
        builder.setNegativeButton(catSS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent email = new Intent(Intent.ACTION_VIEW); 

                email.setType("plain/text");

                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@city-bus.example"}); 
                email.putExtra(Intent.EXTRA_SUBJECT, "CAT Mobile Android App Comments"); 
                email.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                startActivity(email);
            }});
  
        // show() builds and displays the dialog itself, and the result of create() is not kept.
        builder.create();
        builder.show(); 
    }
    
    
    // show Notifications Filter setting pop up
    private void showNotificationFilter() {
        // Uses the "notificationFilter" key; on hdpi the first dialog is replaced by one using the
        // popup_hdpi layout.
        RouteFilterDialog dialog = new RouteFilterDialog(this, R.layout.popup,"notificationFilter", isHdpi, isTablet);
        
        if (isHdpi) {
            dialog = new RouteFilterDialog(this, R.layout.popup_hdpi,"notificationFilter", isHdpi, isTablet);
        }
        
        SpannableString ss = new SpannableString("Notifications Filters by Routes");
        // The title gets a 0.8 span, and on tablets a 1.3 span is added over the same range.
        ss.setSpan(new RelativeSizeSpan(.8f), 0, ss.length(), 0);
        if(isTablet){
            ss.setSpan(new RelativeSizeSpan(1.3f), 0, ss.length(), 0);
        }
        
        dialog.setTitle(ss);
        dialog.show();
    }


    @Override
    public void finish() {
    super.finish();
    // Ending the process after finish means every exit path here, the menu item or a second back
    // press, ends the whole app.
    android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    public void onBackPressed(){
        // The first press sets the flag, shows a toast and posts a reset 2000 ms later; a second
        // press inside that window exits. Presses 1.5 s apart exit, while presses 2.5 s apart only
        // show the toast again.
        if(backPressedOnce){
            finish();
            return;
        }
        else{
            backPressedOnce = true;
            showToast("Please Tap 'BACK' button again to exit");
            new Handler().postDelayed(new Runnable(){
                public void run() { backPressedOnce = false;}
            }, 2000);
        }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // entering activity
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The flags must be read before the setup methods below, which use them.
        isHdpi = intent.getBooleanExtra("isHdpi", false);
        isTablet = intent.getBooleanExtra("isTablet", false);
        isHD = intent.getBooleanExtra("isHD", false);
        setContentView(R.layout.activity_app_setting);
        

        titleView = (TextView) findViewById(R.id.textView1);
        // Starts at 25sp, then 21 for hdpi, 32 for HD and 40 for tablet; later checks win, so hdpi
        // plus tablet gives 40.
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

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The editor must exist before the setup methods attach listeners, since onResume's
        // setChecked calls can fire them.
        preferencesEditor = preferences.edit();
        
        
        // initialize settings
        setupNotifications();
        setupMapView();
        setupStartup();

        // tableRow9 is always hidden.
        hiddenRow = (TableRow) findViewById(R.id.tableRow9);
        hiddenRow.setVisibility(View.GONE);
        
        // feedback settings
        setupFeedback();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The exit item finishes and so kills the process; other items go to the superclass.
        boolean isConsumed = false;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_exit:
            finish();
            isConsumed = true;
            break;
        default:
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    /** Called when the activity is about to be paused. */
    @Override
    public void onPause(){
        super.onPause();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Restores stored settings each time the screen comes to the front. A toggle whose state
        // changes fires its listener, which commits the same value back: stored prefNotification
        // true unchecks the toggle, and the listener writes !false, which is true again.
        if(preferences != null){
            boolean isNotificationOn = preferences.getBoolean("prefNotification", false);
            notificationToggle.setChecked(!isNotificationOn);
            boolean isMapView = preferences.getBoolean("prefMapView", false);
            mapViewToggle.setChecked(isMapView);
            String startup = preferences.getString("prefStartup", "0");
            // The default "0" selects the first entry; a stored value that is not an integer
            // string would make Integer.valueOf throw.
            startupSpinner.setSelection(Integer.valueOf(startup));
        }
    }
}
