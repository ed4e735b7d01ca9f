/*
 * Forwards any task failure to the tag-list callback's onFailure, dropping the exception; a null
 * callback ignores it.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnFailureListener

class TagListFailureListener(private val callback: CustomListFirestoreHelper.TagListFetchCallBack?) :
        OnFailureListener {
    override fun onFailure(it: Exception) {
        callback?.onFailure()
    }
}
