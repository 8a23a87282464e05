/*
 * Pages the help screen with simulated horizontal swipes and reads its "HELP (n/6)" title after
 * each. A drop in x moves forward, a rise moves back, and a forward swipe past the last page
 * closes the screen.
 */
package com.dratetra.cattail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dratetra.cattail.view.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Down and up events 10 ms apart at the same height, so each call is a purely horizontal
	 * gesture of toX minus fromX pixels.
	 */
	private void swipe(HelpActivity help, float fromX, float toX) {
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		help.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void swipesPageThroughSixPagesAndForwardFromTheLastCloses() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("startIndex", 1)).setup().get();
		TextView title = help.findViewById(R.id.textView1);
		assertEquals("HELP (1/6)", title.getText().toString());
		// A backward swipe on the first page leaves the title unchanged.
		swipe(help, 100, 200);
		assertEquals("HELP (1/6)", title.getText().toString());
		for (int page = 2; page <= 6; page++) {
			swipe(help, 250, 50);
			assertEquals("HELP (" + page + "/6)", title.getText().toString());
		}
		// Moves of 0 and 5 pixels are too short to count as a swipe, so the page stays at 6.
		swipe(help, 100, 100);
		swipe(help, 100, 95);
		assertEquals("HELP (6/6)", title.getText().toString());
		for (int page = 5; page >= 1; page--) swipe(help, 50, 250);
		assertEquals("HELP (1/6) : MAP", title.getText().toString());
		// Six forward swipes from page 1: five reach page 6 and the sixth closes the screen.
		for (int page = 2; page <= 7; page++) swipe(help, 250, 50);
		assertTrue(help.isFinishing());
	}
}
