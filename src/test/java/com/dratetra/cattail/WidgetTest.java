/*
 * Drives the home-screen widget end to end under Robolectric. It builds the widget from its
 * layout, checks its two labels and taps its button, then checks that the started intent targets
 * FavoriteActivity with the isWidget flag set. That same intent then launches the activity over
 * one stored favorite stop, and tapping that stop's row must show the loading toast followed by
 * the no-ETA toast.
 */
package com.dratetra.cattail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratetra.cattail.view.CatchTheCatWidget;
import com.dratetra.cattail.view.FavoriteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void widgetTapOpensFavoritesWhereATapFetchesArrivals() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// createWidget inflates the layout for the provider and returns a widget id, which
		// getViewFor turns into the view.
		View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(CatchTheCatWidget.class, R.layout.catch_the_cat_widget));
		assertEquals("FAVORITES", ((TextView) widget.findViewById(R.id.button1)).getText().toString());
		assertEquals("Bus arrivals at your stops", ((TextView) widget.findViewById(R.id.textView1)).getText().toString());
		Device.click(widget.findViewById(R.id.button1));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), intent.getComponent().getClassName());
		// The default of false makes this fail when the extra is absent.
		assertTrue(intent.getBooleanExtra("isWidget", false));

		Device.storeDownloads(app);
		// Both stores happen before the activity is built so its setup finds stop 105; the value
		// holds the number, the name and the seperator marker.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stringStop", "105,Preston Ave & 10th St<seperator>").commit();
		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
		ViewGroup row = fav.findViewById(105);
		// Before the tap, the row's second child is hidden.
		assertEquals(View.INVISIBLE, row.getChildAt(1).getVisibility());
		row.performClick();
		Device.settle();
		// showedToast searches every toast shown, double space included, while the next line
		// checks only the last one.
		assertTrue(ShadowToast.showedToast("Loading bus arrival(s) for stop 105  please wait..."));
		assertEquals("Sorry, ETA is not available at this time", ShadowToast.getTextOfLatestToast());
	}
}
