/*
 * On a failed read, ends the custom list fetch by handing the lists gathered so far to
 * onCompleted. The exception itself is dropped.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnFailureListener
import us.brinonex.elsa.firestore.model.CustomList

internal class UserCustomListFailureListener(val callback: CustomListFirestoreHelper.UserCustomListCallback,
                                             val lists: ArrayList<CustomList>) : OnFailureListener {

    override fun onFailure(it: Exception) {
        callback.onCompleted(lists)
    }
}
