/*
 * Reports a failed list id query to the optional callback as a bare onFailure, without the
 * exception.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnFailureListener

internal class UserListIdFailureListener(val callback: CustomListFirestoreHelper.UserListIdCallback?) : OnFailureListener {
    override fun onFailure(it: Exception) {
        callback?.onFailure()
    }
}
