/*
 * Maps a scored phrase document from Firestore to Kotlin, with its phonemes held as a nested list
 * of CLUserPhraseResult objects.
 */
package us.brinonex.elsa.firestore.model

import com.google.firebase.firestore.PropertyName

/**
 * Every parameter has a default, which gives Firestore the no-argument constructor it needs to
 * deserialize.
 */
data class CLUserPhrase(
        @get:PropertyName("phrase_id") @set:PropertyName("phrase_id") var phraseId: String? = "",
        @get:PropertyName("phrase") @set:PropertyName("phrase") var phrase: String? = "",
        @get:PropertyName("score") @set:PropertyName("score") var score: Int? = 0,
        @get:PropertyName("phonemes") @set:PropertyName("phonemes") var phonemes: List<CLUserPhraseResult>? = arrayListOf()
)
