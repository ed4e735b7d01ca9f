package us.brinonex.elsa.screens.game.base

import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker

/**
 * A karaoke screen scores each lyric line separately, so results come back with the line index.
 * Lyrics carry no stress markers.
 */
interface KaraokeGameInterface : GameInterface {

    fun onStreamFinished(exerciseIndex: Int, result: SpeechRecorderResult)

    override fun getDefaultStressMarkers(): MutableList<WordStressMarker> {
        return ArrayList()
    }
}
