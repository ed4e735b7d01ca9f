/*
 * Shows a promo code dialog and sends the trimmed code to the user server's redeem path as a query
 * parameter. On success it reloads the user's subscriptions into preferences and then confirms.
 * One progress dialog stays up across both requests. onRedeemed closes it, along with the code
 * dialog, whether or not the reload worked. A failed redeem closes only the progress dialog and
 * leaves the code dialog open for another try.
 */
package us.brinonex.elsa.screens.iap;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subcriptions;
import us.brinonex.elsa.api.user.server.model.receive.purchase.VoucherResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Asks for a promo code and redeems it on the user server. What the code unlocks is decided by
 * the server: afterwards the user's purchases are loaded again and stored.
 */
public class PromoCodeDialog {
    /**
     * Kept relative; redeem appends the code to it as the only query parameter.
     */
    static final String REDEEM_PATH = "v1/voucher/redeem";

    private final Activity activity;
    /**
     * The code dialog from the latest showRedeemDialog call; onRedeemed dismisses it if it is
     * showing.
     */
    private Dialog dialog;

    public PromoCodeDialog(Activity activity) {
        this.activity = activity;
    }

    public void showRedeemDialog(View anchorView) {
        if (activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity, R.style.Password_Dialog_No_Border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The anchor's parent, when it is a ViewGroup, only supplies layout params. With
        // attachToRoot false, the popup is not added to it.
        ViewGroup root = anchorView != null && anchorView.getParent() instanceof ViewGroup ? (ViewGroup) anchorView.getParent() : null;
        View view = LayoutInflater.from(activity).inflate(R.layout.promo_code_popup, root, false);
        final EditText codeInput = view.findViewById(R.id.promo_code_input);
        TextView redeemButton = view.findViewById(R.id.redeem_button);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString().trim();
                // A blank or spaces-only code shows a toast and sends nothing.
                if (StringUtils.isNullOrEmpty(code)) {
                    AlertUtils.showShortToast(activity.getString(R.string.enter_promo_code));
                    return;
                }
                redeem(code);
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Set after show so the popup spans the full width and wraps its height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void redeem(final String code) {
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading));
        // Cannot be dismissed by the user, so it stays up until the redeem and reload calls
        // finish.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The Uri builder encodes the code, so "a b&c" is sent as "code=a%20b%26c".
        String url = Uri.parse(REDEEM_PATH).buildUpon().appendQueryParameter("code", code).build().toString();
        UserServerClientConfig.getUserServerInterface().purchaseVoucher(url).enqueue(new CustomCallback<VoucherResult>() {
            @Override
            public void response(Call<VoucherResult> call, Response<VoucherResult> response) {
                // If the activity is finishing, the progress dialog is left as is and no reload
                // starts.
                if (activity.isFinishing()) {
                    return;
                }
                if (response.isSuccessful()) {
                    AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                    if (tracker != null) {
                        tracker.recordEvent(AnalyticsEvent.PROMO_CODE_REDEMPTION_SUCCESSFUL);
                    }
                    // The progress dialog stays up; reloadPurchases closes it through onRedeemed.
                    reloadPurchases(progressDialog);
                } else {
                    dismiss(progressDialog);
                    // A 400 or 404 means the code was not accepted. Other error statuses go to the
                    // general user-server error handler.
                    if (response.code() == 404 || response.code() == 400) {
                        AlertUtils.showToast(activity.getString(R.string.invalid_promo_code));
                    } else {
                        RetrofitUtils.showUserServerError(response.code(), false);
                    }
                }
            }

            @Override
            public void failure(Call<VoucherResult> call, Throwable t) {
                dismiss(progressDialog);
                RetrofitUtils.showFailureToast(t);
            }
        });
    }

    private void reloadPurchases(final CustomProgressDialog progressDialog) {
        UserServerClientConfig.getUserServerInterface().getPurchase().enqueue(new CustomCallback<Subcriptions>() {
            @Override
            public void response(Call<Subcriptions> call, Response<Subcriptions> response) {
                // Subscriptions are saved only when there is a successful response with a body and
                // preferences exist. Otherwise the stored ones stay, and the confirmation is shown
                // either way.
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                if (response.isSuccessful() && response.body() != null && preference != null) {
                    preference.saveSubscriptions(response.body().getSubscriptions());
                }
                onRedeemed(progressDialog);
            }

            @Override
            public void failure(Call<Subcriptions> call, Throwable t) {
                onRedeemed(progressDialog);
            }
        });
    }

    private void onRedeemed(CustomProgressDialog progressDialog) {
        if (activity.isFinishing()) {
            return;
        }
        dismiss(progressDialog);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertUtils.showOkDialog(activity, activity.getString(R.string.app_name),
                activity.getString(R.string.promo_code_redeemed), null);
    }

    private void dismiss(CustomProgressDialog progressDialog) {
        // Skips dismissal once the activity is finishing or the dialog has already closed.
        if (!activity.isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
