package us.brinonex.elsa.api.content.server.model;

/**
 * A span [startIndex, endIndex] of a sentence that refers to another exercise of the lesson:
 * exercise is that exercise's id and exerciseId its position in the lesson.
 */
public class Link {
    private final int startIndex;
    private final int endIndex;
    private final int exercise;
    private final int exerciseId;

    public Link(int startIndex, int endIndex, int exercise, int exerciseId) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.exercise = exercise;
        this.exerciseId = exerciseId;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getExercise() {
        return exercise;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
