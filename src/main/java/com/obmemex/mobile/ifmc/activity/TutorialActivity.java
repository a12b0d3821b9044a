/*
 * Steps through 14 tutorial images, using previous and next buttons or horizontal flings on the
 * image. All of these share currentImgIndex. The skip button asks whether to add an overseas phone
 * number: "yes" opens the add screen and sets addAndBackToKeypad, "no" opens the main tabs, and
 * either answer closes the tutorial. When the activity is launched with FROM set to "MORE", skip
 * is hidden.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;

public class TutorialActivity extends Activity {

	private ImageView tutorialImgs;
	private Button previous;
	private Button next;
	private Button skip;
	/**
	 * Index into imgIds. Every handler keeps it between 0 and imgIds.length - 1, so navigation
	 * stops at both ends instead of wrapping.
	 */
	private int currentImgIndex;
	private int[] imgIds;
	/**
	 * Pixel distance a fling must cover; the velocity threshold is in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Public static flag set true only when the user picks "yes" from skip; it is never reset
	 * here.
	 */
	public static Boolean addAndBackToKeypad = false;
	
    /**
     * Built when the activity is constructed, and fed only by the image's touch listener.
     */
    private final GestureDetector gdt = new GestureDetector(new GestureListener());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.hideTitle(this);
		setContentView(R.layout.tutorial);
		tutorialImgs = (ImageView) findViewById(R.id.tutorial_imgs);
		previous = (Button) findViewById(R.id.tutorial_previous);
		next = (Button) findViewById(R.id.tutorial_next);
		skip = (Button) findViewById(R.id.tutorial_skip);
		imgIds = new int[] {
				R.drawable.tutorial_1, R.drawable.tutorial_2,
				R.drawable.tutorial_3, R.drawable.tutorial_4,
				R.drawable.tutorial_5, R.drawable.tutorial_6,
				R.drawable.tutorial_7, R.drawable.tutorial_8,
				R.drawable.tutorial_9, R.drawable.tutorial_10,
				R.drawable.tutorial_11, R.drawable.tutorial_12,
				R.drawable.tutorial_13, R.drawable.tutorial_14};
		
		tutorialImgs.setImageResource(imgIds[0]);
		currentImgIndex = 0;
		
		String intentFrom = getIntent().getStringExtra("FROM");
		
		// The null/empty check comes first, so a missing extra, or any value other than "MORE",
		// shows skip.
		if(!AppUtil.isNullOrEmpty(intentFrom) && intentFrom.equals("MORE")){
			skip.setVisibility(View.GONE);
		}else{
			skip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					new AlertDialog.Builder(TutorialActivity.this)
							.setMessage(R.string.add_oversea_phone_no_confirm_msg)

							.setPositiveButton(R.string.common_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											startActivity(new Intent(
													TutorialActivity.this,
													PhoneNoAddActivity.class));
											addAndBackToKeypad = true;
											finish();
										}
									})

							.setNegativeButton(R.string.common_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											startActivity(new Intent(
													TutorialActivity.this,
													IFMCMainTabActivity.class));
											finish();
										}
									}).show();

				}
			});
		}
		
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At the first image the previous button does nothing.
				if(currentImgIndex > 0){
					currentImgIndex--;
					tutorialImgs.setImageResource(imgIds[currentImgIndex]);
				}
			}
		});
		
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At index 13, the last of 14 images, the next button does nothing.
				if(currentImgIndex < (imgIds.length - 1)){
					currentImgIndex++;
					tutorialImgs.setImageResource(imgIds[currentImgIndex]);
				}
			}
		});
		
		tutorialImgs.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the down event too. Without it the view would not
                // receive the move and up events, and the detector could not recognize a fling.
                gdt.onTouchEvent(event);
                return true;
            }
        });
		
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Example: a finger moving from x=400 to x=250 covers 150 > 120. At velocityX -500,
			// with |−500| > 200, the tutorial advances one image. A 100-pixel swipe is ignored.
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            if(!Constants.release)Log.d("IFMC", "Right to left");
	            if(currentImgIndex < (imgIds.length - 1)){
	            	currentImgIndex++;
	            	// The animation is set before the image changes, so the new image slides in.
	            	tutorialImgs.setAnimation(AnimationUtils.loadAnimation(TutorialActivity.this, R.anim.slide_in_right));
					tutorialImgs.setImageResource(imgIds[currentImgIndex]);
				}
	            return false;
	        }  
	        else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	if(!Constants.release)Log.d("IFMC", "Left to right");
	        	if(currentImgIndex > 0){
					currentImgIndex--;
					// The backward slide uses the platform's slide_in_left, while the forward
					// slide uses the app's own slide_in_right.
					tutorialImgs.setAnimation(AnimationUtils.loadAnimation(TutorialActivity.this, android.R.anim.slide_in_left));
					tutorialImgs.setImageResource(imgIds[currentImgIndex]);
				}
	            return false;
	        }
	        else if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            return false;
	        }  
	        else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            return false;
	        }
			// Every branch returns false.
			return false;
		}
	}
}
