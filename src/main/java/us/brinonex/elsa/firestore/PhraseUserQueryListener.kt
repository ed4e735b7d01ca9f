/*
 * Completes a Firestore query for a user's phrase documents and gives the caller one UserCLModel
 * per phrase. When the query returns documents, helper.fetchResultOfUserPhrase starts at index 0,
 * and its results are matched back to the phrases list by phrase ID. An empty or failed query, or
 * a failed fetch, delivers defaultResults through onSuccess instead. Every path checks
 * screen.isActivityClosed before touching the progress dialog or the callback.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel

class PhraseUserQueryListener<TResult>(private val helper: CustomListFirestoreHelper,
                                       private val screen: ScreenBase,
                                       private val callback: CustomListFirestoreHelper.PhraseResultsCallback?,
                                       private val phrases: MutableList<CLPhrase>,
                                       private val defaultResults: MutableList<UserCLModel>) : OnCompleteListener<QuerySnapshot> {


    override fun onComplete(subTask: Task<QuerySnapshot>) {
        val userPhraseList = mutableListOf<UserCLModel>()
        if (subTask.isSuccessful) {
            if (!subTask.result.isEmpty) {
                val allPhraseIds = subTask.result.documents
                // Starts the fetch at index 0 over all returned documents, passing the still-empty
                // userPhraseList; the outcome arrives asynchronously in the callback below.
                helper.fetchResultOfUserPhrase(0, allPhraseIds, userPhraseList,
                        object : CustomListFirestoreHelper.PhraseResultsCallback {
                            override fun onSuccess(phraseResults: MutableList<UserCLModel>) {
                                if (screen.isActivityClosed) {
                                    return
                                }

                                val phraseResultList = mutableListOf<UserCLModel>()
                                // The output follows the order of phrases, not of the fetched
                                // results. A phrase that fromPhraseID can't match still gets an
                                // entry, with a null user phrase.
                                for (phrase in phrases) {
                                    val phraseResult = helper.fromPhraseID(phrase.phraseId, phraseResults)
                                    phraseResultList.add(UserCLModel(phrase, phraseResult?.clUserPhrase))
                                }
                                callback?.onSuccess(phraseResultList)
                                helper.cancelProgressDialog()
                            }

                            override fun onFailure() {
                                if (screen.isActivityClosed) {
                                    return
                                }
                                helper.cancelProgressDialog()
                                // A failed fetch is still reported through onSuccess with
                                // defaultResults, so this listener never calls onFailure.
                                callback?.onSuccess(defaultResults)
                            }
                        })
            } else {
                if (!screen.isActivityClosed) {
                    helper.cancelProgressDialog()
                    callback?.onSuccess(defaultResults)
                }
            }
        } else {
            if (!screen.isActivityClosed) {
                helper.cancelProgressDialog()
                callback?.onSuccess(defaultResults)
            }
        }
    }
}
