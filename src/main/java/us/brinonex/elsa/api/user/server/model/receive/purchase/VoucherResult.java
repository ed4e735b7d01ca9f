/*
 * Reply to a voucher request: a message and the voucher code from the keys message and
 * voucher_code; the code is null when the reply omits it.
 */
package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

public class VoucherResult {

    @SerializedName("message")
    private final String message;
    @SerializedName("voucher_code")
    private final String voucherCode;

    public VoucherResult(String message, String voucherCode) {
        this.message = message;
        this.voucherCode = voucherCode;
    }

    public String getMessage() {
        return message;
    }

    public String getVoucherCode() {
        return voucherCode;
    }
}
