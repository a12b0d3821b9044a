/*
 * Opens GuidancePage with a stored call mode on a 480x800 mdpi screen and checks which image each
 * page shows by its drawable resource id. Arrows, the next and previous buttons and flings on the
 * image all move between the two pages of each mode. The arrows show only where a move is
 * possible, next on the last page stays there, and close or a pause finishes the activity.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.obmemex.mobile.ifmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import replacement.Host;

/** On a 480x800 screen (ratio 0.6) the guide shows its 800 images. */
@RunWith(Host.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GuidancePageTest {

	/**
	 * The mode is committed synchronously so it is in place before the activity is built and reads
	 * it.
	 */
	private static GuidancePage open(String mode) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE).edit()
				.putString("modeOfSelection", mode).commit();
		return Robolectric.buildActivity(GuidancePage.class).setup().get();
	}

	private static int page(GuidancePage guide) {
		// Pages are compared by the resource id the drawable was created from, not by the bitmap.
		return shadowOf(((ImageView) guide.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	private static void assertArrows(GuidancePage guide, int left, int right) {
		assertEquals(left, guide.findViewById(R.id.guidance_arrow_left).getVisibility());
		assertEquals(right, guide.findViewById(R.id.guidance_arrow_right).getVisibility());
	}

	@Test
	public void pagesOfEachMode() {
		GuidancePage guide = open("MODE_INTERNET_CALL");
		assertEquals(R.drawable.guidance_internet_call_800_1, page(guide));
		assertArrows(guide, View.INVISIBLE, View.VISIBLE);
		guide.findViewById(R.id.guidance_arrow_right).performClick();
		assertEquals(R.drawable.guidance_internet_call_800_2, page(guide));
		assertArrows(guide, View.VISIBLE, View.INVISIBLE);
		guide.findViewById(R.id.guidance_next).performClick();
		// Next on the last page stays on page 2.
		assertEquals(R.drawable.guidance_internet_call_800_2, page(guide));
		// A fling from 50 to 350 goes back a page, and one from 350 to 50 goes forward.
		TutorialActivityTest.fling(guide.findViewById(R.id.imageView1), 50, 350);
		assertEquals(R.drawable.guidance_internet_call_800_1, page(guide));
		assertArrows(guide, View.INVISIBLE, View.VISIBLE);
		TutorialActivityTest.fling(guide.findViewById(R.id.imageView1), 350, 50);
		assertEquals(R.drawable.guidance_internet_call_800_2, page(guide));
		guide.findViewById(R.id.guidance_arrow_left).performClick();
		assertEquals(R.drawable.guidance_internet_call_800_1, page(guide));
		guide.findViewById(R.id.btn_guidance_close).performClick();
		assertTrue(guide.isFinishing());

		guide = open("MODE_CALL_BACK");
		assertEquals(R.drawable.guidance_call_back_800_1, page(guide));
		guide.findViewById(R.id.guidance_next).performClick();
		assertEquals(R.drawable.guidance_call_back_800_2, page(guide));
		guide.findViewById(R.id.guidance_previous).performClick();
		assertEquals(R.drawable.guidance_call_back_800_1, page(guide));
	}

	@Test
	public void leavingClosesIt() {
		ActivityController<GuidancePage> controller = Robolectric.buildActivity(GuidancePage.class).setup();
		controller.pause();
		assertTrue(controller.get().isFinishing());
	}
}
