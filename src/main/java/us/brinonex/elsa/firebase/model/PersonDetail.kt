/*
 * Holds one person's name, image URL, quote and designation as read by Gson; all four are non-null
 * Strings with no defaults.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class PersonDetail(@SerializedName("name") val name: String,
                        @SerializedName("image_url") val imageUrl: String,
                        @SerializedName("quote") val quote: String,
                        @SerializedName("designation") val designation: String)
