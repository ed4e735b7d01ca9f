/*
 * Carries the product and buyer contact fields that Gson writes as JSON for a purchase.
 */
package us.brinonex.elsa.api.speech.server.model.post.purchase

import com.google.gson.annotations.SerializedName

/**
 * The Kotlin names differ from the wire keys; for example, buyerName is sent as user_name.
 */
data class InstamojoItem(
    @SerializedName("product_id")
    val productId: String,
    @SerializedName("user_name")
    val buyerName: String,
    @SerializedName("phone_number")
    val phoneNumber: String,
    @SerializedName("email")
    val email: String
)
