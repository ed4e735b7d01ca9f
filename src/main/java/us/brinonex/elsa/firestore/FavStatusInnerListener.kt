package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref
import us.brinonex.elsa.screens.helper.SuccessFailureCallback

/**
 * Runs when the batch that changes a user's favourite status on a custom list is committed. On
 * success it reads the user's entry under the list once (FavStatusUserListener), reports it and
 * refreshes the cached list under the tag listId and under the recent and popular tags.
 */
internal class FavStatusInnerListener(val outer: Outer,
                                      val listId: String?,
                                      val callback: SuccessFailureCallback) : OnCompleteListener<Void> {

    /**
     * The favourite update: the helper doing it and the id of the custom list it changes.
     */
    class Outer(val helper: CustomListFirestoreHelper, val listTag: String)

    override fun onComplete(task: Task<Void>) {
        outer.helper.cancelProgressDialog()
        if (!task.isSuccessful) {
            callback.onFailure()
            return
        }
        val registration: Ref.ObjectRef<ListenerRegistration?> = Ref.ObjectRef()
        registration.element = null
        registration.element = FirestoreUtil.getCLUserDocReferrence(outer.listTag, outer.helper.getUserId())
                .addSnapshotListener(FavStatusUserListener(registration, callback, this))
    }
}
