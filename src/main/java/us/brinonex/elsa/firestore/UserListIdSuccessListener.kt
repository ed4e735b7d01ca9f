/*
 * Collects the document ids of a successful query in result order and passes them to the optional
 * callback.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

internal class UserListIdSuccessListener(val callback: CustomListFirestoreHelper.UserListIdCallback?) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(data: QuerySnapshot?) {
        val listIds = ArrayList<String>()
        // !! throws if a null snapshot is delivered; an empty result still calls onSuccess with an
        // empty list.
        for (document in data!!) {
            listIds.add(document.id)
        }
        callback?.onSuccess(listIds)
    }
}
