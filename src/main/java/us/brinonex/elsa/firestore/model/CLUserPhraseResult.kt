/*
 * Firestore model for one entry in CLUserPhrase.phonemes: a start and end index pair with a score
 * type string.
 */
package us.brinonex.elsa.firestore.model

import com.google.firebase.firestore.PropertyName

data class CLUserPhraseResult(
        @get:PropertyName("start_index") @set:PropertyName("start_index") var startIndex: Int = 0,
        @get:PropertyName("end_index") @set:PropertyName("end_index") var endIndex: Int = 0,
        @get:PropertyName("score_type") @set:PropertyName("score_type") var scoreType: String = ""
)
