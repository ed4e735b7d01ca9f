/*
 * Holds the data shown for one explore topic: its id, name, image links, module ids, progress,
 * lesson counts and locked state. All fields are final except the isNew flag, which callers can
 * change after construction through setNew. The shorter constructor delegates to the full one with
 * zero finished and total lesson counts and an unlocked state.
 */
package us.brinonex.elsa.screens.home.model;

import java.util.List;

public class ExploreTopicModel {
    private final String name;
    private final String imageLink;
    private final String bgImageLink;
    private final String topicId;
    private final List<String> moduleIds;
    private final int progress;
    private final int totalLessonsCount;
    private final int finishedLessonsCount;
    private final boolean locked;
    /**
     * The only mutable field; it starts false because neither constructor sets it.
     */
    private boolean isNew;

    /**
     * Used where lesson counts and lock state are not known; it passes 0, 0 and false to the full
     * constructor.
     */
    public ExploreTopicModel(String id, String name, String bgImageLink, int progress, List<String> moduleIds, String imageLink) {
        this(id, name, bgImageLink, progress, moduleIds, imageLink, 0, 0 , false);
    }

    public ExploreTopicModel(String id, String name, String bgImageLink, int progress, List<String> moduleIds, String imageLink, int finishedLessonsCount, int totalLessonsCount, boolean locked) {
        this.name = name;
        this.bgImageLink = bgImageLink;
        this.progress = progress;
        this.moduleIds = moduleIds;
        this.topicId = id;
        this.imageLink = imageLink;
        this.totalLessonsCount = totalLessonsCount;
        this.finishedLessonsCount = finishedLessonsCount;
        this.locked = locked;
    }

    public String getBgImageLink() {
        return bgImageLink;
    }

    public int getFinishedLessonsCount() {
        return finishedLessonsCount;
    }

    public String getImageLink() {
        return imageLink;
    }

    public List<String> getModuleIds() {
        // Returns the list passed to the constructor, not a copy.
        return moduleIds;
    }

    public String getName() {
        return name;
    }

    public int getProgress() {
        return progress;
    }

    public String getTopicId() {
        return topicId;
    }

    public int getTotalLessonsCount() {
        return totalLessonsCount;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }
}
