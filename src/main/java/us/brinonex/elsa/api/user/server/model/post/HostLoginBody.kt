/*
 * Gson model holding a nullable device id under key device_id.
 */
package us.brinonex.elsa.api.user.server.model.post

import com.google.gson.annotations.SerializedName

data class HostLoginBody(
        @SerializedName("device_id") val deviceId: String?)
