/*
 * A tag-list fetch callback whose success and failure handlers both ignore everything.
 */
package us.brinonex.elsa.firestore

import us.brinonex.elsa.firestore.model.CLTag

class EmptyTagListCallback1 : CustomListFirestoreHelper.TagListFetchCallBack {
    override fun onSuccess(tagList: List<CLTag>?) {}
    override fun onFailure() {}
}
