/*
 * Drives the find tab's search form: a stop number goes in editText1 and a name in editText2, and
 * button2, button3 or the keyboard's done action runs the search. Results fill R.id.linearview,
 * one row per match each followed by a blank spacer row, and tapping a match switches to the map
 * tab. The search and text helpers read the find field, so it must be set from Device.tab before
 * either is used. The last test walks every menu item.
 */
package com.dratetra.cattail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratetra.cattail.view.FindActivity;
import com.dratetra.cattail.view.HelpActivity;
import com.dratetra.cattail.view.NotificationActivity;
import com.dratetra.cattail.view.TapTestActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

	private FindActivity find;

	/**
	 * Sets both fields before clicking so each search sees exactly the given pair; an empty string
	 * clears a value left from an earlier call.
	 */
	private void search(String number, String name, int button) {
		((EditText) find.findViewById(R.id.editText1)).setText(number);
		((EditText) find.findViewById(R.id.editText2)).setText(name);
		Device.click(find.findViewById(button));
	}

	private String text(int id) {
		return find.getString(id);
	}

	@Test
	public void uvaNameSearchListsMatchesAndTapOpensStopOnMap() {
		TapTestActivity main = Device.mainScreen();
		find = (FindActivity) Device.tab(main, 1);
		// "al" matches Alderman, University Hall and Medical Center, so name matching ignores case
		// and looks anywhere in the name.
		search("", "al", R.id.button3);
		LinearLayout list = find.findViewById(R.id.linearview);
		// Three matches give six children because each match is followed by a five-space spacer
		// row.
		assertEquals(Arrays.asList("Alderman Library [15]", "     ", "University Hall [21]", "     ", "Medical Center [33]", "     "),
				Device.texts(list));
		// Child 2 is the second match, University Hall, since child 1 is the spacer after the
		// first.
		Device.click(list.getChildAt(2));
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals("University Hall", ((TextView) main.getCurrentActivity().findViewById(R.id.txtStopName)).getText().toString());
	}

	@Test
	public void searchRules() {
		find = (FindActivity) Device.tab(Device.mainScreen(), 1);
		// With a number present the number is what gets searched: 999 with the name "Main" still
		// reports no stop-number match.
		search("999", "Main", R.id.button2);
		assertEquals(text(R.string.no_match_stopnum), ShadowToast.getTextOfLatestToast());
		// The next expected toast has the same text, so the reset is needed to tell a fresh toast
		// from the previous one.
		ShadowToast.reset();
		search("99999999999", "", R.id.button3);
		assertEquals(text(R.string.no_match_stopnum), ShadowToast.getTextOfLatestToast());
		// A name of only spaces counts as no name at all.
		search("", "   ", R.id.button2);
		assertEquals(text(R.string.no_name_or_number), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		search("", "", R.id.button3);
		assertEquals(text(R.string.no_name_or_number), ShadowToast.getTextOfLatestToast());
		// Button2 finds no stop named Rotunda, so the name-mismatch message is shown.
		search("", "Rotunda", R.id.button2);
		assertEquals(text(R.string.no_match_stopname), ShadowToast.getTextOfLatestToast());

		EditText name = find.findViewById(R.id.editText2);
		name.setText("main");
		// The done action searches by name without any button click; "main" gives three matches,
		// six rows with spacers.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		LinearLayout list = find.findViewById(R.id.linearview);
		assertEquals("E Main St & 5th St [101]", Device.texts(list).get(0));
		assertEquals(6, list.getChildCount());

		// button1 empties both fields and the results list.
		Device.click(find.findViewById(R.id.button1));
		assertEquals("", name.getText().toString());
		assertEquals("", ((EditText) find.findViewById(R.id.editText1)).getText().toString());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void menu() {
		TapTestActivity main = Device.mainScreen();
		find = (FindActivity) Device.tab(main, 1);
		shadowOf(find).clickMenuItem(R.id.action_setStartUp);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("prefStartup", ""));
		assertEquals("Startup Saved", ShadowToast.getTextOfLatestToast());

		shadowOf(find).clickMenuItem(R.id.action_help);
		Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(1, help.getIntExtra("startIndex", 0));
		shadowOf(find).clickMenuItem(R.id.action_viewNotifications);
		assertEquals(NotificationActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		shadowOf(find).clickMenuItem(R.id.action_settings);
		// The settings item moves the tab host to tab 4.
		assertEquals(4, main.getTabHost().getCurrentTab());
		shadowOf(find).clickMenuItem(R.id.action_exit);
		// Exit kills the process, which Robolectric records in ShadowProcess rather than carrying
		// out.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
