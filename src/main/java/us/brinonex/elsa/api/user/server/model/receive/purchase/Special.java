package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

/**
 * A special variant of a catalog item (such as a discount named by its percentage) with its own store ids.
 */
public class Special {

    @SerializedName("name")
    private final String name;
    @SerializedName("payment_options")
    private final PaymentOptions paymentOptions;

    public Special(String name, PaymentOptions paymentOptions) {
        this.name = name;
        this.paymentOptions = paymentOptions;
    }

    public String getName() {
        return name;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }
}
