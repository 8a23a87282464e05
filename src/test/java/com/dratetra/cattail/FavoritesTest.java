/*
 * Checks the favorites tab end to end: stops seeded in the "stringStop" preference appear as rows,
 * tapping one jumps to the map tab, and each row's delete control removes that entry from the
 * stored string once confirmed. A second test drives the tab's menu to open help and to save this
 * tab as the startup tab. Both tests share the default preferences through the prefs field and
 * reach screens through the Device helpers.
 */
package com.dratetra.cattail;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratetra.cattail.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void favoritesListedOpenedOnMapAndDeleted() {
		// Each favorite is stored as "id,name" followed by the separator token, so two stops make
		// two such runs in one string.
		prefs.edit().putString("stringStop", "105,Preston Ave & 10th St<seperator>4000012,Rotunda<seperator>").commit();
		TapTestActivity main = Device.mainScreen();
		FavoriteActivity fav = (FavoriteActivity) Device.tab(main, 3);
		ViewGroup list = fav.findViewById(R.id.linearview);
		// Rows show the name and a bracketed number; the stop stored as 4000012 is shown as [12],
		// yet its row view id is the full stored id, as the click below relies on.
		assertTrue(Device.texts(list).containsAll(asList("Preston Ave & 10th St [105]", "Rotunda [12]")));
		Device.click(list.findViewById(4000012));
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals("Rotunda", ((TextView) main.getCurrentActivity().findViewById(R.id.txtStopName)).getText().toString());

		// Returns to tab 3 so the same list view is on screen again before the deletes.
		Device.tab(main, 3);
		for (int id : new int[] {4000012, 105}) {
			// Child 1 of each row is its delete control, and the confirm dialog's negative button
			// is the one that deletes, as the shrinking stored string shows.
			Device.click(((ViewGroup) list.findViewById(id)).getChildAt(1));
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(Device.texts(confirm).contains("Delete this stop from your favorites?"));
			Device.click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
			// Only after the first pass (4000012) does one entry remain, so the check is skipped
			// for 105.
			if (id > 105) assertEquals("105,Preston Ave & 10th St<seperator>", prefs.getString("stringStop", null));
		}
		// Deleting the last entry leaves an empty string rather than removing the key.
		assertEquals("", prefs.getString("stringStop", null));
		assertEquals(asList(fav.getString(R.string.no_favorite)), Device.texts(list));
	}

	@Test
	public void menuOpensHelpOnFavoritesPageAndSetsStartUp() {
		TapTestActivity main = Device.mainScreen();
		FavoriteActivity fav = (FavoriteActivity) Device.tab(main, 3);
		shadowOf(fav).clickMenuItem(R.id.action_help);
		Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The help screen is told which page to open through "startIndex", here the favorites
		// tab's index 3.
		assertEquals(3, help.getIntExtra("startIndex", 0));
		shadowOf(fav).clickMenuItem(R.id.action_setStartUp);
		assertEquals("3", prefs.getString("prefStartup", null));
		assertEquals("Startup Saved", ShadowToast.getTextOfLatestToast());
	}
}
