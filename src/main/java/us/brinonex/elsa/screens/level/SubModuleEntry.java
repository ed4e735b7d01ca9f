/*
 * Pairs a Submodule with its fully-unlocked flag and its lesson entries; all three are set once in
 * the constructor.
 */
package us.brinonex.elsa.screens.level;

import java.util.List;

import us.brinonex.elsa.api.content.server.model.Submodule;

public class SubModuleEntry {
    private final Submodule subModule;
    private final boolean fullyUnlocked;
    /**
     * The list is stored as it was passed in, and the getter returns that same reference, so any
     * change made through either side is shared.
     */
    private final List<LocalLessonEntry> localLessonEntries;

    public SubModuleEntry(Submodule subModule, boolean fullyUnlocked, List<LocalLessonEntry> localLessonEntries) {
        this.subModule = subModule;
        this.fullyUnlocked = fullyUnlocked;
        this.localLessonEntries = localLessonEntries;
    }

    public Submodule getSubModule() {
        return subModule;
    }

    public boolean isFullyUnlocked() {
        return fullyUnlocked;
    }

    public List<LocalLessonEntry> getLocalLessonEntries() {
        return localLessonEntries;
    }
}
