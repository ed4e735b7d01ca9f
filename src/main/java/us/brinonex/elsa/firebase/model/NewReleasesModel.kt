package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * A new release card for the explore tab: the feature it opens, its 1-based position (null to
 * append), its tag, image, and string resource names for its title and description.
 */
data class NewReleasesModel(
    @SerializedName("feature")
    val feature: String? = null,

    @SerializedName("position")
    val position: Int? = null,

    @SerializedName("tag")
    val tag: String? = null,

    @SerializedName("icon")
    val icon: String? = null,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("description")
    val description: String? = null
)
