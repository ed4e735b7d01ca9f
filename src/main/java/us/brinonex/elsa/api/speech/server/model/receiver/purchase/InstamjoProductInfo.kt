/*
 * Gson model of a purchase order: order, payment request and product ids plus a whole-number Long
 * price.
 */
package us.brinonex.elsa.api.speech.server.model.receiver.purchase

import com.google.gson.annotations.SerializedName

data class InstamjoProductInfo(
        @SerializedName("order_id") val orderId: String,
        @SerializedName("payment_request_id") val paymentRequestId: String,
        @SerializedName("product_id") val productId: String,
        @SerializedName("price") val price: Long
)
