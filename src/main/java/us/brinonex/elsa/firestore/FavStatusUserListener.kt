/*
 * Reads the current user's document after a favourite-status change, reports it through the
 * callback and refreshes cached custom lists with it. The first event removes the snapshot
 * registration held in the shared Ref, which the caller fills after addSnapshotListener returns,
 * so later changes are not delivered. On success the callback is cast to CustomListUserCallback,
 * so a callback of any other type throws ClassCastException. Cached lists are then updated through
 * outerListener.outer.
 */
package us.brinonex.elsa.firestore

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.screens.helper.SuccessFailureCallback

internal class FavStatusUserListener(val registration: Ref.ObjectRef<ListenerRegistration?>,
                                     val callback: SuccessFailureCallback,
                                     val outerListener: FavStatusInnerListener) : EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        // Removing the registration on the first event makes this a one-shot read.
        registration.element?.remove()
        if (e != null) {
            // An error ends the handling here, and cached lists are not touched.
            callback.onFailure()
            return
        }

        var clUser: CLUser? = null
        try {
            // A missing document, or one that cannot be mapped, gives null, and that null is still
            // passed to onSuccess.
            clUser = snapshot?.toObject(CLUser::class.java)
        } catch (e: Exception) {
            //Nothing to do
        }
        (callback as CustomListFirestoreHelper.CustomListUserCallback).onSuccess(clUser)

        // Cached lists are refreshed only with a parsed user; null leaves them as they are.
        if (clUser != null) {
            //Keep CL up to date
            outerListener.outer.helper.updateCustomListInTag(outerListener.outer.listTag, outerListener.listId, null, clUser)
            // The same update is repeated with the fixed ids tag_recent and tag_popular under the
            // same listTag.
            outerListener.outer.helper.updateCustomListInTag(outerListener.outer.listTag, "tag_recent", null, clUser)
            outerListener.outer.helper.updateCustomListInTag(outerListener.outer.listTag, "tag_popular", null, clUser)
        }
    }
}
