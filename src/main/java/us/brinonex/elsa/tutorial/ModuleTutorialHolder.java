/*
 * Pairs a module id and a level id with the hint states for that level. The list is kept by
 * reference, so holders changed through getTutorialHolderList are saved when the tracker writes
 * the whole list.
 */
package us.brinonex.elsa.tutorial;

import java.util.List;

public class ModuleTutorialHolder {
    private final String moduleId;
    private final String levelId;
    private final List<TutorialHolder> tutorialHolders;

    public ModuleTutorialHolder(String moduleId, String levelId, List<TutorialHolder> tutorialHolder) {
        this.moduleId = moduleId;
        this.tutorialHolders = tutorialHolder;
        this.levelId = levelId;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public List<TutorialHolder> getTutorialHolderList() {
        return tutorialHolders;
    }
}
