package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

/**
 * A purchase to register with the user server: the product id, the store it was bought in and, when the
 * store issues one, its receipt or purchase token.
 */
public class InfoItem {

    @SerializedName("sku")
    private final String sku;
    @SerializedName("store")
    private final String store;
    @SerializedName("receipt")
    private final String receipt;

    public InfoItem(String sku, String store, String receipt) {
        this.sku = sku;
        this.store = store;
        this.receipt = receipt;
    }

    public String getSku() {
        return sku;
    }

    public String getStore() {
        return store;
    }

    public String getReceipt() {
        return receipt;
    }
}
