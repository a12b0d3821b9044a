/*
 * Drives TutorialActivity under Robolectric. Pages change by the next and previous buttons and by
 * horizontal flings, and the test reads each page back from the resource the tutorial image was
 * created from. It also checks the skip button's confirmation dialog and the activity each of its
 * two buttons starts. The skip test sets the static TutorialActivity.addAndBackToKeypad, so
 * tearDown resets it after each test.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.Host;

@RunWith(Host.class)
public class TutorialActivityTest {

	@After
	public void tearDown() {
		// The flag is static, so it outlives the activity; without this reset the value set by the
		// positive-button path would carry into any later test in the same run.
		TutorialActivity.addAndBackToKeypad = false;
	}

	/**
	 * Finds the current page from the drawable resource the ImageView shows, e.g.
	 * R.drawable.tutorial_3 on the third page; Robolectric's shadow keeps the id the drawable was
	 * created from.
	 */
	private static int page(TutorialActivity tutorial) {
		ImageView image = tutorial.findViewById(R.id.tutorial_imgs);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** A horizontal fling of 300 px in 100 ms across the image. */
	static void fling(View view, float fromX, float toX) {
		// All three events share the same downTime so the view treats them as one gesture. Event
		// times 0, 50 and 100 ms after it set the speed, and y stays at 200 so only x moves.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void fourteenPagesByButtonsAndFlings() {
		// Opened with FROM=MORE, which the next assertion shows hides the skip button.
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
				new Intent().putExtra("FROM", "MORE")).setup().get();
		assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_skip).getVisibility());
		assertEquals(R.drawable.tutorial_1, page(tutorial));
		// Previous on the first page stays on page 1, so the lower bound holds.
		tutorial.findViewById(R.id.tutorial_previous).performClick();
		assertEquals(R.drawable.tutorial_1, page(tutorial));
		// Fourteen clicks from page 1 would reach page 15 without a limit, so the assertion after
		// the loop checks the upper bound of 14.
		for (int i = 0; i < 14; i++) {
			tutorial.findViewById(R.id.tutorial_next).performClick();
		}
		assertEquals(R.drawable.tutorial_14, page(tutorial));
		View image = tutorial.findViewById(R.id.tutorial_imgs);
		// A left-to-right swipe (x 50 to 350) goes back one page and a right-to-left one goes
		// forward. The second forward fling from page 14 stays on 14.
		fling(image, 50, 350);
		assertEquals(R.drawable.tutorial_13, page(tutorial));
		fling(image, 350, 50);
		fling(image, 350, 50);
		assertEquals(R.drawable.tutorial_14, page(tutorial));
		tutorial.findViewById(R.id.tutorial_previous).performClick();
		assertEquals(R.drawable.tutorial_13, page(tutorial));
	}

	@Test
	public void skipOffersToAddAnOverseasNumber() {
		// Built without the FROM extra, so the skip button is available.
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		tutorial.findViewById(R.id.tutorial_skip).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tutorial.getString(R.string.add_oversea_phone_no_confirm_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so work posted by the dialog button runs before the started
		// activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PhoneNoAddActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		// The positive answer opens PhoneNoAddActivity, sets the static flag and finishes the
		// tutorial.
		assertTrue(TutorialActivity.addAndBackToKeypad && tutorial.isFinishing());

		// Uses a fresh activity because the first one is finishing; the negative answer leads to
		// IFMCMainTabActivity instead.
		tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		tutorial.findViewById(R.id.tutorial_skip).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IFMCMainTabActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}
}
