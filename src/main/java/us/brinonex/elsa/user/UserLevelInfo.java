package us.brinonex.elsa.user;

import java.util.List;

import us.brinonex.elsa.firebase.model.UserAnswer;

/**
 * This is the model for level information of the user: a question key and the user's answers to it.
 */

public class UserLevelInfo {

    private String questionKey;
    /**
     * The answer list is stored and returned as given, so changes made by the caller show through
     * here.
     */
    private List<UserAnswer> userAnswers;

    public UserLevelInfo(String questionKey, List<UserAnswer> userAnswers) {
        this.questionKey = questionKey;
        this.userAnswers = userAnswers;
    }

    public String getQuestionKey() {
        return questionKey;
    }

    public List<UserAnswer> getUserAnswers() {
        return userAnswers;
    }

    public void setQuestionKey(String questionKey) {
        this.questionKey = questionKey;
    }

    public void setUserAnswers(List<UserAnswer> userAnswers) {
        this.userAnswers = userAnswers;
    }
}
