/*
 * Describes how one purchasable package is shown: its package key plus title, description, price
 * suffix and banner texts, read by Gson. Each defaults to an empty string when the object is built
 * in Kotlin.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

class PackageDetails(@SerializedName("package") val packageItem: String? = "",
                     @SerializedName("title_text") val titleText: String? = "",
                     @SerializedName("description_text") val descriptionText: String? = "",
                     @SerializedName("price_suffix") val priceSuffix: String? = "",
                     @SerializedName("banner_text") val bannerText: String? = "")
