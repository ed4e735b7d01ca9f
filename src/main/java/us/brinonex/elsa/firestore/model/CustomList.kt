/*
 * Maps a custom phrase list document in Firestore to Kotlin, holding its name, author, tag,
 * counters for votes, flags and favorites, its visibility and its phrase data. Both the getter and
 * the setter carry PropertyName, so reads and writes use the same snake_case field names. Defaults
 * on every parameter give the no-argument constructor that Firestore needs to deserialize.
 */
package us.brinonex.elsa.firestore.model

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import java.util.ArrayList
import java.util.Date

/**
 * created and modified are ServerTimestamp fields, so when they are null on a write, Firestore
 * fills them with the server time. The phraseIds getter is marked Exclude, so phraseIds is not
 * written. phraseCount is a separate stored integer, and nothing in this class keeps it in step
 * with phraseIds.
 */
data class CustomList(
        @get:PropertyName("list_id") @set:PropertyName("list_id") var listId: String = "",
        @field:ServerTimestamp @get:PropertyName("created") @set:PropertyName("created") var created: Date? = null,
        @field:ServerTimestamp @get:PropertyName("modified") @set:PropertyName("modified") var modified: Date? = null,
        @get:PropertyName("name") @set:PropertyName("name") var name: String = "",
        @get:PropertyName("tag_id") @set:PropertyName("tag_id") var tagId: String = "",
        @get:PropertyName("author_id") @set:PropertyName("author_id") var authorId: String = "",
        @get:PropertyName("author_name") @set:PropertyName("author_name") var authorName: String = "",
        @get:PropertyName("down_vote_count") @set:PropertyName("down_vote_count") var downvoteCount: Int = 0,
        @get:PropertyName("flagged_users_count") @set:PropertyName("flagged_users_count") var flaggedUsersCount: Int = 0,
        @get:PropertyName("favorite_users_count") @set:PropertyName("favorite_users_count") var favoriteUsersCount: Int = 0,
        @get:PropertyName("up_vote_count") @set:PropertyName("up_vote_count") var upvoteCount: Int = 0,
        @get:PropertyName("is_public") @set:PropertyName("is_public") var isPublic: Boolean = false,
        @get:PropertyName("phrase_count") @set:PropertyName("phrase_count") var phraseCount: Int = 0,
        @get:Exclude @get:PropertyName("phrase_ids") @set:PropertyName("phrase_ids") var phraseIds: ArrayList<String> = arrayListOf<String>()
)
