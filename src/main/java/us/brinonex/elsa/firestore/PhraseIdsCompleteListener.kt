/*
 * Collects the ids of the documents returned by a phrase query and appends them to the phraseIds
 * of the custom list at listIndex. That list is then reported to the callback. The ids are
 * document ids, not a field inside the documents. Several of these listeners run for one set of
 * lists, and the one whose position equals total - 1 also calls onCompleted with the whole array.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import us.brinonex.elsa.firestore.model.CustomList

/**
 * After getting the phrases (from database) for the specific list id, create the phrase id list for the custom list.
 */
internal class PhraseIdsCompleteListener(val lists: ArrayList<CustomList>?,
                                         val listIndex: Int,
                                         val callback: CustomListFirestoreHelper.UserCustomListCallback,
                                         val position: Int,
                                         val total: Int) : OnCompleteListener<QuerySnapshot> {

    override fun onComplete(task: Task<QuerySnapshot>) {
        //Get the phrase ids
        val phraseIds = ArrayList<String>()
        if (task.isSuccessful) {
            // A failed or empty query skips onSuccess. A list without phrases is then never
            // reported on its own, though it stays in lists.
            if (!task.result.isEmpty) {
                for (document in task.result.documents) {
                    try {
                        val id = document.id
                        phraseIds.add(id)
                    } catch (e: Exception) {
                        //Nothing to do
                    }
                }

                // listIndex must be a valid index of lists, or get throws here; a null phraseIds
                // skips the add.
                lists?.get(listIndex)?.phraseIds?.addAll(phraseIds)

                val customList = lists?.get(listIndex)
                callback.onSuccess(customList)
            }
        }

        // Completion is keyed on position alone. With total 3, only position 2 calls onCompleted,
        // whatever its own result and whether or not the other listeners have finished.
        if (position == total - 1) {
            callback.onCompleted(lists)
        }
    }
}
