/*
 * Shows hint popups, a timed mode-change popup and toasts placed against anchor views on the
 * screen. showHintPopup picks a tooltip drawable for a position code, measures it and asks
 * calculateHintPosition for screen coordinates, which start from getViewScreenRect. speakNowPopup
 * posts a SpeakNowPopupTask to the UI thread, which calls back into showToastAboveView. Screen
 * sizes come from a DeviceConfig built from the activity, or from GlobalContext for position code
 * 4.
 */
package us.brinonex.elsa.screens.game;

import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import us.brinonex.elsa.R;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.fonts.FiraSansMediumTextView;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;

public class PopUpHandler {

    private final ScreenBase activity;

    public PopUpHandler(ScreenBase activity) {
        this.activity = activity;
    }

    /**
     * Returns the view's bounds in screen pixels, or null for a null view or when
     * getLocationOnScreen throws NullPointerException.
     */
    private Rect getViewScreenRect(View view) {
        if (view == null) {
            return null;
        }

        int[] pos = new int[2];
        try {
            view.getLocationOnScreen(pos);
        } catch (NullPointerException e) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = pos[0];
        rect.top = pos[1];
        rect.right = pos[0] + view.getWidth();
        rect.bottom = pos[1] + view.getHeight();
        return rect;
    }

    /**
     * Returns {x, y} for the popup's top-left corner in screen pixels, where height and width are
     * the bubble's size; a null anchor rect or a code outside 0 to 5 leaves {0, 0}.
     */
    private int[] calculateHintPosition(View viewCoordinate, int position, int height, int width) {
        int[] hintPosition = new int[2];
        Rect displayFrame = getViewScreenRect(viewCoordinate);
        if (displayFrame != null) {
            switch (position) {
                case 0:
                    // Codes 0 and 1 centre the bubble over the anchor and put it above with a 15
                    // or 5 pixel gap; e.g. anchor right 300, width 200, top 500 with a 120 by 80
                    // bubble gives x = 300 - 100 - 60 = 140 and y = 500 - 95 = 405.
                    hintPosition[0] = displayFrame.right - (viewCoordinate.getWidth() / 2) - (width / 2);
                    hintPosition[1] = displayFrame.top - (height + 15);
                    break;

                case 1:
                    hintPosition[0] = displayFrame.right - (viewCoordinate.getWidth() / 2) - (width / 2);
                    hintPosition[1] = displayFrame.top - (height + 5);
                    break;

                case 2:
                    // Taking off only a quarter of the width shifts the bubble right, so most of
                    // it lies past the anchor's centre, with no gap above.
                    hintPosition[0] = displayFrame.right - (viewCoordinate.getWidth() / 2) - (width / 4);
                    hintPosition[1] = displayFrame.top - height;
                    break;

                case 4:
                    // Code 4 ignores the anchor's x, centres the bubble on the screen width and
                    // places it just below the anchor.
                    hintPosition[0] = GlobalContext.get(GlobalContext.DEVICE_CONFIG).screenWidth / 2 - (width / 2);
                    hintPosition[1] = displayFrame.bottom;
                    break;

                case 3:
                    // Three quarters of the bubble's width lies left of the anchor's centre.
                    hintPosition[0] = displayFrame.centerX() - ((int) (width * 0.75f));
                    hintPosition[1] = displayFrame.top - height;
                    break;

                case 5:
                    hintPosition[0] = displayFrame.right - (viewCoordinate.getWidth() / 2) - (width / 2);
                    // top plus half the bubble height puts the bubble's top below the anchor's top
                    // edge, so it overlaps the anchor.
                    hintPosition[1] = displayFrame.top + (height / 2);
                    break;
            }
        }
        return hintPosition;
    }

    public void showToastAboveView(View view, View hintView) {
        DeviceConfig config = new DeviceConfig(activity);
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int viewTopYAxis = viewLocation[1];

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(hintView);
        // With bottom gravity the y offset counts up from the screen bottom, so screenHeight minus
        // the anchor's top puts the toast's bottom at the anchor's top and the extra dimension
        // lifts it further; e.g. screen 2000, top 1500, extra 20 gives 520.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, config.screenHeight - viewTopYAxis +
                activity.getResources().getDimensionPixelSize(R.dimen.speak_now_popup_extra_yoffset));
        toast.show();
    }

    /**
     * Codes 0 to 5 choose the bubble shape; any other code keeps the default background and shows
     * at 0,0. The popup is not dismissed here, so the caller must dismiss the one returned.
     */
    public PopupWindow showHintPopup(String msg, final View view, int position) {
        View hintView = View.inflate(activity, R.layout.onboard_message_dialog, null);
        RelativeLayout layout = hintView.findViewById(R.id.layout);
        FiraSansMediumTextView tv = hintView.findViewById(R.id.text);
        tv.setText(msg);
        PopupWindow popup = new PopupWindow(hintView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int hintArr[] = new int[2];

        switch (position) {
            case 0:
                layout.setBackgroundResource(R.drawable.tool_tip);
                // Each case measures the same drawable it sets as background, so the position is
                // computed from the bubble's intrinsic size, not from the text.
                hintArr = calculateHintPosition(view, 0,
                        activity.getResources().getDrawable(R.drawable.tool_tip).getIntrinsicHeight(),
                        activity.getResources().getDrawable(R.drawable.tool_tip).getIntrinsicWidth());
                break;

            case 1:
                layout.setBackgroundResource(R.drawable.tool_tip);
                hintArr = calculateHintPosition(view, 1,
                        activity.getResources().getDrawable(R.drawable.tool_tip).getIntrinsicHeight(),
                        activity.getResources().getDrawable(R.drawable.tool_tip).getIntrinsicWidth());
                break;

            case 2:
                layout.setBackgroundResource(R.drawable.tool_tip_left);
                hintArr = calculateHintPosition(view, 2,
                        activity.getResources().getDrawable(R.drawable.tool_tip_left).getIntrinsicHeight(),
                        activity.getResources().getDrawable(R.drawable.tool_tip_left).getIntrinsicWidth());
                break;

            case 3:
                layout.setBackgroundResource(R.drawable.tool_tip_right);
                hintArr = calculateHintPosition(view, 3,
                        activity.getResources().getDrawable(R.drawable.tool_tip_right).getIntrinsicHeight(),
                        activity.getResources().getDrawable(R.drawable.tool_tip_right).getIntrinsicWidth());
                break;

            case 4:
                layout.setBackgroundResource(R.drawable.tool_tip_up_down);
                // Codes 4 and 5 give the text 20 px of top padding.
                tv.setPadding(0, 20, 0, 0);
                hintArr = calculateHintPosition(view, 4,
                        activity.getResources().getDrawable(R.drawable.tool_tip_up_down).getIntrinsicHeight(),
                        activity.getResources().getDrawable(R.drawable.tool_tip_up_down).getIntrinsicWidth());
                break;

            case 5:
                layout.setBackgroundResource(R.drawable.tool_tip_updown_left);
                tv.setPadding(0, 20, 0, 0);
                hintArr = calculateHintPosition(view, 5,
                        activity.getResources().getDrawable(R.drawable.tool_tip_updown_left).getIntrinsicHeight(),
                        activity.getResources().getDrawable(R.drawable.tool_tip_updown_left).getIntrinsicWidth());
                break;
        }

        popup.setAnimationStyle(R.style.hint_popup_anim);
        popup.showAtLocation(hintView, Gravity.NO_GRAVITY, hintArr[0], hintArr[1]);

        return popup;
    }

    /**
     * Show the learning mode changed feedback popup
     */
    public void showLearningModeChangedPopUp(final boolean regularMode) {
        final DeviceConfig config = new DeviceConfig(activity);
        final View hintView = View.inflate(activity, R.layout.learning_mode_switch_dialog_layout, null);
        final TextView tv = hintView.findViewById(R.id.text);
        tv.setText(regularMode ? activity.getResources().getString(R.string.regular_on) : activity.getResources().getString(R.string.advanced_on));
        // The popup is four fifths of the screen wide.
        final PopupWindow popupWindow = new PopupWindow(hintView, (config.screenWidth * 4) / 5, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set the animation style
        popupWindow.setAnimationStyle(R.style.hint_popup_anim);

        // Showing and hiding are posted separately, and the activity check makes each one do
        // nothing once the screen has closed.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.isActivityClosed()) {
                    return;
                }

                if (!popupWindow.isShowing()) {
                    // Showing the popup a fifth of the screen height above the centre
                    popupWindow.showAtLocation(hintView, Gravity.CENTER, 0, - config.screenHeight / 5);
                }
            }
        });

        // Hide the pop-up after 3 seconds
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside a UI-thread runnable, so the Handler uses that thread's looper
                // and the dismissal also runs on the UI thread.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isActivityClosed()) {
                            return;
                        }

                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                };
                handler.postDelayed(runnable, 3000);
            }
        });
    }

    public void showRecordGuideLine(final View view, final int id) {
        // The decor view is passed only to resolve layout params; false keeps the view out of the
        // hierarchy so the toast can take it.
        final View dialogView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.speak_now_dialog_layout, (ViewGroup) activity.getWindow().getDecorView(), false);
        RelativeLayout layout = dialogView.findViewById(R.id.layout);
        FiraSansMediumTextView speakTextMsg = dialogView.findViewById(R.id.text);
        speakTextMsg.setText(activity.getResources().getString(id));
        layout.setBackgroundResource(R.drawable.speak_now_popup_bg);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(activity.getApplicationContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(dialogView);
                // The offset from the bottom is the anchor's y within its parent plus 1.25 times
                // its height, e.g. y 400 and height 200 give 650.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)(view.getY() + (view.getHeight() * 1.25f)));
                toast.show();
            }
        });
    }

    /**
     * layoutFile must contain a TextView with id text, which gets the speak-now string; the toast
     * itself is shown later on the UI thread.
     */
    public void speakNowPopup(View view, int layoutFile) {
        final View dialogView = LayoutInflater.from(activity.getApplicationContext()).inflate(layoutFile, (ViewGroup) activity.getWindow().getDecorView(), false);
        TextView speakTextMsg = dialogView.findViewById(R.id.text);
        speakTextMsg.setText(activity.getResources().getString(R.string.speak_now));
        activity.runOnUiThread(new SpeakNowPopupTask(this, view, dialogView));
    }
}
