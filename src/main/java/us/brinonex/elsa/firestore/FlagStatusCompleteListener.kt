/*
 * First step of flagging or unflagging a custom list. Given the read list document, it prepares a
 * write batch that moves flagged_users_count by one and may change is_public. It then reads the
 * current user's document for listTag and hands the batch to FlagStatusBatchCompleteListener,
 * which adds the user write and commits. That next listener reads helper, screen, isFlagged,
 * listTag and callback from this instance through its outer field. Nothing is written in this
 * step.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.screens.base.ScreenBase

class FlagStatusCompleteListener(val helper: CustomListFirestoreHelper,
                                 val screen: ScreenBase?,
                                 val isFlagged: Boolean,
                                 val listTag: String,
                                 val callback: CustomListFirestoreHelper.CustomListUserCallback?) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        // A closed screen stops the flow before any batch is built, and the callback is not
        // called.
        if (screen?.isActivityClosed == true) {
            //Activity finished
            return
        }

        if (task.isSuccessful && task.result.exists()) {
            val batch = FirestoreUtil.getFirestoreRef().batch()
            var oldClCustomList: CustomList? = null

            try {
                oldClCustomList = task.result?.toObject(CustomList::class.java)
            } catch (e: Exception) {
                //Nothing to do
            }

            // An unparsable list falls back to count 0, not public and an empty author id. The
            // threshold checks below use the count as read, while the increment is applied to the
            // stored value.
            val oldFlagCount = oldClCustomList?.flaggedUsersCount ?: 0
            val oldPublicFlag = oldClCustomList?.isPublic ?: false
            val authorId = oldClCustomList?.authorId ?: ""

            val reference = task.result.reference

            batch.update(reference, "flagged_users_count", FieldValue.increment(if (isFlagged) 1L else -1L))
            if (isFlagged) {
                // Flagging hides the list once the new count reaches 10: with 9 stored, 9 + 1 = 10
                // sets is_public to false. It is written false again on every later flag.
                if ((oldFlagCount + 1) >= 10) {
                    batch.update(reference, "is_public", false)
                }
            } else {
                // Unflagging makes the list public again only when the count goes from 10 to 9 and
                // the list is currently not public. For example, 10 stored and private becomes 9
                // and public, while 11 becomes 10 and stays private.
                if (oldFlagCount >= 10 && (oldFlagCount - 1) < 10 && !oldPublicFlag) {
                    batch.update(reference, "is_public", true)
                }
            }

            //Check if it exists or not, based on that create or update
            FirestoreUtil.getCLUserDocReferrence(listTag, helper.userId).get().addOnCompleteListener(FlagStatusBatchCompleteListener(this, batch, authorId))
        } else {
            // A failed read or a missing list reports failure, and no batch is built.
            callback?.onFailure()
        }
    }
}
