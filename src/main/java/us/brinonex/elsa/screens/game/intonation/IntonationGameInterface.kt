package us.brinonex.elsa.screens.game.intonation

import us.brinonex.elsa.api.speech.server.model.post.websocket.IntonationTargetInfo
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.screens.game.base.GameInterface

/**
 * An intonation screen sends word prominence targets instead of stress markers.
 */
interface IntonationGameInterface : GameInterface {

    fun getIntonationTargetInfos(): List<IntonationTargetInfo>?

    override fun getDefaultStressMarkers(): List<WordStressMarker>? {
        return null
    }
}
