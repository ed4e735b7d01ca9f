/*
 * Reply that starts a payment: a transaction id and a payment page address from transaction_id and
 * payment_url, the same shape as CodapayProductInfo in a separate class.
 */
package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

public class ViettelProductInfo {

    @SerializedName("transaction_id")
    private final String transactionId;
    @SerializedName("payment_url")
    private final String paymentUrl;

    public ViettelProductInfo(String transactionId, String paymentUrl) {
        this.transactionId = transactionId;
        this.paymentUrl = paymentUrl;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }
}
