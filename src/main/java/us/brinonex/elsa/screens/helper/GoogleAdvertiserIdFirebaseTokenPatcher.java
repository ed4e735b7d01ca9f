/*
 * Reads the Google advertising id on a background thread. Back on the main thread, it sends that
 * id to the user server's account-upgrade endpoint along with the Firebase token and, when
 * AppsFlyer tracking is enabled, the AppsFlyer id. Missing or empty ids are sent as null. Unless
 * suppressStatusUpdate is set, the stored patch status is marked true after a successful call or
 * when the advertising id cannot be read.
 */
package us.brinonex.elsa.screens.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.analytics.appsflyer.AppsFlyerTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.utils.StringUtils;

public class GoogleAdvertiserIdFirebaseTokenPatcher extends AsyncTask<String, Integer, String> {

    @SuppressLint("StaticFieldLeak")
    private final Activity activity;
    /**
     * When true, neither the error path nor the success path writes the patch status, but the
     * request is still sent.
     */
    private final boolean suppressStatusUpdate;

    private final Preference prefs;

    public GoogleAdvertiserIdFirebaseTokenPatcher(Activity activity, Preference prefs) {
        this(activity, prefs, false);
    }

    public GoogleAdvertiserIdFirebaseTokenPatcher(Activity activity, Preference prefs,
                                                  boolean suppressStatusUpdate) {
        this.activity = activity;
        this.prefs = prefs;
        this.suppressStatusUpdate = suppressStatusUpdate;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Each of the three exceptions leaves info null and marks the status true even though no
        // id was obtained; onPostExecute still runs and sends a null advertising id.
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (IOException e) {
            if (!suppressStatusUpdate) {
                prefs.updateAdvertisingIdFirebaseTokenPatchStatus(true);
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            if (!suppressStatusUpdate) {
                prefs.updateAdvertisingIdFirebaseTokenPatchStatus(true);
            }
        } catch (GooglePlayServicesRepairableException e) {
            if (!suppressStatusUpdate) {
                prefs.updateAdvertisingIdFirebaseTokenPatchStatus(true);
            }
        }

        // An empty string stands for "no id" here; onPostExecute turns it into null.
        return (info != null) ? info.getId() : "";
    }

    @Override
    protected void onPostExecute(String googleAdvertiserId) {
        googleAdvertiserId = StringUtils.isNullOrEmpty(googleAdvertiserId) ? null : googleAdvertiserId;
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        String appsFlyerUid = AppsFlyerTracker.isEnabled() ?
                AppsFlyerLib.getInstance().getAppsFlyerUID(activity) : null;
        // Treat an empty AppsFlyer id as missing.
        appsFlyerUid = StringUtils.isNullOrEmpty(appsFlyerUid) ? null : appsFlyerUid;
        // The advertising id, Firebase token and AppsFlyer id can each be null in the body; only
        // the last argument is a fixed string.
        AccountUpgradeBody body = new AccountUpgradeBody(googleAdvertiserId,
                firebaseToken, appsFlyerUid, "us.brinonex.elsa");
        Call<AccountUpgradeResult> call = UserServerClientConfig.getUserServerInterface().accountUpgradeCall(body);
        call.enqueue(new CustomCallback<AccountUpgradeResult>() {
            @Override
            public void response(Call<AccountUpgradeResult> call, Response<AccountUpgradeResult> response) {
                // A failed request or a non-success code leaves the patch status unchanged, since
                // the failure handler does nothing.
                if (response.isSuccessful()) {
                    if (!suppressStatusUpdate) {
                        prefs.updateAdvertisingIdFirebaseTokenPatchStatus(true);
                    }
                }
            }

            @Override
            public void failure(Call<AccountUpgradeResult> call, Throwable t) {

            }
        });
    }
}
