package us.brinonex.elsa.screens.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import us.brinonex.elsa.R;

public class GeneralDialogPopup {

    /**
     * A dismissable error box with a title, a message and an OK button. The anchor only tells
     * whether the screen still shows the view that triggered it.
     */
    public static void showErrorDialog(Activity activity, View anchorView, String title, String message) {
        if (activity == null || activity.isFinishing() || (anchorView != null && (anchorView.getWindowToken() == null
                || !anchorView.isAttachedToWindow()))) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.Password_Dialog_No_Border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(activity, R.layout.general_error_popup, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.description)).setText(message);
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
