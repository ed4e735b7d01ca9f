/*
 * Names the paywall to show by id; building it in Kotlin without an id uses
 * PaywallId.PAYWALL_CURRENT.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class PaywallToUse(@SerializedName("id") val id: String = PaywallId.PAYWALL_CURRENT.getId())
