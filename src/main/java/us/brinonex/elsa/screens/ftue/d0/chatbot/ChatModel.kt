/*
 * Holds one chat entry: its type plus whichever message ids, English texts, audio clips or lesson
 * target that type needs. Each secondary constructor fills only its own group of fields. All other
 * fields keep their defaults: -1 ids, empty strings, a null game type and false.
 */
package us.brinonex.elsa.screens.ftue.d0.chatbot

import us.brinonex.elsa.game.GameType

/**
 * Used alone for entries that need only a type, such as exercise boxes and the final message.
 */
class ChatModel(val chatType: ChatType? = null) {

    var enChatMessage: String = ""
    var chatMessageId: Int = -1
    var messageScoreBelow80Id: Int = -1
    var enMessageScoreBelow80: String = ""
    var messageScoreAboveOrEqual80Id: Int = -1
    var enMessageScoreAboveOrEqual80: String = ""
    var audioId: Int = -1
    /**
     * Both ids default to empty strings, but the lesson constructor may store null in them.
     */
    var lessonId: String? = ""
    var moduleId: String? = ""
    var gameType: GameType? = null
    var lowScoreAudioId: Int = -1
    var lastFinishedChat: Boolean = false

    /**
     * The first three values after chatType are the below-80 id, the at-or-above-80 id and the
     * below-80 text, in that order. The two audio ids come last.
     */
    constructor(chatType: ChatType, messageScoreBelow80: Int, messageScoreAboveOrEqual80: Int, enMessageScoreBelow80: String, enMessageScoreAboveOrEqual80: String, audioId: Int, lowScoreAudioId: Int): this(chatType) {
        this.messageScoreBelow80Id = messageScoreBelow80
        this.enMessageScoreBelow80 = enMessageScoreBelow80
        this.messageScoreAboveOrEqual80Id = messageScoreAboveOrEqual80
        this.enMessageScoreAboveOrEqual80 = enMessageScoreAboveOrEqual80
        this.audioId = audioId
        this.lowScoreAudioId = lowScoreAudioId
    }

    constructor(chatType: ChatType, chatMessage: Int, enChatMessage: String, audioId: Int): this(chatType) {
        this.chatMessageId = chatMessage
        this.enChatMessage = enChatMessage
        this.audioId = audioId
    }

    constructor(chatType: ChatType, enChatMessage: String): this(chatType) {
        this.enChatMessage = enChatMessage
    }

    constructor(chatType: ChatType, lessonId: String?, moduleId: String?, gameType: GameType?): this(chatType) {
        this.lessonId = lessonId
        this.moduleId = moduleId
        this.gameType = gameType
    }
}
