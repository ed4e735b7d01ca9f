// Stand-in for the Instamojo payment SDK: no payment gateway exists here, so every payment ends unpaid with an initiation failure.
package com.instamojo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Instamojo {

    public enum Environment {
        TEST,
        PRODUCTION
    }

    public interface InstamojoPaymentCallback {
        void onInstamojoPaymentComplete(String orderID, String transactionID, String paymentID, String paymentStatus);

        void onPaymentCancelled();

        void onInitiatePaymentFailure(String errorMessage);
    }

    private static final Instamojo INSTANCE = new Instamojo();

    private Context context;

    public static Instamojo getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Environment environment) {
        // The environment argument is dropped here, while the real SDK uses it to choose between
        // its test and production servers.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void initiatePayment(Activity activity, String orderID, final InstamojoPaymentCallback callback) {
        final String message = "Payment gateway unavailable for order " + orderID;
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitiatePaymentFailure(message));
    }
}
