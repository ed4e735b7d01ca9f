package us.brinonex.elsa.screens.home.word.list.adapter

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme

/**
 * One phrase of the word list: its text, audio file, last score (0 when not played) and the
 * scored phonemes of that try.
 */
data class WordListCoreAdapterModel(
    val sentence: String,
    val audioPath: String,
    val score: Float,
    val phonemes: List<Phoneme>
)
