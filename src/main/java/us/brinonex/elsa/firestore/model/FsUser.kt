/*
 * Firestore user document: each property maps to a snake_case field through getter and setter
 * annotations, and every default value gives the no-argument constructor Firestore uses to build
 * instances.
 */
package us.brinonex.elsa.firestore.model

import com.google.firebase.firestore.PropertyName

data class FsUser(
    @get:PropertyName("user_name") @set:PropertyName("user_name") var userName: String? = "",
    @get:PropertyName("user_id") @set:PropertyName("user_id") var userId: String? = "",
    @get:PropertyName("owned_custom_list_count") @set:PropertyName("owned_custom_list_count") var ownedCustomListCount: Int? = 0,
    @get:PropertyName("favorite_custom_list_count") @set:PropertyName("favorite_custom_list_count") var favoriteCustomListCount: Int? = 0
)
