/*
 * Runs when the query for the user's phrase results finishes. It hands the found documents to
 * helper.fetchResultOfUserPhrase, called with 0 and a fresh empty list, then pairs each of phrases
 * with the result whose phrase id matches and delivers the rows through outer.callback. Each path
 * that delivers cancels the progress dialog first, and nothing is delivered or dismissed once
 * outer.screen reports its activity closed.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel

/**
 * Joins the user's own results to the list's phrases. models holds the phrases without user data
 * and is delivered as it is when the user has no results or reading them fails.
 */
internal class UserPhrasesCompleteListener(val outer: PhraseWithUserResultsCompleteListener,
                                           val phrases: List<CLPhrase>,
                                           val models: MutableList<UserCLModel>) : OnCompleteListener<QuerySnapshot> {

    override fun onComplete(task: Task<QuerySnapshot>) {
        val helper = outer.helper
        val screen = outer.screen
        // A failed query and an empty one are treated alike: the phrases go out without user data
        // as a success, so the list still shows.
        if (!task.isSuccessful || task.result.isEmpty) {
            if (!screen.isActivityClosed) {
                helper.cancelProgressDialog()
                outer.callback?.onSuccess(models)
            }
            return
        }

        helper.fetchResultOfUserPhrase(0, task.result.documents, mutableListOf(),
                object : CustomListFirestoreHelper.PhraseResultsCallback {
                    override fun onSuccess(phraseResults: MutableList<UserCLModel>) {
                        if (screen.isActivityClosed) {
                            return
                        }
                        // The rows follow the order of phrases, not of phraseResults, one per
                        // phrase; a phrase with no matching result gets a null user phrase. For
                        // example, three phrases and one result give three rows, two of them
                        // without user data.
                        val results = mutableListOf<UserCLModel>()
                        for (phrase in phrases) {
                            val phraseResult = helper.fromPhraseID(phrase.phraseId, phraseResults)
                            results.add(UserCLModel(phrase, phraseResult?.clUserPhrase))
                        }
                        helper.cancelProgressDialog()
                        outer.callback?.onSuccess(results)
                    }

                    // Failing to read the results still reports success, with the phrases alone.
                    override fun onFailure() {
                        if (screen.isActivityClosed) {
                            return
                        }
                        helper.cancelProgressDialog()
                        outer.callback?.onSuccess(models)
                    }
                })
    }
}
