/*
 * Delivers the current user's list document to a CustomListUserCallback once. The first event
 * removes the registration held in the shared Ref, which the caller fills after
 * addSnapshotListener returns. Errors go to onFailure; otherwise the parsed user goes to
 * onSuccess, or null when the document is missing or unmappable.
 */
package us.brinonex.elsa.firestore

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref
import us.brinonex.elsa.firestore.model.CLUser

internal class FlagStatusUserListener(val registration: Ref.ObjectRef<ListenerRegistration?>,
                                      val callback: CustomListFirestoreHelper.CustomListUserCallback) : EventListener<DocumentSnapshot> {

    override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        registration.element?.remove()
        if (e != null) {
            callback.onFailure()
            return
        }

        var clUser: CLUser? = null
        try {
            // Mapping exceptions are swallowed, so a malformed document looks the same as a
            // missing one.
            clUser = snapshot?.toObject(CLUser::class.java)
        } catch (e: Exception) {
            //Nothing to do
        }
        callback.onSuccess(clUser)
    }
}
