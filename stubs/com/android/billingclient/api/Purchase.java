// Stand-in for Play Billing's Purchase (see BillingClient): a purchase read from its JSON (productId,
// purchaseToken, purchaseState as a PurchaseState value). The stand-in store itself never makes one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(parsedJson.optString("productId")));
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState");
    }
}
