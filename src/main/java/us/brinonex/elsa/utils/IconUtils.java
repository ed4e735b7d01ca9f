/*
 * Maps a game type string to the drawable shown for it: GameType.from parses the string and a
 * switch picks the icon, with the sound game icon as fallback.
 */
package us.brinonex.elsa.utils;

import androidx.annotation.DrawableRes;

import us.brinonex.elsa.R;
import us.brinonex.elsa.game.GameType;

/**
 * Game type icons for lists of practised exercises.
 */
public class IconUtils {

    public IconUtils() {
    }

    /**
     * Unknown or empty game types get the sound game icon.
     */
    @DrawableRes
    public int getIconByGameType(String gameType) {
        GameType type = GameType.from(gameType);
        // A null from GameType.from gets the same icon as the default branch.
        if (type == null) {
            return R.drawable.sound_game_icon_v2;
        }
        switch (type) {
            case PRONUNCIATION_LINKAGE:
                return R.drawable.linkage_game_icon_v1;
            case WORD_STRESS:
                return R.drawable.stress_game_icon_v2;
            case SENTENCE_STRESS:
                return R.drawable.intonation_game_icon_v2;
            // Both conversation types share one icon, as do the two listening types below.
            case CONVERSATION:
            case CONVERSATION_LINKAGE:
                return R.drawable.convo_game_icon_v2;
            case VIDEO_CONVERSATION:
                return R.drawable.video_convo_ic_v2;
            case LISTEN_AUDIO2TEXT:
            case LISTEN_TEXT2AUDIO:
                return R.drawable.listening_game_icon_v2;
            default:
                return R.drawable.sound_game_icon_v2;
        }
    }
}
