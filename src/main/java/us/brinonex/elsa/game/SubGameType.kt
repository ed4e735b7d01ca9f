package us.brinonex.elsa.game

/**
 * Game types that the content gives as a game type plus a sub game type, e.g. "pronunciation"
 * with "linkage".
 */
enum class SubGameType(val gameType: String, val subGameType: String, val resolvedType: GameType) {
    PRONUNCIATION_LINKAGE("pronunciation", "linkage", GameType.PRONUNCIATION_LINKAGE),
    CONVERSATION_LINKAGE("conversation", "linkage", GameType.CONVERSATION_LINKAGE),
    VIDEO_CONVERSATION("conversation", "video", GameType.VIDEO_CONVERSATION),
    LISTEN_AUDIO2TEXT("listen", "audio2text", GameType.LISTEN_AUDIO2TEXT),
    LISTEN_TEXT2AUDIO("listen", "text2audio", GameType.LISTEN_TEXT2AUDIO);

    companion object {
        /**
         * The pair matched ignoring case; an unknown pair falls back to the plain game type, and
         * null when that is unknown too.
         */
        fun getGameType(type: String?, subType: String?): GameType? {
            return values().firstOrNull {
                it.gameType.equals(type, ignoreCase = true) && it.subGameType.equals(subType, ignoreCase = true)
            }?.resolvedType ?: GameType.from(type)
        }
    }
}
