/*
 * Restores purchases by posting each InfoItem to the user server one at a time, in list order,
 * while a non-cancelable progress dialog with a Cancel button is shown. startRestore shows the
 * dialog and requests index 0. Each response or failure calls advanceRestore, which requests the
 * next index or, after the last item, dismisses the dialog and reports onSuccess if any post
 * succeeded and onFailure otherwise. The callbacks share currentIndex, restoreCall and
 * purchaseSucceeded, and currentIndex is never reset, so an instance handles one restore run.
 */
package us.brinonex.elsa.screens.iap;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.receive.purchase.InfoItem;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ResultMessage;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.base.ScreenBase;

class RestorePurchaseUtils {
    private final ScreenBase screen;
    private final UserServerClientInterface userServerClient;
    private final PostPurchaseCallBack callBack;
    private AlertDialog progressDialog;
    private List<InfoItem> infoItems = new ArrayList<>();
    /**
     * Index of the item being posted; only advanceRestore moves it forward.
     */
    private int currentIndex;
    /**
     * The latest request; the Cancel button and a closed screen cancel it.
     */
    private Call<ResultMessage> restoreCall;
    /**
     * Set by any successful response, so the whole run is reported as a success if at least one
     * item succeeds.
     */
    private boolean purchaseSucceeded = false;

    public RestorePurchaseUtils(ScreenBase screen, List<InfoItem> infoItems,
                                PostPurchaseCallBack callBack) {
        this.screen = screen;
        this.infoItems = infoItems;
        this.userServerClient = UserServerClientConfig.getUserServerInterface();
        this.callBack = callBack;
        buildDialog();
    }

    private void requestPurchase(int index) {
        // A null or empty list reports success straight away without any request.
        if (infoItems == null || infoItems.isEmpty()) {
            if (callBack != null) {
                callBack.onSuccess();
                dismissDialog();
            }
            return;
        }

        final InfoItem infoItem = infoItems.get(index);
        // Null items are skipped without a request.
        if (infoItem == null) {
            advanceRestore();
        } else {
            final ServerRequestEventTracker tracker = new ServerRequestEventTracker("POST", "purchase");
            tracker.onStart(false);
            restoreCall = userServerClient.postPurchase(infoItem);
            restoreCall.enqueue(new CustomCallback<ResultMessage>() {
                @Override
                public void failure(Call<ResultMessage> call, Throwable t) {
                    tracker.onFinish("NOT OK", t.getMessage());
                    // A canceled call, as after pressing Cancel, ends the run and reports success;
                    // any other failure moves on to the next item.
                    if (call.isCanceled()) {
                        if (callBack != null) {
                            callBack.onSuccess();
                            dismissDialog();
                        }
                    } else {
                        advanceRestore();
                    }
                }

                @Override
                public void response(Call<ResultMessage> call, Response<ResultMessage> response) {
                    if (response.isSuccessful()) {
                        tracker.onFinish();
                        purchaseSucceeded = true;
                    } else {
                        tracker.onFinish("NOT OK", response.toString(), response.code());
                    }
                    advanceRestore();
                }
            });
        }
    }

    private void cancelRequest() {
        if (restoreCall != null) {
            restoreCall.cancel();
        }
    }


    private void buildDialog() {
        // Dialog
        progressDialog = new AlertDialog.Builder(screen)
                .setTitle(R.string.app_name)
                .setMessage(screen.getString(R.string.restoring_purchase)).setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the in-flight call makes its failure callback see isCanceled
                        // and end the run.
                        cancelRequest();
                        dialog.cancel();
                    }
                }).create();
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void advanceRestore() {
        // With three items, the run advances from index 0 and 1 and finishes after index 2.
        if (currentIndex < infoItems.size() - 1) {
            currentIndex++;

            // If the screen has closed, the current call is canceled and no further item is
            // requested.
            if (screen.isActivityClosed()) {
                restoreCall.cancel();
            } else if (restoreCall != null && !restoreCall.isCanceled()) {
                requestPurchase(currentIndex);
            }
        } else {
            // No result is reported once the screen has closed.
            if (callBack != null && !screen.isActivityClosed()) {
                dismissDialog();

                if (purchaseSucceeded) {
                    callBack.onSuccess();
                } else {
                    callBack.onFailure();
                }
            }
        }
    }

    public void startRestore() {
        // The dialog is shown only if it is not already showing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        requestPurchase(0);
    }

    public interface PostPurchaseCallBack {
        void onSuccess();

        void onFailure();
    }
}
