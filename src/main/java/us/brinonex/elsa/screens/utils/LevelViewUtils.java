/*
 * Maps a game type to a lesson icon drawable id, and maps a numeric star rating either to a star
 * image id or to the state of three star views. Every lookup is a plain switch with a fallback, so
 * a null game type, an unlisted enum value or an out-of-range rating still yields a drawable
 * instead of failing.
 */
package us.brinonex.elsa.screens.utils;

import android.view.View;
import android.widget.ImageView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.game.GameType;

public class LevelViewUtils {

    /**
     * A null type and every enum value without its own case, such as PRONUNCIATION_LINKAGE or
     * CONVERSATION_LINKAGE, fall back to the word-sound icon. IELTS reuses the conversation icon.
     */
    public static int getLessonIcon(GameType gameType) {
        if (gameType == null) {
            return R.drawable.lesson_word_sound;
        }
        switch (gameType) {
            case PRONUNCIATION:
                return R.drawable.lesson_word_sound;
            case WORD_STRESS:
                return R.drawable.lesson_intro_word_stress_icon;
            case SENTENCE_STRESS:
              return R.drawable.lesson_sentence_stress;
            case CONVERSATION:
            case VIDEO_CONVERSATION:
                return R.drawable.lesson_conversation;
            case LISTEN_AUDIO2TEXT:
            case LISTEN_TEXT2AUDIO:
                return R.drawable.lesson_listening;
            case IELTS:
                return R.drawable.lesson_conversation;
            default:
                return R.drawable.lesson_word_sound;
        }
    }

    /**
     * Assumes the active variant by passing isActive as true.
     */
    public static int getLessonIconV2(GameType gameType) {
        return getLessonIconV2(gameType, true);
    }

    /**
     * Null and unlisted types return the active sound icon whatever isActive is, so they are never
     * shown greyed out.
     */
    public static int getLessonIconV2(GameType gameType, boolean isActive) {
        if (gameType == null) {
            return R.drawable.sound_game_icon_v2;
        }
        switch (gameType) {
            case PRONUNCIATION:
                return isActive ? R.drawable.sound_game_icon_v2 : R.drawable.sound_game_inactive_icon_v2;
            case WORD_STRESS:
                return isActive ? R.drawable.stress_game_icon_v2 : R.drawable.stress_game_inactive_icon_v2;
            case SENTENCE_STRESS:
                return isActive ? R.drawable.intonation_game_icon_v2 : R.drawable.intonation_game_inactive_icon_v2;
            case CONVERSATION:
            case VIDEO_CONVERSATION:
            case IELTS:
            case CONVERSATION_LINKAGE:
                return isActive ? R.drawable.convo_game_icon_v2 : R.drawable.convo_game_inactive_icon_v2;
            case LISTEN_AUDIO2TEXT:
            case LISTEN_TEXT2AUDIO:
                return isActive ? R.drawable.listening_game_icon_v2 : R.drawable.listening_game_inactive_icon_v2;
            case PRONUNCIATION_LINKAGE:
                // Uses the v1 pair of drawables, unlike the other cases here, which all use v2.
                return isActive ? R.drawable.linkage_game_icon_v1 : R.drawable.linkage_game_inactive_icon_v1;
            default:
                return R.drawable.sound_game_icon_v2;
        }
    }

    /**
     * Ratings 0 and 1 both give one star. A rating of 3, or any value above 3 or below 0, gives
     * three stars; for example, -1 reaches default and returns three_stars_v2.
     */
    public static int getStarRatingImageId(int rating) {
        switch (rating) {
            case 0:
            case 1:
                return R.drawable.one_star_v2;
            case 2:
                return R.drawable.two_stars_v2;
            default:
                return R.drawable.three_stars_v2;
        }
    }

    /**
     * iv1 is always visible. Hidden stars use INVISIBLE, so they keep their layout space. The
     * mapping is the same as in getStarRatingImageId, so a rating of 5 shows all three stars.
     */
    public static void setRating(int rating, ImageView iv1, ImageView iv2, ImageView iv3) {
        switch (rating) {
            case 0:
            case 1:
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.INVISIBLE);
                iv3.setVisibility(View.INVISIBLE);
                break;

            case 2:
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.VISIBLE);
                iv3.setVisibility(View.INVISIBLE);
                break;
            default:
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.VISIBLE);
                iv3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only sets images on the views that should be filled, and never touches the other views or
     * any visibility. Stars from an earlier, higher rating therefore keep their drawable: a rating
     * of 1 on views that showed three stars leaves iv2 and iv3 as they were.
     */
    public static void setPLRating(int rating, ImageView iv1, ImageView iv2, ImageView iv3) {
        switch (rating) {
            case 0:
            case 1:
                iv1.setImageResource(R.drawable.pl_session_star);
                break;

            case 2:
                iv1.setImageResource(R.drawable.pl_session_star);
                iv2.setImageResource(R.drawable.pl_session_star);
                break;
            default:
                iv1.setImageResource(R.drawable.pl_session_star);
                iv2.setImageResource(R.drawable.pl_session_star);
                iv3.setImageResource(R.drawable.pl_session_star);
                break;
        }
    }
}
