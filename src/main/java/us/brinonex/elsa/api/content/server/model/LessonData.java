/*
 * The fields have no constructor or setters, so they are set only reflectively, as by a JSON
 * library. Missing keys leave objects null, ints 0 and zoomCall false.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.List;

/**
 * The contents of a downloaded lesson (its lesson.json).
 */
public class LessonData {
    private int id;
    private String lessonId;
    private int order;
    private int parentModule;
    private String title;
    private String difficultyLevel;
    private Video video;
    private boolean zoomCall;
    /**
     * Exercises in the order the data lists them; null when the exercises key is absent.
     */
    private List<Exercise> exercises;

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    public List<Exercise> getExercises() {
        return exercises;
    }

    public int getId() {
        return id;
    }

    public String getLessonId() {
        return lessonId;
    }

    public int getOrder() {
        return order;
    }

    public int getParentModule() {
        return parentModule;
    }

    public String getTitle() {
        return title;
    }

    public Video getVideo() {
        return video;
    }

    public boolean isZoomCall() {
        return zoomCall;
    }
}
