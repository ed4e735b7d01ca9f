/*
 * Shows a full-screen, non-cancelable cash-on-delivery form in a dialog and checks its three
 * fields on submit. A valid submit records a purchase-button analytics event tagged with the
 * product and the payment mode. It then closes the dialog and shows a confirmation. Only one
 * dialog is kept: showCodScreen first closes any open one, and closeCodScreen clears the reference
 * whether or not it was showing.
 */
package us.brinonex.elsa.screens.iap;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Cash-on-delivery order form for a membership: name, phone and address. Submitting only records
 * the request and tells the user they will be contacted; nothing is unlocked here.
 */
public class CodHelper {
    private final Activity activity;
    private final AnalyticsTracker analyticsTracker;
    /**
     * Null whenever no form is open; set by showCodScreen and cleared by closeCodScreen.
     */
    private Dialog codDialog;

    public CodHelper(Activity activity, AnalyticsTracker analyticsTracker) {
        this.activity = activity;
        this.analyticsTracker = analyticsTracker;
    }

    public void showCodScreen(final String sku) {
        if (activity.isFinishing()) {
            return;
        }
        // Closing without the submitted flag drops a dialog still open from an earlier call,
        // without a confirmation.
        closeCodScreen(false);
        codDialog = new Dialog(activity, R.style.AppTheme);
        codDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(activity, R.layout.cod_screen, null);
        final EditText nameInput = view.findViewById(R.id.cod_name_input);
        final EditText phoneInput = view.findViewById(R.id.cod_phone_input);
        final EditText addressInput = view.findViewById(R.id.cod_address_input);
        TextView submitButton = view.findViewById(R.id.cod_submit_button);
        view.findViewById(R.id.cod_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCodScreen(false);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                String phone = phoneInput.getText().toString().trim();
                String address = addressInput.getText().toString().trim();
                // The phone number is judged by its digits alone, so "+84 90 123 45" has 9 digits
                // and passes, while "123-4567" has 7 and is refused. Name and address only need
                // some text that is not spaces.
                if (StringUtils.isNullOrEmpty(name) || StringUtils.isNullOrEmpty(address) || phone.replaceAll("[^0-9]", "").length() < 8) {
                    AlertUtils.showShortToast(activity.getString(R.string.cod_fill_all_fields));
                    return;
                }
                if (analyticsTracker != null) {
                    Map<String, Object> params = new HashMap<>();
                    // A null product is sent as an empty string.
                    params.put("Product", sku != null ? sku : "");
                    params.put("Payment Mode", "cod_vn");
                    analyticsTracker.recordEventWithParams(AnalyticsEvent.ON_PURCHASE_BUTTON_PRESS, params);
                }
                closeCodScreen(true);
            }
        });
        codDialog.setContentView(view);
        // Back does not close the form; only the close button or a valid submit does.
        codDialog.setCancelable(false);
        codDialog.show();
    }

    public boolean isCodScreenVisible() {
        return codDialog != null && codDialog.isShowing();
    }

    public void closeCodScreen(boolean submitted) {
        // Dismissal is skipped while the activity is finishing, but the reference is still dropped
        // below.
        if (codDialog != null && codDialog.isShowing() && !activity.isFinishing()) {
            codDialog.dismiss();
        }
        codDialog = null;
        // The confirmation appears only after a valid submit and only while the activity is alive.
        if (submitted && !activity.isFinishing()) {
            AlertUtils.showOkDialog(activity, activity.getString(R.string.app_name),
                    activity.getString(R.string.cod_request_received), null);
        }
    }
}
