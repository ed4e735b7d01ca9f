/*
 * Builds and shows the app's dialogs, popups and toasts. Most dialog helpers inflate a layout or
 * use an AlertDialog builder with the app style, wire the buttons to a YesNoCallBack, and show the
 * result. The blocked-account flow goes from showInformOkDialog through showInformDialog, which
 * records the device IP and attaches a LoginDialogClickListener. onInformDialogClick drafts the
 * support email body, and sendEmail opens an email chooser. Toast helpers use the context held by
 * GlobalContext and return silently when there is none.
 */
package us.brinonex.elsa.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.utils.CommonActivityRequestCodes;

/*
 * Utility to display an alert dialog.
 */

public class AlertUtils {

    /**
     * Milliseconds; showShortToast caps its cancel delay at twice this value, 2000 ms.
     */
    public static final int ONE_SECOND = 1000;

    /**
     * ACTION_SENDTO with a "mailto:" URI limits the chooser to apps that handle email. Starting it
     * for a result with USER_BLOCK_MAIL_SENT_REQUEST_CODE lets the calling activity react in
     * onActivityResult.
     */
    static void sendEmail(Activity activity, String subject, String description) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, description);

        try {
            activity.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), CommonActivityRequestCodes.USER_BLOCK_MAIL_SENT_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            // With no app able to take the intent, the user sees a short toast instead of the call
            // throwing.
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty button text falls back to R.string.ok. The dialog cannot be cancelled by back or
     * outside taps, so the positive button is the only way to close it.
     */
    private static void showInformDialog(final Activity activity, String message,
                                         String buttonText, final String userId, final LoginResult loginResult) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        // The IP is read once, when the dialog is built, not when the button is pressed.
        final String userAddressIp = NetworkUtils.getIpAddress(activity);
        builder.setPositiveButton(StringUtils.isNullOrEmpty(buttonText) ?
                        activity.getResources().getString(R.string.ok) : buttonText,
                new LoginDialogClickListener(loginResult, userId, userAddressIp, activity));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Drafts the support email for the blocked-account dialog built by showInformDialog.
     */
    static void onInformDialogClick(final LoginResult loginResult, final String userId, final String userAddressIp,
                                    final Activity activity, DialogInterface dialogInterface, int which) {
        // The listener is created and invoked at once below, so the email is drafted and sent
        // synchronously within this call.
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prefer the user ID of the login result, else the given one.
                        String reportedUserId;
                        if (loginResult != null && loginResult.getProfile() != null
                                && !StringUtils.isNullOrEmpty(loginResult.getProfile().getUserId())) {
                            reportedUserId = loginResult.getProfile().getUserId();
                        } else {
                            reportedUserId = "";
                        }
                        // Example: a login result whose profile ID is "" together with userId "u7"
                        // reports "u7". When both are empty, no User ID line is added.
                        if (StringUtils.isNullOrEmpty(reportedUserId)) {
                            reportedUserId = userId;
                        }
                        // The dialog is cancelled before the email chooser opens.
                        dialog.cancel();
                        StringBuilder body = new StringBuilder();
                        body.append("Hi Acme support team,\n\n My account is being blocked.");
                        // The "Here are my details" heading is added once: here when an IP exists,
                        // or in the user ID block when only an ID exists. With neither, the body
                        // is just the greeting and the blocked sentence.
                        if (!StringUtils.isNullOrEmpty(userAddressIp)) {
                            body.append(" Here are my details\n\n IP Address: ");
                            body.append(userAddressIp);
                        }
                        if (!StringUtils.isNullOrEmpty(reportedUserId)) {
                            if (StringUtils.isNullOrEmpty(userAddressIp)) {
                                body.append(" Here are my details");
                            }
                            body.append("\n\nUser ID: ");
                            body.append(reportedUserId);
                        }
                        sendEmail(activity, "Inform user block", body.toString());
                    }
                };
        listener.onClick(dialogInterface, which);
    }

    /**
     * Only creates and configures the dialog; the caller must show and dismiss it.
     */
    public static CustomProgressDialog getCustomProgressDialog(Activity activity, String messageId) {
        CustomProgressDialog dialog = new CustomProgressDialog(activity);
        dialog.setMessage(messageId);
        return dialog;
    }

    /**
     * exp: this function is get the view co-ordinate for show pop window for disclaimer data
     *
     * @param view {@link View} anchor view
     * @return {@link Rect} rectangle where all view coordinate points as per anchor view
     */
    public static Rect locateView(View view) {
        // Returns null for a null view or when reading the screen location throws. Example: a
        // 200x50 view at screen position (40, 100) gives left 40, top 100, right 240, bottom 150.
        int[] location = new int[2];
        if (view == null) {
            return null;
        }
        try {
            view.getLocationOnScreen(location);
        } catch (NullPointerException e) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }

    /**
     * The method is used to show custom popup which returns result in form of {@link YesNoCallBack} for user response
     *
     * @param context      {@link Context}
     * @param titles {@link String} title of the popup
     * @param description  {@link String} description of the popup
     * @param deleteText   {@link String} delete text of the popup
     * @param cancelText   {@link String} cancel text of the popup
     * @param yesNoCallBack       {@link YesNoCallBack} instance to get the result form popup
     */
    public static void showCustomListAlertDialogPopup(Context context, String titles, String description,
                                                      String deleteText, String cancelText, final YesNoCallBack yesNoCallBack) {

        // The dialog fills the screen with a dim background. Both buttons cancel it before calling
        // the callback, which is invoked without a null check and must be non-null.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_list_trash_alert);

        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView descriptionTex = (TextView) dialog.findViewById(R.id.tv_description);
        TextView delete = (TextView) dialog.findViewById(R.id.tv_delete);
        TextView cancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        title.setText(titles);
        descriptionTex.setText(description);
        delete.setText(deleteText);
        cancel.setText(cancelText);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                yesNoCallBack.onYesButtonPress();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                yesNoCallBack.onNoButtonPress();
            }
        });
        // Outside touches do not close the popup; the two buttons are the intended exits.
        dialog.setCanceledOnTouchOutside(false);
        // Layout and background are set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.custom_list_popup_dim_transparent)));
        }
        dialog.show();
    }

    /**
     * Returns without showing anything when the inflater or layout is unavailable. Otherwise the
     * popup is positioned from the anchor's screen rectangle found by locateView.
     */
    public static void showDisclaimerPopup(Context context, final View anchorView) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View disclaimerPopupLayout = null;
        if (inflater != null) {
            disclaimerPopupLayout = inflater.inflate(R.layout.disclaimer_popup, null);
        }

        if (disclaimerPopupLayout == null) {
            return;
        }
        // The final true makes the popup focusable, so it receives input ahead of the screen
        // behind it.
        final PopupWindow popupWindow = new PopupWindow(disclaimerPopupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Rect location = locateView(anchorView);
        // Gravity.TOP with x at the anchor's left and y at its bottom places the popup just below
        // the anchor. With the example rectangle above, that is x 40, y 150.
        popupWindow.showAtLocation(anchorView, Gravity.TOP, location.left,
                location.bottom);
        // Any touch on the popup content dismisses it and consumes the event.
        disclaimerPopupLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                popupWindow.dismiss();
                return true;
            }
        });
    }

    public static void showInformOkDialog(Activity activity, String message, String buttonText, String userId) {
        // Passes a null login result, so the drafted email reports the given userId.
        showInformDialog(activity, message, buttonText, userId, null);
    }

    public static void showInformOkDialog(Activity activity, String message, String buttonText, LoginResult loginResult) {
        // Passes an empty userId, so the drafted email can only report the ID from the login
        // result's profile.
        showInformDialog(activity, message, buttonText, "", loginResult);
    }

    public static void showInitialPopup(Context context, int imageRes, String skillType, int description) {
        // An empty skillValue means any dismiss analytics event is sent without a Topic ID.
        showInitialPopup(context, imageRes, skillType, description, "");
    }

    /**
     * description is a string resource ID passed to setText(int). The background is transparent so
     * only the layout's own shape shows. Outside taps do not close the dialog, leaving the close
     * button as the exit.
     */
    public static void showInitialPopup(final Context context, int imageRes, final String skillType, int description, final String skillValue) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.pentagon_skill_description);

        assert dialog.getWindow() != null;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Prepare the pop up layout and link the corresponding value.
        ImageView skillImage = (ImageView) dialog.findViewById(R.id.iv_skill);
        TextView skillTitle = (TextView) dialog.findViewById(R.id.tv_skill_title);
        TextView trySkillDescription = (TextView) dialog.findViewById(R.id.tv_skill_description);
        TextView closeDialog = (TextView) dialog.findViewById(R.id.tv_popup_close);

        skillImage.setImageResource(imageRes);
        skillTitle.setText(skillType);
        trySkillDescription.setText(description);

        // When user presses the close button in the pop up window.
        closeDialog.setOnClickListener(new DialogViewClickListener(dialog, skillType, context, skillValue));

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Closes the skill popup built by showInitialPopup.
     */
    static void onSkillPopupClose(final Dialog dialog, final String skillType, final Context context, final String skillValue,
                                  View view) {
        // The listener is invoked at once with the given view, so the dialog is dismissed during
        // this call. VC_DISMISS_WELCOME_SCREEN is recorded only when skillType equals the video
        // conversation string and an analytics tracker is registered. Topic ID is added only for a
        // non-empty skillValue; otherwise the params map is empty.
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (StringUtils.equals(skillType, context.getString(R.string.video_conversation))) {
                    AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                    if (tracker != null) {
                        Map<String, Object> params = new HashMap<>();
                        if (!StringUtils.isNullOrEmpty(skillValue)) {
                            params.put("Topic ID", skillValue);
                        }
                        tracker.recordEventWithParams(AnalyticsEvent.VC_DISMISS_WELCOME_SCREEN, params);
                    }
                }
            }
        }.onClick(view);
    }

    /**
     * Shows a single-button dialog with a custom title and description view. An empty button text
     * falls back to R.string.ok. The callback may be null, and the dialog can only be closed by
     * its button.
     */
    public static void showOkDialog(Activity activity, String title, String description,
                                    String buttonText, final YesNoCallBack yesNoCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        View view = View.inflate(activity, R.layout.yes_no_layout_view, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.description)).setText(description);

        builder.setView(view);
        builder.setPositiveButton(StringUtils.isNullOrEmpty(buttonText) ?
                        activity.getResources().getString(R.string.ok) : buttonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (yesNoCallBack != null) {
                            yesNoCallBack.onYesButtonPress();
                        }
                    }
                });

        builder.setCancelable(false);
        builder.show();
    }

    public static void showOkDialog(Activity activity, String title, String description, YesNoCallBack yesNoCallBack) {
        // An empty button text makes the dialog use R.string.ok.
        AlertUtils.showOkDialog(activity, title, description, "", yesNoCallBack);
    }

    /**
     * Uses the global context, so it works without an activity; nothing is shown when that context
     * is missing.
     */
    public static void showShortToast(String message) {
        if (GlobalContext.getContext() == null) {
            return;
        }
        Toast.makeText(GlobalContext.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: timeOut 500 cancels the toast after 500 ms; 5000 is capped to 2000 ms; 0 or a
     * negative value skips the cancel and the toast runs its full short length. The no-argument
     * Handler binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public static void showShortToast(String message, int timeOut) {
        if (GlobalContext.getContext() == null) {
            return;
        }
        final Toast toast = Toast.makeText(GlobalContext.getContext(), message, Toast.LENGTH_SHORT);
        toast.show();

        if (timeOut > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, timeOut > ONE_SECOND * 2 ? ONE_SECOND * 2 : timeOut);
        }
    }

    /**
     * Same context check as the short variant, but shown with LENGTH_LONG.
     */
    public static void showToast(String message) {
        if (GlobalContext.getContext() == null) {
            return;
        }
        Toast.makeText(GlobalContext.getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Code 200 shows the login-accepted text and 201 the account-registered text. Any other code
     * leaves the result empty, so nothing is shown.
     */
    public static void showUserServerResult(int code) {
        if (GlobalContext.getContext() == null) {
            return;
        }
        String result = "";
        switch (code) {
            case HttpURLConnection.HTTP_OK: // 200
                result = GlobalContext.getContext().getString(R.string.login_accepted);
                break;

            case HttpURLConnection.HTTP_CREATED: // Successfully created (201).
                result = GlobalContext.getContext().getString(R.string.account_registered);
                break;
        }

        if (!StringUtils.isNullOrEmpty(result)) {
            showToast(result);
        }
    }

    /**
     * Empty button texts fall back to R.string.yes and R.string.cancel. The callback is invoked
     * without a null check and must be non-null. The dialog is shown only when
     * activity.isActivityClosed() returns false, and it cannot be cancelled by back or outside
     * taps.
     */
    public static void showYesNoDialog(ScreenBase activity, String title, String description,
                                       String yesText, String noText, final YesNoCallBack yesNoCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.AppCompatAlertDialogStyle);
        View view = View.inflate(activity, R.layout.yes_no_layout_view, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.description)).setText(description);

        builder.setView(view);
        builder.setPositiveButton(StringUtils.isNullOrEmpty(yesText) ?
                        activity.getResources().getString(R.string.yes) : yesText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        yesNoCallBack.onYesButtonPress();
                    }
                });

        builder.setNegativeButton(StringUtils.isNullOrEmpty(noText) ?
                        activity.getResources().getString(R.string.cancel) : noText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        yesNoCallBack.onNoButtonPress();
                    }
                });

        builder.setCancelable(false);

        if (!activity.isActivityClosed()) {
            builder.show();
        }
    }

    public static void showYesNoDialog(ScreenBase activity, String title, String description,
                                       final YesNoCallBack yesNoCallBack) {
        // Empty texts make both buttons use their default labels.
        AlertUtils.showYesNoDialog(activity, title, description, "", "", yesNoCallBack);
    }

    /**
     * In each shown helper, a button cancels its dialog before calling the matching method, so the
     * callback runs after the dialog has begun closing.
     */
    public interface YesNoCallBack {
        // Will be called if user press yes button.
        void onYesButtonPress();

        // Will be called if user press no button.
        void onNoButtonPress();
    }
}
