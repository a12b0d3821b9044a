/*
 * Shows a two-page guidance slideshow for the calling mode stored in preferences. Images are
 * chosen by index parity: internet-call mode uses 0 and 2, and any other mode uses 1 and 3. The
 * image size set is picked from the screen's width-to-height ratio. The next and previous buttons,
 * the arrows, and horizontal flings all move the index by two within its parity. The page closes
 * itself on the close button or whenever it is paused.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.util.Constants;

/**
 * A single onClick handles the close button, both text buttons and both arrows.
 */
public class GuidancePage extends Activity implements View.OnClickListener {

	/**
	 * Minimum fling travel in pixels.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Minimum fling speed in pixels per second along the swipe axis.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private ImageButton guidanceClose = null;
	private ImageView guidanceView = null;
	private Button nextButton = null;
	private Button previousButton = null;

	private ImageButton nextArrow = null;
	private ImageButton previousArrow = null;

	private SharedPreferences sp = null;
	private String currentMode = null;

	private int index = 0;
	/**
	 * With 3, the step-by-two guards keep index within 0..3.
	 */
	private int totalIndex = 3;

	/**
	 * Stays -1 until onCreate sets 0, 1 or 2; any other value leaves the image unchanged.
	 */
	private int screenRatioIndex = -1;

	private final GestureDetector gdt = new GestureDetector(
			new GestureListener());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidance_page);
		index = 0;

		screenRatioIndex = ratioOfDeviceScreen();
		// Getting Shared Preference Object
		sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
		// Missing or unknown modes fall back to "MODE_NONE", which is shown as the call-back set.
		currentMode = sp.getString("modeOfSelection", "MODE_NONE");

		guidanceClose = (ImageButton) findViewById(R.id.btn_guidance_close);
		guidanceClose.setOnClickListener(this);

		guidanceView = (ImageView) findViewById(R.id.imageView1);

		if (currentMode.equalsIgnoreCase("MODE_INTERNET_CALL")) {
			if (!Constants.release)
				Log.d("IFMC", "Mode in Internet Call");

			index = 0;
			setImageResourceInImageView(index);
		} else {
			// 3 - 2 = 1, the first page of the odd, call-back set.
			index = totalIndex - 2;
			setImageResourceInImageView(index);
		}

		// get button and add listener
		nextButton = (Button) findViewById(R.id.guidance_next);
		nextButton.setOnClickListener(this);
		previousButton = (Button) findViewById(R.id.guidance_previous);
		previousButton.setOnClickListener(this);

		nextArrow = (ImageButton) findViewById(R.id.guidance_arrow_right);
		nextArrow.setOnClickListener(this);

		previousArrow = (ImageButton) findViewById(R.id.guidance_arrow_left);
		previousArrow.setOnClickListener(this);
		// The first page has no earlier page, so only the right arrow starts visible; the text
		// buttons are not toggled.
		previousArrow.setVisibility(View.INVISIBLE);

		guidanceView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gdt.onTouchEvent(event);
				// Returning true keeps receiving the whole touch sequence, which the detector
				// needs to see a fling.
				return true;
			}

		});

	}

	/**
	 * Maps screenRatioIndex (0, 1 or 2 for the 640, 720 or 800 image sets) and ImageIndex to a
	 * drawable. Indexes 0 and 1 are first pages, 2 and 3 second pages, even for internet call and
	 * odd for call back. Indexes outside 0..3 change nothing.
	 */
	public void setImageResourceInImageView(int ImageIndex) {
		if (!Constants.release) {
			Log.d("IFMC", "Ratio is in range " + screenRatioIndex);
		}
		if (!Constants.release) {
			Log.d("IFMC", "Image Index is " + ImageIndex);
		}
		if (screenRatioIndex == 0) {
			if (ImageIndex == 0) {
				guidanceView
						.setImageResource(R.drawable.guidance_internet_call_640_1);
			} else if (ImageIndex == 1) {
				guidanceView.setImageResource(R.drawable.guidance_call_back_640_1);
			} else if (ImageIndex == 2) {
				guidanceView
						.setImageResource(R.drawable.guidance_internet_call_640_2);

			} else if (ImageIndex == 3) {

				guidanceView.setImageResource(R.drawable.guidance_call_back_640_2);
			}
		} else if (screenRatioIndex == 1) {
			if (ImageIndex == 0) {
				guidanceView
						.setImageResource(R.drawable.guidance_internet_call_720_1);
			} else if (ImageIndex == 1) {
				guidanceView.setImageResource(R.drawable.guidance_call_back_720_1);
			} else if (ImageIndex == 2) {
				guidanceView
						.setImageResource(R.drawable.guidance_internet_call_720_2);
			} else if (ImageIndex == 3) {

				guidanceView.setImageResource(R.drawable.guidance_call_back_720_2);
			}
		} else if (screenRatioIndex == 2) {
			if (ImageIndex == 0) {

				guidanceView
						.setImageResource(R.drawable.guidance_internet_call_800_1);
			} else if (ImageIndex == 1) {

				guidanceView.setImageResource(R.drawable.guidance_call_back_800_1);
			} else if (ImageIndex == 2) {

				guidanceView
						.setImageResource(R.drawable.guidance_internet_call_800_2);
			} else if (ImageIndex == 3) {

				guidanceView.setImageResource(R.drawable.guidance_call_back_800_2);
			}
		}

	}

	private int ratioOfDeviceScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		if (!Constants.release) {
			Log.d("IFMC", "Screen Height is = " + height);
		}
		if (!Constants.release) {
			Log.d("IFMC", "Screen width is = " + width);
		}

		// Example: 480x800 gives 0.6, which is at or below 0.60 and so range 2; 540x800 gives
		// 0.675, range 1; 480x640 gives 0.75, range 0. Landscape ratios above 1 also give 0.
		double ratio = (double) width / (double) height;
		if (!Constants.release) {
			Log.d("IFMC", "Screen Ratio is = " + ratio);
		}

		if (ratio >= 0.75) {
			if (!Constants.release) {
				Log.d("IFMC", "Ratio is in range 0");
			}
			return 0;
		} else if (ratio <= 0.60) {
			if (!Constants.release) {
				Log.d("IFMC", "Ratio is in range 2");
			}
			return 2;

		} else {
			if (!Constants.release) {
				Log.d("IFMC", "Ratio is in range 1");
			}
			return 1;

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_guidance_close:
			finish();
			break;
		case R.id.guidance_previous:
			// Only second pages (2 or 3) can go back, and each lands on its own mode's first page:
			// 2 to 0, 3 to 1.
			if (index > 1) {
				index = index - 2;
				setImageResourceInImageView(index);
				nextArrow.setVisibility(View.VISIBLE);
				previousArrow.setVisibility(View.INVISIBLE);

			}
			if (!Constants.release)
				Log.d("IFMC", "current Index = " + index);
			break;
		case R.id.guidance_next:
			// Only first pages (0 or 1) advance, since totalIndex - 1 is 2: 0 to 2, 1 to 3.
			if (index < totalIndex - 1) {
				index = index + 2;
				setImageResourceInImageView(index);
				nextArrow.setVisibility(View.INVISIBLE);
				previousArrow.setVisibility(View.VISIBLE);
			}
			if (!Constants.release)
				Log.d("IFMC", "current Index = " + index);
			break;
		// Same step as the next button.
		case R.id.guidance_arrow_right:
			if (index < totalIndex - 1) {
				index = index + 2;
				setImageResourceInImageView(index);
				nextArrow.setVisibility(View.INVISIBLE);
				previousArrow.setVisibility(View.VISIBLE);

			}
			if (!Constants.release)
				Log.d("IFMC", "Next Arrow current Index = " + index);

			break;
		// Same step as the previous button.
		case R.id.guidance_arrow_left:
			if (index > 1) {
				index = index - 2;
				setImageResourceInImageView(index);
				nextArrow.setVisibility(View.VISIBLE);
				previousArrow.setVisibility(View.INVISIBLE);

			}
			if (!Constants.release)
				Log.d("IFMC", "Previous Arrow current Index = " + index);

			break;
		default:
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means leaving the screen for any reason closes it, so it does not
		// stay in the back stack.
		finish();
	}

	/**
	 * Turns horizontal flings into page changes.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Leftward travel over 120 px at more than 200 px/s counts as "next".
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// right to left swipe
				if (!Constants.release)
					Log.d("IFMC", "Right to left");

				if (index < totalIndex - 1) {
					index = index + 2;
					setImageResourceInImageView(index);
					nextArrow.setVisibility(View.INVISIBLE);
					previousArrow.setVisibility(View.VISIBLE);

				}

				// Each branch returns false, but the touch listener reports the event consumed
				// regardless.
				return false;

			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// left to right swipe
				if (!Constants.release)
					Log.d("IFMC", "Left to right");
				// Same guard as the previous button: only indexes 2 and 3 step back.
				if (index > 1) {
					index = index - 2;
					setImageResourceInImageView(index);
					nextArrow.setVisibility(View.VISIBLE);
					previousArrow.setVisibility(View.INVISIBLE);

				}

				return false;
			} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				// bottom to top swipe
				return false;
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				// top to bottom swipe
				return false;

			}
			// Vertical flings and short or slow flings change nothing.
			return false;
		}

	}
}
