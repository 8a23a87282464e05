/*
 * Shows a six-page help screen in a ViewFlipper, with a swipe left to go forward and a swipe right
 * to go back. onTouchEvent records the press position in touchStartX and compares it with the
 * release position. It then calls showNextPage or showPreviousPage, which set the slide
 * animations, change the displayed child and update the "HELP (n/6)" title. Moving forward from
 * the last page closes the activity. Display flags from the intent choose which variant of the
 * help image is shown.
 */
package com.dratetra.cattail.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dratetra.cattail.R;

public class HelpActivity extends Activity {

	private TextView titleText;
	/**
	 * X position of the last ACTION_DOWN, kept until the matching ACTION_UP.
	 */
	private float touchStartX;
	private ViewFlipper flipper;
	private ImageView helpImage;

	private boolean hdpiMode;
	private boolean tabletMode;
	private boolean hdMode;
	private int startIndex;

	/**
	 * The in and out animations are set before the child changes so that the switch uses them. The
	 * switch runs on the current child index 0 to 5, and from index 5 the activity finishes.
	 */
	private void showNextPage() {

		flipper.setInAnimation(slideInFromRight());
		flipper.setOutAnimation(slideOutToLeft());

		switch (flipper.getDisplayedChild()) {

		case 0:
			flipper.setDisplayedChild(1);
			titleText.setText("HELP (2/6)");
			helpImage.setBackgroundResource(R.drawable.si_left_right);

			if (tabletMode) {
				helpImage.setBackgroundResource(R.drawable.si_left_right_t);
			}
			// hd is checked after tablet, so when both flags are set the hd image wins.
			if (hdMode) {
				helpImage.setBackgroundResource(R.drawable.si_left_right_hd);
			}

			break;

		case 1:
			flipper.setDisplayedChild(2);
			titleText.setText("HELP (3/6)");
			break;

		case 2:
			flipper.setDisplayedChild(3);
			titleText.setText("HELP (4/6)");
			break;

		case 3:
			flipper.setDisplayedChild(4);
			titleText.setText("HELP (5/6)");
			break;

		case 4:
			flipper.setDisplayedChild(5);
			titleText.setText("HELP (6/6)");
			break;

		case 5:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Mirrors showNextPage with right-moving slides; index 0 falls through to default and nothing
	 * changes.
	 */
	private void showPreviousPage() {

		flipper.setInAnimation(slideInFromLeft());
		flipper.setOutAnimation(slideOutToRight());

		switch (flipper.getDisplayedChild()) {

		case 1:
			flipper.setDisplayedChild(0);

			// Page 1 carries a ": MAP" suffix in its title here.
			titleText.setText("HELP (1/6) : MAP");
			helpImage.setBackgroundResource(R.drawable.si_right);

			if (tabletMode) {
				helpImage.setBackgroundResource(R.drawable.si_right_t);
			}
			if (hdMode) {
				helpImage.setBackgroundResource(R.drawable.si_right_hd);
			}

			break;

		case 2:
			
			flipper.setDisplayedChild(1);
			titleText.setText("HELP (2/6)");
			helpImage.setBackgroundResource(R.drawable.si_left_right);

			if (tabletMode) {
				helpImage.setBackgroundResource(R.drawable.si_left_right_t);
			}
			if (hdMode) {
				helpImage.setBackgroundResource(R.drawable.si_left_right_hd);
			}

			break;

		case 3:
			flipper.setDisplayedChild(2);
			titleText.setText("HELP (3/6)");
			break;

		case 4:
			flipper.setDisplayedChild(3);
			titleText.setText("HELP (4/6)");
			break;

		case 5:
			flipper.setDisplayedChild(4);
			titleText.setText("HELP (5/6)");
			break;

		default:
			break;
		}
	}

	private Animation slideInFromRight() {

		// RELATIVE_TO_PARENT 1.0 is one parent width, so the page starts a full width to the right
		// and slides to its place in 280 ms, speeding up as it goes.
		TranslateAnimation slideInFromRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideInFromRight.setDuration(280);
		slideInFromRight
				.setInterpolator(new AccelerateInterpolator());

		return slideInFromRight;
	}

	private Animation slideOutToRight() {

		// Moves the outgoing page from its place to one parent width to the right.
		TranslateAnimation slideOutToRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideOutToRight.setDuration(280);
		slideOutToRight
				.setInterpolator(new AccelerateInterpolator());

		return slideOutToRight;
	}

	private Animation slideInFromLeft() {

		// Starts one parent width to the left and ends in place.
		TranslateAnimation slideInFromLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideInFromLeft.setDuration(280);
		slideInFromLeft
				.setInterpolator(new AccelerateInterpolator());

		return slideInFromLeft;
	}

	private Animation slideOutToLeft() {

		// Moves the outgoing page one parent width to the left.
		TranslateAnimation slideOutToLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideOutToLeft.setDuration(280);
		slideOutToLeft
				.setInterpolator(new AccelerateInterpolator());

		return slideOutToLeft;
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		hdpiMode = i.getBooleanExtra("isHdpi", false);
		hdMode = i.getBooleanExtra("isHD", false);
		tabletMode = i.getBooleanExtra("isTablet", false);
		// Defaults to 0 when the launcher passes no start index.
		startIndex = i.getIntExtra("startIndex", 0);

		setContentView(R.layout.activity_help);

		titleText = (TextView) findViewById(R.id.textView1);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
		// The screen always opens on page 1, whose title is set here.
		titleText.setText("HELP (1/6)");

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Padding is in pixels: 40 at the sides and bottom and 10 at the top.
		flipper.setPadding(40, 10, 40, 40);
		helpImage = (ImageView) findViewById(R.id.imageView1);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;

		switch (item.getItemId()) {

		case R.id.action_exit:
			finish();
			break;

		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}

		return processed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchEvent) {

		switch (touchEvent.getAction()) {

		case MotionEvent.ACTION_DOWN:
			touchStartX = touchEvent.getX();
			break;

		case MotionEvent.ACTION_UP:
			float currentX = touchEvent.getX();

			// A release more than 15 px right of the press goes back. For example, a press at 100
			// and a release at 120 goes back; a tap or a short drag changes nothing.
			if (touchStartX < currentX - 15) {

				// already on the first page: nothing to go back to
				if (flipper.getDisplayedChild() == 0) {
				} else {

					showPreviousPage();
				}
			}

			// A release more than 15 px left of the press goes forward; for example, a press at
			// 200 and a release at 150 gives 200 > 165, so the next page shows.
			if (touchStartX > currentX + 15) {
				showNextPage();
			}

			break;
		}

		// Every touch is reported as not consumed.
		return false;
	}
}
