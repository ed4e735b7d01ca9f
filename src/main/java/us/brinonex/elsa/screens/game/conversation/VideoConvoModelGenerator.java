/*
 * generateChatModel walks the exercises in order and emits up to two rows for each one. It adds an
 * ELSA_PART row when the conversation content has a sentence, and a USER_PART row when there is
 * speaking content. Only the user row gets a result, which findResult finds by matching sentences
 * against the results list. Both lists come from the caller and are only read here.
 */
package us.brinonex.elsa.screens.game.conversation;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.content.server.model.ConversationContent;
import us.brinonex.elsa.api.content.server.model.Exercise;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.game.ConvoGameResultEntry;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Turns a video conversation's exercises into the chat shown on its summary: for each exercise,
 * ELSA's line (the conversation content) followed by the user's answer (the speaking content)
 * with the result recorded for it.
 */
public class VideoConvoModelGenerator {

    /**
     * May be null; generateChatModel then returns an empty list.
     */
    private final List<Exercise> exercises;
    /**
     * May be null, in which case every user row has no result.
     */
    private final List<ConvoGameResultEntry> results;

    public VideoConvoModelGenerator(List<Exercise> exercises, List<ConvoGameResultEntry> results) {
        this.exercises = exercises;
        this.results = results;
    }

    public List<VideoConvoChatModel> generateChatModel() {
        List<VideoConvoChatModel> chatModels = new ArrayList<>();
        if (exercises == null) {
            return chatModels;
        }

        // The loop index is stored, not a position among kept rows, so a skipped null exercise
        // leaves a gap: exercises [a, null, b] give rows with indexes 0 and 2.
        for (int index = 0; index < exercises.size(); index++) {
            Exercise exercise = exercises.get(index);
            if (exercise == null) {
                continue;
            }

            ConversationContent conversationContent = exercise.getConversationContent();
            SpeakingContent speakingContent = exercise.getSpeakingContent();
            if (conversationContent != null && !StringUtils.isNullOrEmpty(conversationContent.getSentence())) {
                // The ELSA row keeps the speaking content too, so either row can reach both sides
                // of its exercise.
                chatModels.add(new VideoConvoChatModel(EUPart.ELSA_PART, index, speakingContent,
                        conversationContent, null));
            }
            // An exercise with speaking content but no question still yields a user row, matched
            // on the answer alone.
            if (speakingContent != null) {
                chatModels.add(new VideoConvoChatModel(EUPart.USER_PART, index, speakingContent,
                        conversationContent, findResult(conversationContent, speakingContent)));
            }
        }
        return chatModels;
    }

    /**
     * Results are kept per question and answer pair, so the answer sentence (and the question,
     * when there is one) identifies an exercise's result.
     */
    private ConvoGameResultEntry findResult(ConversationContent conversationContent, SpeakingContent speakingContent) {
        if (results == null) {
            return null;
        }

        // A null or empty question means only the answer is compared.
        String question = conversationContent != null ? conversationContent.getSentence() : null;
        for (ConvoGameResultEntry entry : results) {
            // The first entry whose answer equals the sentence wins. With question "Hi?" and
            // answer "Hello", an entry with answer "Hello" and question "Bye?" is skipped; with no
            // question it would match.
            if (entry != null && StringUtils.equals(entry.getAnswer(), speakingContent.getSentence()) &&
                    (StringUtils.isNullOrEmpty(question) || StringUtils.equals(entry.getQuestion(), question))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * One summary row. ELSA rows always carry a null resultEntry, and a user row's resultEntry is
     * null when no result matched.
     */
    public static class VideoConvoChatModel {
        private final EUPart part;
        private final int exerciseIndex;
        private final SpeakingContent speakingContent;
        private final ConversationContent conversationContent;
        private final ConvoGameResultEntry resultEntry;

        public VideoConvoChatModel(EUPart part, int exerciseIndex, SpeakingContent speakingContent,
                                   ConversationContent conversationContent, ConvoGameResultEntry resultEntry) {
            this.part = part;
            this.exerciseIndex = exerciseIndex;
            this.speakingContent = speakingContent;
            this.conversationContent = conversationContent;
            this.resultEntry = resultEntry;
        }

        public EUPart getPart() {
            return part;
        }

        public int getExerciseIndex() {
            return exerciseIndex;
        }

        public SpeakingContent getSpeakingContent() {
            return speakingContent;
        }

        public ConversationContent getConversationContent() {
            return conversationContent;
        }

        public ConvoGameResultEntry getResultEntry() {
            return resultEntry;
        }
    }
}
