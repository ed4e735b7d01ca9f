/*
 * Wraps one LocalLesson as a list entry; the lesson is fixed at construction and read through the
 * getter.
 */
package us.brinonex.elsa.screens.level;

import us.brinonex.elsa.content.holder.LocalLesson;

public class LocalLessonEntry {
    private final LocalLesson localLesson;

    public LocalLessonEntry(LocalLesson localLesson) {
        this.localLesson = localLesson;
    }

    public LocalLesson getLocalLesson() {
        return localLesson;
    }
}
