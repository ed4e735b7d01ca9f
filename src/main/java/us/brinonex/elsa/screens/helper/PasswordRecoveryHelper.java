/*
 * Shows a dialog that takes an email address and sends a password-recovery request for it,
 * reporting the outcome with dialogs or toasts. The recoveryInProgress field belongs to the
 * helper, so it covers every dialog this helper opens and blocks new sends until the pending
 * request answers. A progress dialog is shown while waiting. useNewLayout chooses between two
 * popup layouts, and both must contain the email input and send button ids looked up below.
 */
package us.brinonex.elsa.screens.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.PasswordRecoverResult;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FormValidator;
import us.brinonex.elsa.utils.NetworkUtils;

public class PasswordRecoveryHelper {
    private final Activity activity;
    private final boolean useNewLayout;
    /**
     * Set just before the request is enqueued and cleared in both callbacks.
     */
    private boolean recoveryInProgress = false;

    public PasswordRecoveryHelper(Activity activity, boolean useNewLayout) {
        this.activity = activity;
        this.useNewLayout = useNewLayout;
    }

    public void showPasswordRecoveryBox(View anchorView) {
        final Dialog dialog = new Dialog(activity, R.style.Password_Dialog_No_Border);
        // The anchor's parent only supplies layout params for inflation. With attachToRoot false,
        // the popup is not added to it. With no anchor, or a parent that is not a ViewGroup, this
        // is null.
        ViewGroup root = anchorView != null && anchorView.getParent() instanceof ViewGroup ? (ViewGroup) anchorView.getParent() : null;
        View rootView = LayoutInflater.from(activity).inflate(useNewLayout ? R.layout.password_recovery_popup_v2
                : R.layout.password_recovery_popup, root, false);
        final EditText emailInput = rootView.findViewById(R.id.email_input_text);
        Button sendButton = rootView.findViewById(R.id.send_button);
        // Created once per dialog and reused for each send from it.
        final CustomProgressDialog waitDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a request is pending, so repeated taps cannot send duplicate
                // requests.
                if (recoveryInProgress) return;
                // Trimmed so surrounding spaces neither fail validation nor reach the server.
                final String email = emailInput.getText().toString().trim();
                if (!FormValidator.isValidEmail(email)) {
                    AlertUtils.showShortToast(activity.getString(R.string.enter_valid_email));
                    return;
                }
                // Returns without setting the flag, so the user can tap again once a network is
                // available.
                if (!NetworkUtils.isNetworkAvailable(true)) {
                    return;
                }
                recoveryInProgress = true;
                waitDialog.show();
                UserServerClientConfig.getUserServerInterface().recoverPassword(email).enqueue(new CustomCallback<PasswordRecoverResult>() {
                    @Override
                    public void failure(Call<PasswordRecoverResult> call, Throwable t) {
                        // The recovery dialog stays open after a failure; only the input is
                        // cleared.
                        recoveryInProgress = false;
                        emailInput.setText("");
                        RetrofitUtils.showFailureToast(t);
                        dismiss(waitDialog);
                    }

                    @Override
                    public void response(Call<PasswordRecoverResult> call, Response<PasswordRecoverResult> response) {
                        // The flag and progress dialog are cleared before the finishing check, so
                        // a closed activity cannot leave the helper blocked.
                        recoveryInProgress = false;
                        dismiss(waitDialog);
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Only success closes the recovery dialog. Each error branch below clears
                        // the input and leaves the dialog open for another try.
                        if (response.isSuccessful()) {
                            AlertUtils.showOkDialog(activity, activity.getString(R.string.password_recovery_title),
                                    activity.getString(R.string.email_sent_alert), null);
                            dialog.dismiss();
                        } else if (response.code() == 404) {
                            AlertUtils.showToast(activity.getString(R.string.no_registered_account_found));
                            emailInput.setText("");
                        } else if (response.code() == 403 || response.code() == 429) {
                            AlertUtils.showInformOkDialog(activity, activity.getString(R.string.user_block_message),
                                    activity.getString(R.string.ok), email);
                            emailInput.setText("");
                        } else {
                            // Any other status goes to the shared user-server error display.
                            RetrofitUtils.showUserServerError(response.code(), false);
                            emailInput.setText("");
                        }
                    }
                });
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // Tapping outside closes the dialog, even while a request is pending. A reply that arrives
        // later still shows its alert or toast.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void dismiss(CustomProgressDialog dialog) {
        // Skips dismissal when the dialog is not showing or the activity is finishing.
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
