package us.brinonex.elsa.firestore.model

import com.google.gson.annotations.SerializedName

/** Represents the customized content for different modules */
data class D0D7CustomizedContent(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("modules")
    val modules: HashMap<String, String> = HashMap()
)
