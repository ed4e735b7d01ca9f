/*
 * Finished-lesson data for conversation games: everything FinishedGameData holds, plus a list of
 * per-turn conversation entries written under its own JSON key.
 */
package us.brinonex.elsa.game;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConvoFinishedGameData extends FinishedGameData {
    @SerializedName("convo_game_result_entries")
    private final List<ConvoGameResultEntry> convoGameResultEntries;

    /**
     * Passes every lesson-level value to the base constructor in the same order. The generic
     * resultEntries and the convoGameResultEntries are two separate lists, and neither is built
     * from the other.
     */
    public ConvoFinishedGameData(String moduleId, String lessonId, GameType gameType, List<GameResultEntry> resultEntries,
                                 List<ConvoGameResultEntry> convoGameResultEntries, int currentScore, float nativeScorePercentage,
                                 float overallNativeScorePercentage, String lessonDifficultyLevel, int orderId, int stars,
                                 Float epsLesson, Float nsLesson, Float onsLesson, Float wssLesson, Float sisLesson,
                                 Float lisLesson, Float flsLesson) {

        super(moduleId, lessonId, gameType, resultEntries, currentScore, nativeScorePercentage,
                overallNativeScorePercentage, lessonDifficultyLevel, orderId, stars, epsLesson, nsLesson,
                onsLesson, wssLesson, sisLesson, lisLesson, flsLesson);
        // Stored by reference with no null check.
        this.convoGameResultEntries = convoGameResultEntries;
    }

    public List<ConvoGameResultEntry> getConvoGameResultEntries() {
        return convoGameResultEntries;
    }
}
