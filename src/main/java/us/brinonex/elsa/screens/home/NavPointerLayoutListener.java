/*
 * Sets up the profile intro overlay on a global layout pass: it places the white pointer under the
 * progress nav item, sets a touch listener on the overlay, starts the Lottie animation and wires
 * the daily goal button. It then unregisters itself, so this setup runs once. onPointerDismissed
 * hides the overlay and triggers the progress nav item's click.
 */
package us.brinonex.elsa.screens.home;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.utils.ViewUtils;

class NavPointerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final HomeScreenActivity homeActivity;

	NavPointerLayoutListener(HomeScreenActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onGlobalLayout() {
		// Init the img view of the white pointer
		LinearLayout navProgressLayout = (LinearLayout) homeActivity.findViewById(R.id.nav_progress_layout);
		int[] point = new int[2];
		navProgressLayout.getLocationOnScreen(point);
		ImageView imgWhitePointer = (ImageView) homeActivity.findViewById(R.id.white_pointer);

		// Update the position of the white pointer
		RelativeLayout.LayoutParams pointerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pointerLayoutParams.addRule(RelativeLayout.BELOW, R.id.intro_profile_content_layout);
		// The horizontal margin centres the pointer under the nav item and subtracts margin_24x;
		// with the item at x 100 and 200 wide and the pointer 40 wide, it is 100 + 100 - 20 -
		// margin_24x. The -26dp top margin pulls the pointer up over the view above it.
		pointerLayoutParams.setMargins(point[0] + navProgressLayout.getWidth() / 2 - imgWhitePointer.getWidth() / 2
				- homeActivity.getResources().getDimensionPixelSize(R.dimen.margin_24x), (int) ViewUtils.convertDpToPixel(-26.0f, homeActivity), 0, 0);
		imgWhitePointer.setLayoutParams(pointerLayoutParams);

		// Events
		homeActivity.introProfileLayout.setOnTouchListener(HomeScreenTouchListener2.instance);

		LottieAnimationView lottieAnimationView = (LottieAnimationView) homeActivity.findViewById(R.id.animation_view);
		lottieAnimationView.playAnimation();

		TextView startDailyGoalButton = (TextView) (homeActivity.findViewById(R.id.start_daily_goal_button));
		startDailyGoalButton.setOnClickListener(new HomeScreenTouchHelperClickListener(NavPointerLayoutListener.this));

		// Remove this listener
		homeActivity.introProfileLayout.getViewTreeObserver().removeOnGlobalLayoutListener(NavPointerLayoutListener.this);
	}

	/**
	 * Always reports the touch as handled, whatever the view or event.
	 */
	static boolean consumeTouch(View view, MotionEvent motionEvent) {
		return true;
	}

	public void onPointerDismissed(View view) {
		homeActivity.introProfileLayout.setVisibility(View.GONE);

		if (homeActivity.progressNavLayout != null) {
			homeActivity.progressNavLayout.performClick();
		}
	}
}
