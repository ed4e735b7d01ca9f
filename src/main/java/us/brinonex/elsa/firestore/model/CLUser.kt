/*
 * Holds one user's entry in a custom list, with their name and their vote, favorite and flag
 * markers stored under snake_case field names.
 */
package us.brinonex.elsa.firestore.model

import com.google.firebase.firestore.PropertyName

/**
 * Only the constructor properties take part in the generated equals, hashCode, copy and toString.
 * docId, declared in the body, is left out, so entries from different lists with equal fields
 * compare equal.
 */
data class CLUser(
        @get:PropertyName("user_id") @set:PropertyName("user_id") var user_id: String? = "",
        @get:PropertyName("user_name") @set:PropertyName("user_name") var user_name: String? = "",
        @get:PropertyName("up_vote") @set:PropertyName("up_vote") var upVote: Boolean? = false,
        @get:PropertyName("down_vote") @set:PropertyName("down_vote") var downVote: Boolean? = false,
        @get:PropertyName("is_favorite") @set:PropertyName("is_favorite") var isFavorite: Boolean? = false,
        @get:PropertyName("is_flagged") @set:PropertyName("is_flagged") var isFlagged: Boolean? = false
) {
    // The id of the list document this user entry belongs to.
    var docId: String? = null
}
