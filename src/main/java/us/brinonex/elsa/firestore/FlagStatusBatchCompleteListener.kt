/*
 * Finishes a flag or unflag action started by FlagStatusCompleteListener. After the current user's
 * document for the list is read, it adds a write for that document to the batch that already holds
 * the list's count and visibility updates. It then commits everything together. An existing user
 * document gets the new flag state and, if known, the user name. A missing document or a failed
 * read leads to a merge set that also writes the author marker and user id. Afterwards, if a
 * callback was given, a one-shot snapshot listener reports the user document to it.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import kotlin.jvm.internal.Ref
import java.util.HashMap

class FlagStatusBatchCompleteListener(val outer: FlagStatusCompleteListener,
                                      val batch: WriteBatch,
                                      val authorId: String?) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        // If the screen closed while the read was in flight, the batch prepared earlier is never
        // committed and the callback is not called.
        if (outer.screen?.isActivityClosed == true) {
            //Activity finished
            return
        }

        // A failed read goes to the create path as well, so a read error still writes the user
        // document with a merge set.
        if (task.isSuccessful && task.result.exists()) {
            val map = HashMap<String, Any?>()
            map["is_flagged"] = outer.isFlagged
            // user_name is added only when non-empty, so an update never overwrites a stored name
            // with an empty one.
            if (outer.helper.userName.isNotEmpty()) {
                map["user_name"] = outer.helper.userName
            }

            batch.update(task.result.reference, map)
        } else {
            val map = HashMap<String, Any?>()
            map["is_flagged"] = outer.isFlagged
            // is_author compares the list's authorId with the current user id. It is written only
            // on this create path, not on update.
            map["is_author"] = (authorId == outer.helper.userId)
            map["user_id"] = outer.helper.userId
            if (outer.helper.userName.isNotEmpty()) {
                map["user_name"] = outer.helper.userName
            }

            // SetOptions.merge keeps any other fields already on the document.
            batch.set(FirestoreUtil.getCLUserCollectionReferrence(outer.listTag).document(outer.helper.userId), map, SetOptions.merge())
        }

        // The commit result is not observed; the dialog is cancelled and the listener attached
        // without waiting for it.
        batch.commit()
        outer.helper.cancelProgressDialog()

        // Listen to the user document and pass the current user to the callback.
        val callBack = outer.callback
        if (callBack != null) {
            // The holder lets FlagStatusUserListener remove its own registration, which is only
            // known after addSnapshotListener returns.
            val registration: Ref.ObjectRef<ListenerRegistration?> = Ref.ObjectRef()
            registration.element = null
            registration.element = FirestoreUtil.getCLUserDocReferrence(outer.listTag, outer.helper.userId).addSnapshotListener(FlagStatusUserListener(registration, callBack))
        }
    }
}
