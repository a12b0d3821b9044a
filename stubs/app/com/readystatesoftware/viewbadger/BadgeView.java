/*
 * Wraps the target, or tab index of a TabWidget, in a FrameLayout in its parent and lays a hidden
 * rounded red label over it; show sets the label's gravity from the chosen position, and its
 * margins, then shows it.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Stand-in for android-viewbadger's BadgeView (not served by the registries used here): a small
 * label shown over a target view, or over tab number index of a TabWidget. The target is wrapped in
 * a FrameLayout in its parent, with the label (hidden until show) laid over it at the chosen
 * corner and margins.
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;
	private int horizontalMargin;
	private int verticalMargin;

	public BadgeView(Context context, View target, int index) {
		super(context);
		View anchor = target instanceof TabWidget ? ((TabWidget) target).getChildTabViewAt(index) : target;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (5 * density);
		setPadding(pad, 0, pad, 0);
		setTextColor(Color.WHITE);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.rgb(0xCC, 0x00, 0x00));
		background.setCornerRadius(8 * density);
		setBackground(background);
		setVisibility(View.GONE);
		if (anchor != null && anchor.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) anchor.getParent();
			int at = parent.indexOfChild(anchor);
			ViewGroup.LayoutParams params = anchor.getLayoutParams();
			parent.removeView(anchor);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, at, params);
			container.addView(anchor);
			container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
	}

	public void show() {
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			switch (badgePosition) {
			case POSITION_TOP_LEFT:
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				break;
			case POSITION_BOTTOM_LEFT:
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				break;
			case POSITION_BOTTOM_RIGHT:
				lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				break;
			case POSITION_CENTER:
				lp.gravity = Gravity.CENTER;
				break;
			default:
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
				break;
			}
			lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
			setLayoutParams(lp);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
