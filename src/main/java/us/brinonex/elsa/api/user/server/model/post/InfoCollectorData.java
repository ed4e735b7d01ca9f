/*
 * Holds one answer: an id, an answer type and the user's chosen options, all fixed at
 * construction.
 */
package us.brinonex.elsa.api.user.server.model.post;

import java.util.List;

public class InfoCollectorData {
    private final String id;
    private final String answerType;
    private final List<String> userChoices;

    public InfoCollectorData(String id, String answerType, List<String> userChoices) {
        this.id = id;
        this.answerType = answerType;
        // Stores the caller's list itself, so later changes to that list show through
        // getUserChoices.
        this.userChoices = userChoices;
    }

    public String getAnswerType() {
        return answerType;
    }

    public String getId() {
        return id;
    }

    public List<String> getUserChoices() {
        return userChoices;
    }
}
