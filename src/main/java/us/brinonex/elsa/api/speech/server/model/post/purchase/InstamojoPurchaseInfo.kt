/*
 * Pairs the payment request identifier with the payment identifier for a purchase.
 */
package us.brinonex.elsa.api.speech.server.model.post.purchase

import com.google.gson.annotations.SerializedName

/**
 * The orderid field is read from the payment_request_id key.
 */
data class InstamojoPurchaseInfo(
    @SerializedName("payment_request_id")
    val orderid: String,
    @SerializedName("payment_id")
    val paymentId: String
)
