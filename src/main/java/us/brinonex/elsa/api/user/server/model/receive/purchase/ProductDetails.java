/*
 * One catalog product as the server describes it: display text, a price, the store ids per channel
 * in PaymentOptions, and a list of Special variants, each with its own PaymentOptions.
 */
package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductDetails {

    @SerializedName("title")
    private final String title;
    @SerializedName("description")
    private final String description;
    /**
     * price is a string as sent, not a number, so any arithmetic needs parsing first.
     */
    @SerializedName("price")
    private final String price;
    @SerializedName("payment_options")
    private final PaymentOptions paymentOptions;
    /**
     * special is null, not empty, when its key is absent.
     */
    @SerializedName("special")
    private final List<Special> special;

    public ProductDetails(String title, String description, String price, PaymentOptions paymentOptions,
                          List<Special> special) {
        this.title = title;
        this.description = description;
        this.price = price;
        this.paymentOptions = paymentOptions;
        this.special = special;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public List<Special> getSpecial() {
        return special;
    }
}
