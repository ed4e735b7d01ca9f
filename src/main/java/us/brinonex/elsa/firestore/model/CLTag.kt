/*
 * Holds one custom-list tag as Firestore maps it, under snake_case field names.
 */
package us.brinonex.elsa.firestore.model

import com.google.firebase.firestore.PropertyName

/**
 * This is a plain class, not a data class, so instances compare by identity; the defaults on every
 * parameter still give a no-argument constructor.
 */
class CLTag(
        @get:PropertyName("tag_id") @set:PropertyName("tag_id") var tagId: String? = "",
        @get:PropertyName("category_list_order") @set:PropertyName("category_list_order") var categoryListOrder: Int? = 0,
        @get:PropertyName("tag_name") @set:PropertyName("tag_name") var tagName: String? = "",
        @get:PropertyName("tag_bg_url") @set:PropertyName("tag_bg_url") var tagBgUrl: String? = "",
        @get:PropertyName("tag_icon_url") @set:PropertyName("tag_icon_url") var tagIconUrl: String? = "",
        @get:PropertyName("tag_bg_gradient_color") @set:PropertyName("tag_bg_gradient_color") var tagBgGradientColor: List<String>? = emptyList()
)
