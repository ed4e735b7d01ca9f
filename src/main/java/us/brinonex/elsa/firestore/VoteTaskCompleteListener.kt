/*
 * Records a user's up-vote or down-vote on a custom list in one Firestore batch and reports the
 * updated list and voter record. This task is the read of the list document. The chain then reads
 * the voter document under ownerId, builds a batch that writes the vote and adjusts the list's
 * counters, and commits it. After the commit it reads the voter document once through a snapshot
 * listener and re-reads the list. Finally it passes both to VoteCountCallback and copies them into
 * the list's tag, tag_recent and tag_popular. Only the first two reads stop early when the screen
 * is closed.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.screens.base.ScreenBase

class VoteTaskCompleteListener(private val helper: CustomListFirestoreHelper,
                               private val base: ScreenBase?,
                               private val ownerId: String,
                               private val isUpVote: Boolean,
                               private val callback: CustomListFirestoreHelper.VoteCountCallback?,
                               private val dismissProgress: Boolean) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (base != null && base.isActivityClosed) {
            // Do nothing if activity is closed.
            return
        }

        // A missing list document counts as a failed read and goes to the final else branch.
        if (task.isSuccessful && task.result.exists()) {
            val batch = FirestoreUtil.getFirestoreRef().batch()
            val listReference = task.result.reference
            var customList: CustomList? = null
            try {
                // A document that doesn't map onto CustomList leaves customList null, so the
                // values below fall back to defaults and zero counts.
                customList = task.result.toObject(CustomList::class.java)
            } catch (e: Exception) {
            }

            val tagId = customList?.tagId ?: ""
            val authorId = customList?.authorId ?: ""
            // These counts come from this first read and guard the decrements below; they are not
            // read again before the batch commits.
            val upVoteCount = customList?.upvoteCount ?: 0
            val downVoteCount = customList?.downvoteCount ?: 0

            // Reads the current user's vote record under ownerId to learn any earlier choice.
            FirestoreUtil.getCLUserDocReferrence(ownerId, helper.userId).get().addOnCompleteListener(
                    object : OnCompleteListener<DocumentSnapshot> {
                        override fun onComplete(task: Task<DocumentSnapshot>) {
                            if (base != null && base.isActivityClosed) {
                                // Do nothing if activity is closed.
                                return
                            }

                            val alreadyUpVoted: Boolean
                            val alreadDownVoted: Boolean

                            // An existing voter document is updated in place. Its stored up_vote
                            // and down_vote flags, taken as false when absent, decide which
                            // counters this vote changes.
                            if (task.isSuccessful && task.result.exists()) {
                                val data = HashMap<String, Any>()
                                data["up_vote"] = isUpVote
                                data["down_vote"] = !isUpVote

                                if (helper.userName.isNotEmpty()) {
                                    data["user_name"] = helper.userName
                                }

                                alreadyUpVoted = (task.result.data?.get("up_vote") ?: false) as Boolean
                                alreadDownVoted = (task.result.data?.get("down_vote") ?: false) as Boolean

                                batch.update(task.result.reference, data)
                            } else {
                                // A first-time voter gets a new document created with set, where
                                // is_author is true only when the list's authorId equals
                                // helper.userId.
                                val data = HashMap<String, Any>()
                                data["up_vote"] = isUpVote
                                data["down_vote"] = !isUpVote
                                data["is_author"] = authorId == helper.userId
                                data["user_id"] = helper.userId

                                if (helper.userName.isNotEmpty()) {
                                    data["user_name"] = helper.userName
                                }

                                batch.set(FirestoreUtil.getCLUserCollectionReferrence(ownerId).document(helper.userId), data)

                                // Initialize to false as this is the first time the user is making a choice
                                alreadyUpVoted = false
                                alreadDownVoted = false
                            }

                            // Example: a user who had down-voted now up-votes, so alreadyUpVoted
                            // is false and alreadDownVoted is true. With downVoteCount 3, the
                            // batch adds 1 to up_vote_count and subtracts 1 from down_vote_count.
                            // Repeating the same up-vote changes neither count, because the stored
                            // flags then read true and false.
                            if (isUpVote) {
                                // Chose 'upVote' option
                                if (!alreadyUpVoted) {
                                    batch.update(listReference, "up_vote_count", FieldValue.increment(1))
                                }

                                // If the last selection was 'downVote', reverse it
                                if (downVoteCount >= 1 && alreadDownVoted) {
                                    // The guard uses the count from the first read, so a list read
                                    // with 0 down-votes is never decremented here.
                                    batch.update(listReference, "down_vote_count", FieldValue.increment(-1))
                                }
                            } else {
                                // Chose 'downVote' option
                                if (!alreadDownVoted) {
                                    batch.update(listReference, "down_vote_count", FieldValue.increment(1))
                                }

                                // If the last selection was 'upVote', reverse it
                                if (upVoteCount >= 1 && alreadyUpVoted) {
                                    batch.update(listReference, "up_vote_count", FieldValue.increment(-1))
                                }
                            }

                            // The snapshot listener below delivers the result once the commit
                            // succeeds.
                            batch.commit().addOnCompleteListener { commitTask ->
                            helper.cancelProgressDialog()
                            // The progress dialog is already dismissed above, so a failed commit
                            // only reports onFailure and skips the read-back.
                            if (!commitTask.isSuccessful) {
                                callback?.onFailure()
                                return@addOnCompleteListener
                            }

                            // Without a callback the batch is still committed, but nothing is read
                            // back and no tag copies are updated.
                            if (callback != null) {
                                var listenerRegistration: ListenerRegistration? = null
                                // The first event removes the registration, which turns this
                                // listener into a one-time read of the voter document after the
                                // commit.
                                listenerRegistration = FirestoreUtil.getCLUserDocReferrence(ownerId,
                                        helper.userId).addSnapshotListener(object : EventListener<DocumentSnapshot> {
                                    override fun onEvent(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                                        listenerRegistration?.remove()
                                        if (error != null) {
                                            // Operation completed, but there was an error receiving data back
                                            callback.onFailure()
                                            helper.cancelProgressDialog()
                                            return
                                        }

                                        var user: CLUser? = null
                                        try {
                                            // A missing or unparseable voter snapshot leaves user
                                            // null, and it is still passed on.
                                            user = value?.toObject(CLUser::class.java)
                                        } catch (e: Exception) {
                                        }

                                        listReference.get().addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                                            override fun onComplete(listTask: Task<DocumentSnapshot>) {
                                                var list: CustomList? = null
                                                // If the re-read fails, list stays null and
                                                // onSuccess still runs with it.
                                                if (listTask.isSuccessful && listTask.result.exists()) {
                                                    try {
                                                        list = listTask.result.toObject(CustomList::class.java)
                                                    } catch (e: Exception) {
                                                    }
                                                }

                                                callback.onSuccess(list, user)
                                                helper.cancelProgressDialog()

                                                // Update all the other list entities in the tags
                                                helper.updateCustomListInTag(ownerId, tagId, list, user)
                                                helper.updateCustomListInTag(ownerId, "tag_recent", list, user)
                                                helper.updateCustomListInTag(ownerId, "tag_popular", list, user)
                                            }

                                        })
                                    }
                                })
                            }
                            }
                        }
                    })
        } else {
            // On a failed or missing list read, the dialog is dismissed only when dismissProgress
            // is set, whereas the later paths dismiss it unconditionally.
            if (dismissProgress) {
                helper.cancelProgressDialog()
            }
            if (callback != null) {
                callback.onFailure()
            }
        }
    }
}
