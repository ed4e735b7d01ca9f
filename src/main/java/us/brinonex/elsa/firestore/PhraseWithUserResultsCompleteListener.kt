/*
 * Turns a phrase query result into CLPhrase objects and UserCLModel wrappers for a custom list. It
 * then either returns them right away or first loads the current user's phrase data. Each parsed
 * phrase goes into phrases and is wrapped with a null second argument in userCLModelList. When
 * user phrases are skipped or nothing was parsed, the progress dialog is cancelled and the
 * wrappers go straight to the callback. Otherwise the user phrase collection for listTag is read,
 * and UserPhrasesCompleteListener takes over with this instance and both lists.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel

/**
 * Load user specific phrases (from result).
 */
internal class PhraseWithUserResultsCompleteListener(val helper: CustomListFirestoreHelper,
                                                     val skipUserPhrases: Boolean?,
                                                     val screen: ScreenBase,
                                                     val callback: CustomListFirestoreHelper.PhraseResultsCallback?,
                                                     val listTag: String) : OnCompleteListener<QuerySnapshot> {

    override fun onComplete(task: Task<QuerySnapshot>) {
        val phrases = ArrayList<CLPhrase>()
        val phraseIds = ArrayList<String>()
        val userCLModelList = ArrayList<UserCLModel>()

        // A failed or empty query leaves the lists empty, which leads to the early return below
        // with an empty result rather than a failure.
        if (task.isSuccessful && !task.result.isEmpty) {
            for (document in task.result.documents) {
                var clPhrase: CLPhrase? = null
                try {
                    clPhrase = document.toObject(CLPhrase::class.java)
                } catch (e: Exception) {
                    //Nothing to do
                }

                // Documents that do not map to CLPhrase are skipped and added to none of the
                // lists.
                if (clPhrase == null) {
                    continue
                }

                phrases.add(clPhrase)
                val phraseId = clPhrase.phraseId
                if (!phraseId.isNullOrEmpty()) {
                    phraseIds.add(phraseId)
                }
                // Every wrapper is created here with null as its second argument, before any user
                // data is read.
                userCLModelList.add(UserCLModel(clPhrase, null))
            }
        }

        // skipUserPhrases is nullable; only an explicit true skips, and null behaves like false.
        if (skipUserPhrases == true || userCLModelList.isEmpty()) {
            // If the screen has closed, neither the dialog nor the callback is touched, and the
            // method still returns without loading user phrases.
            if (!screen.isActivityClosed) {
                helper.cancelProgressDialog()
                callback?.onSuccess(userCLModelList)
            }
            return
        }

        //Load user specific phrases
        val query = FirestoreUtil.getCLUserPhraseCollectionReference(listTag, helper.userId)
        // The dialog is not cancelled on this path. The next listener gets this instance and can
        // reach helper, screen and callback through it.
        query.get().addOnCompleteListener(UserPhrasesCompleteListener(this, phrases, userCLModelList))
    }
}
