/*
 * Home screen widget provider that, on each update, gives every widget instance a tap action
 * opening FavoriteActivity in a new task with an isWidget extra.
 */
package com.dratetra.cattail.view;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dratetra.cattail.R;

/**
 * Provides an android widget that launches the favorites panel
 */
public class CatchTheCatWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Intent intent = null;
            
            try
            {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("isWidget", true);
                // setFlags replaces the flags added just above, so the intent keeps only NEW_TASK
                // and CLEAR_TOP.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(new ComponentName("com.dratetra.cattail", "com.dratetra.cattail.view.FavoriteActivity"));
                
                // Request code 0 and identical intents mean every widget instance shares one
                // PendingIntent.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
                
                RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.catch_the_cat_widget);
                
                // The button and the text both launch the same activity.
                widgetView.setOnClickPendingIntent(R.id.button1, pIntent);
                widgetView.setOnClickPendingIntent(R.id.textView1, pIntent);
                appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            }
            catch (ActivityNotFoundException e)
            {
                // If an ActivityNotFoundException is caught, a short toast is shown and the loop
                // moves on to the next widget id.
                Toast.makeText(context.getApplicationContext(),
                        "There was a problem loading the Widget: ",
                        Toast.LENGTH_SHORT).show();
            }
        }
        
        
    
    }
    
}
