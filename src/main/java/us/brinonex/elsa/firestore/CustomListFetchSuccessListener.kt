/*
 * Handles one step of a sequential fetch over listIds. Each successful read of a custom list
 * document is parsed and kept only if the current user authored it. The helper is then told to
 * fetch the next index. The same customLists array and callback are passed along the chain, so
 * kept lists accumulate in fetch order. This listener handles only success and does not itself
 * advance on failure.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.screens.base.ScreenBase

internal class CustomListFetchSuccessListener(val helper: CustomListFirestoreHelper,
                                              val customLists: ArrayList<CustomList>,
                                              val index: Int,
                                              val callback: CustomListFirestoreHelper.UserCustomListCallback,
                                              val listIds: List<String>,
                                              val screen: ScreenBase) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
        var customList: CustomList? = null
        try {
            customList = documentSnapshot?.toObject(CustomList::class.java)
        } catch (e: Exception) {
            //Nothing to do
        }

        // Lists that fail to parse or belong to another author are dropped, but the chain below
        // still advances past them.
        if (customList != null && helper.isAuthor(customList.authorId)) {
            customLists.add(customList)
            // Passes both the source index and customLists.lastIndex, the slot of the list just
            // added. These differ once lists have been skipped: with ids 0 and 1 dropped and id 2
            // kept, index is 2 but lastIndex is 0. listIds.size is passed as the total.
            helper.getUserPhraseIds(index, customLists, callback, listIds.size, customLists.lastIndex)
        }

        //One element completed, proceed to next item...
        helper.startFetching(index + 1, listIds, customLists, callback, screen)
    }
}
