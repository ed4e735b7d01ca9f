/*
 * Holds one phrase of a custom list as Firestore maps it, with each property read and written
 * under its snake_case field name.
 */
package us.brinonex.elsa.firestore.model

import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * Every parameter has a default, which gives the no-argument constructor Firestore needs to build
 * the object when reading.
 */
data class CLPhrase(
        @get:PropertyName("phrase_id") @set:PropertyName("phrase_id") var phraseId: String? = "",
        @ServerTimestamp @get:PropertyName("created") @set:PropertyName("created") var created: Date? = null,
        @get:PropertyName("phrase") @set:PropertyName("phrase") var phrase: String? = "",
        @get:PropertyName("audio_url") @set:PropertyName("audio_url") var audioUrl: String? = "",
        @get:PropertyName("transcript") @set:PropertyName("transcript") var transcript: String? = "",
        @get:PropertyName("translation") @set:PropertyName("translation") var translation: String? = "",
        @get:PropertyName("definition") @set:PropertyName("definition") var definition: String? = ""
)
