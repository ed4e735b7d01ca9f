/*
 * Holds one user rating of a level or category, with the rating, category and level ID fixed at
 * construction.
 */
package us.brinonex.elsa.user;

/**
 * Model class for levels/category rating from the user.
 */

public class UserFeedback {

    private final int rating;

    private final String levelCategory;

    private final int levelId;

    /**
     * The only mutable field; setComments can replace the text after construction.
     */
    private String comments;

    public UserFeedback(int rating, String levelCategory, int levelId, String comments) {
        this.rating = rating;
        this.levelCategory = levelCategory;
        this.levelId = levelId;
        this.comments = comments;
    }

    public String getComments() {
        return comments;
    }

    public String getLevelCategory() {
        return levelCategory;
    }

    public int getLevelId() {
        return levelId;
    }

    public int getRating() {
        return rating;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
