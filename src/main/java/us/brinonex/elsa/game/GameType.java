/*
 * Enumerates the game kinds and ties each to four strings: its own key, a server key, a stream
 * type and an onboarding stream type. The static from methods turn keys back into constants, and
 * the predicates group constants into families such as conversation, linkage, stress and speech
 * games. Several constants share server and stream strings, so only the own key tells constants
 * apart.
 */
package us.brinonex.elsa.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public enum GameType {
    /**
     * Arguments are in the order gameType, serverGameType, streamType, onboardingStreamType, which
     * is not the field order below. For example, VIDEO_CONVERSATION has server key conversation
     * and stream type conversation_exercise, the same server and stream strings as CONVERSATION.
     */
    PRONUNCIATION("pronunciation", "pronunciation", "pronunciation_exercise", "pronunciation_exercise_onboarding"),
    WORD_STRESS("word_stress", "word_stress", "intonation_exercise", "intonation_exercise_onboarding"),
    SENTENCE_STRESS("sentence_stress", "sentence_stress", "prominence_exercise", "intonation_exercise_onboarding"),
    CONVERSATION("conversation", "conversation", "conversation_exercise", "conversation_exercise_onboarding"),
    VIDEO_CONVERSATION("video_conversation", "conversation", "conversation_exercise", "conversation_exercise_onboarding"),
    PRONUNCIATION_LINKAGE("pronunciation_linkage", "pronunciation", "pronunciation_exercise", "pronunciation_exercise_onboarding"),
    CONVERSATION_LINKAGE("conversation_linkage", "conversation", "conversation_exercise", "conversation_exercise_onboarding"),
    ASSESSMENT("assessment", "assessment", "assessment_test", ""),
    LISTEN_AUDIO2TEXT("listen_audio2text", "listen_audio2text", "", ""),
    LISTEN_TEXT2AUDIO("listen_text2audio", "listen_text2audio", "", ""),
    IELTS("ielts", "ielts", "", ""),
    KARAOKE("karaoke", "karaoke", "singalong_exercise", "");

    private final String gameType;
    private final String streamType;

    private final String serverGameType;

    private final String onboardingStreamType;

    GameType(String gameType, String serverGameType, String streamType, String onboardingStreamType) {
        this.gameType = gameType;
        this.serverGameType = serverGameType;
        this.streamType = streamType;
        this.onboardingStreamType = onboardingStreamType;
    }

    /**
     * Returns a new, modifiable list, and an input for which ListUtils.isNullOrEmpty holds gives
     * an empty one. Unknown strings are skipped, while order and duplicates are kept, so
     * ["Karaoke", "x", "karaoke"] gives [KARAOKE, KARAOKE].
     */
    public static List<GameType> from(List<String> pGameTypes) {
        List<GameType> gameTypes = new ArrayList<>();
        if (ListUtils.isNullOrEmpty(pGameTypes)) {
            return gameTypes;
        }

        for (String s : pGameTypes) {
            GameType gameType = GameType.from(s);
            if (gameType != null) {
                gameTypes.add(gameType);
            }
        }

        return gameTypes;
    }

    /**
     * Matches only the gameType key, ignoring case, and returns the first hit; server and stream
     * strings are not matched. Null or an unknown key gives null, because equalsIgnoreCase is
     * false for null.
     */
    public static GameType from(String pGameType) {
        for (GameType key : GameType.values()) {
            if (key.getGameType().equalsIgnoreCase(pGameType)) {
                return key;
            }
        }

        return null;
    }

    /**
     * When StringUtils.isNullOrEmpty holds for the sub type, this falls back to the single-key
     * lookup; otherwise the lookup is left entirely to SubGameType.
     */
    public static GameType from(String pGameType, String pSubGameType) {
        return StringUtils.isNullOrEmpty(pSubGameType) ? GameType.from(pGameType) :
                SubGameType.Companion.getGameType(pGameType, pSubGameType);
    }

    /**
     * Arrays.asList returns a fixed-size list, new on each call, so callers cannot add or remove
     * entries. These are the string keys, not the constants.
     */
    public static List<String> getDBSupportedExerciseGameTypes() {
        return Arrays.asList(CONVERSATION.gameType,
                VIDEO_CONVERSATION.gameType,
                PRONUNCIATION.gameType,
                WORD_STRESS.gameType);
    }

    public static List<GameType> getDBSupportedGameTypes() {
        return Arrays.asList(CONVERSATION,
                CONVERSATION_LINKAGE,
                VIDEO_CONVERSATION,
                PRONUNCIATION,
                PRONUNCIATION_LINKAGE,
                WORD_STRESS,
                SENTENCE_STRESS);
    }

    public static boolean isConversationGame(GameType gameType) {
        return gameType == VIDEO_CONVERSATION ||
                gameType == CONVERSATION ||
                gameType == CONVERSATION_LINKAGE;
    }

    /**
     * False only for null, since every non-null value is found among values().
     */
    public static boolean isGameTypeSupported(GameType gameType) {
        if (gameType == null) return false;

        for (GameType key : GameType.values()) {
            if (key == gameType) {
                return true;
            }
        }

        return false;
    }

    public static boolean isLinkageGame(GameType gameType) {
        return gameType == CONVERSATION_LINKAGE ||
                gameType == PRONUNCIATION_LINKAGE;
    }

    /**
     * Unknown or null keys give false. Every other type except the two listening types counts,
     * including ASSESSMENT, IELTS and KARAOKE.
     */
    public static boolean isSpeechGame(String gameType) {
        GameType gameTypeEnum = GameType.from(gameType);

        return gameTypeEnum != null &&
                gameTypeEnum != LISTEN_AUDIO2TEXT && gameTypeEnum != LISTEN_TEXT2AUDIO;
    }

    public String getGameType() {
        return gameType;
    }

    public String getOnboardingStreamType() {
        return onboardingStreamType;
    }

    public String getServerGameType() {
        return serverGameType;
    }

    public String getStreamType() {
        return streamType;
    }

    /**
     * Same three constants as the static isConversationGame, which also accepts null.
     */
    public boolean isConversationGame() {
        return this == VIDEO_CONVERSATION ||
                this == CONVERSATION ||
                this == CONVERSATION_LINKAGE;
    }

    public boolean isJsonDownloadSupported() {
        return this == PRONUNCIATION ||
                this == PRONUNCIATION_LINKAGE ||
                this == WORD_STRESS ||
                this == VIDEO_CONVERSATION;
    }

    public boolean isLinkageGame() {
        return this == CONVERSATION_LINKAGE ||
                this == PRONUNCIATION_LINKAGE;
    }

    /**
     * Covers the pronunciation type and all conversation types, but neither stress type.
     */
    public boolean isPronunciationExercise() {
        return this == PRONUNCIATION ||
                this == PRONUNCIATION_LINKAGE ||
                this == CONVERSATION ||
                this == CONVERSATION_LINKAGE ||
                this == VIDEO_CONVERSATION;
    }

    public boolean isStressGame() {
        return this == WORD_STRESS ||
                this == SENTENCE_STRESS;
    }

    /**
     * Returns the lowercase key, so from(toString()) gives back the same constant. name() still
     * gives the constant name, e.g. VIDEO_CONVERSATION, and Gson's default enum handling writes
     * name(), not this string.
     */
    @Override
    public String toString() {
        return getGameType();
    }
}
