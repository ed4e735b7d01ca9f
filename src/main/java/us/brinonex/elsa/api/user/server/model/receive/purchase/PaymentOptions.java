/*
 * Per-product map from payment channel to store product id, as Gson reads it; there is one field
 * per known channel, and a channel missing from the JSON leaves its field null. The same type
 * appears on ProductDetails for the regular item and on each Special for its variant.
 */
package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

/**
 * Store product id of a catalog item per payment channel; a channel that does not sell the item is absent.
 */
public class PaymentOptions {

    /**
     * A null field means the item cannot be bought through that channel, so test for null before
     * offering it.
     */
    @SerializedName("google_play_store")
    private final String googlePlayStore;
    @SerializedName("one_pay_store")
    private final String onePayStore;
    /**
     * Keys are matched exactly and Gson skips unknown keys, so a channel sent under a new key is
     * ignored until a field is added here.
     */
    @SerializedName("instamojo")
    private final String instamojo;
    @SerializedName("direct_bank_transfer_vn")
    private final String directBankTransferVn;
    @SerializedName("cod_vn")
    private final String codVn;

    public PaymentOptions(String googlePlayStore, String onePayStore, String instamojo,
                          String directBankTransferVn, String codVn) {
        this.googlePlayStore = googlePlayStore;
        this.onePayStore = onePayStore;
        this.instamojo = instamojo;
        this.directBankTransferVn = directBankTransferVn;
        this.codVn = codVn;
    }

    public String getGooglePlayStore() {
        return googlePlayStore;
    }

    public String getOnePayStore() {
        return onePayStore;
    }

    public String getInstamojo() {
        return instamojo;
    }

    public String getDirectBankTransferVn() {
        return directBankTransferVn;
    }

    public String getCodVn() {
        return codVn;
    }
}
