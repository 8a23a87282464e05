/*
 * Follows one stop across tabs: a number search on the find tab shows it on the map tab, the
 * favorite button stores it once, the favorites tab lists it, and the directions button carries it
 * to tab 2 as a fixed destination. The map reference is kept across tab switches and reused after
 * returning to tab 0.
 */
package com.dratetra.cattail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratetra.cattail.view.FavoriteActivity;
import com.dratetra.cattail.view.FindActivity;
import com.dratetra.cattail.view.MapActivity;
import com.dratetra.cattail.view.TapTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

	@Test
	public void stopFromFindIsShownAddedToFavoritesAndTakenToDirections() {
		TapTestActivity main = Device.mainScreen();
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.tabs).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.txtLoadingMap).getVisibility());

		FindActivity find = (FindActivity) Device.tab(main, 1);
		((EditText) find.findViewById(R.id.editText1)).setText("105");
		// button2 searches by number and switches back to the map tab.
		Device.click(find.findViewById(R.id.button2));
		assertEquals(0, main.getTabHost().getCurrentTab());
		MapActivity map = (MapActivity) main.getCurrentActivity();
		assertEquals("Preston Ave & 10th St", ((TextView) map.findViewById(R.id.txtStopName)).getText().toString());
		assertEquals("Stop# : 105", ((TextView) map.findViewById(R.id.txtStopNumber)).getText().toString());

		Device.click(map.findViewById(R.id.btnFavorite));
		// The second press finds the stop already stored, shows a toast and leaves a single entry
		// in "stringStop".
		Device.click(map.findViewById(R.id.btnFavorite));
		assertEquals("Preston Ave & 10th St is already a favorite", ShadowToast.getTextOfLatestToast());
		assertEquals("105,Preston Ave & 10th St<seperator>",
				PreferenceManager.getDefaultSharedPreferences(main).getString("stringStop", ""));
		FavoriteActivity favorites = (FavoriteActivity) Device.tab(main, 3);
		assertTrue(Device.texts(favorites.findViewById(R.id.linearview)).contains("Preston Ave & 10th St [105]"));

		Device.tab(main, 0);
		Device.click(map.findViewById(R.id.btnDirections));
		assertEquals(2, main.getTabHost().getCurrentTab());
		EditText to = main.getCurrentActivity().findViewById(R.id.editText2);
		assertEquals("Preston Ave & 10th St", to.getText().toString());
		// The destination is filled from the map's stop and locked against editing.
		assertFalse(to.isEnabled());
	}
}
