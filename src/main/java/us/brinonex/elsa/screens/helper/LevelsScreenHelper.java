/*
 * Wraps an optional InviteFriendHelper for the levels screen. A null helper means paywall
 * disabled, null paywall content and no claim button. It also counts played lessons in a list and
 * finds a sub-module's index by id.
 */
package us.brinonex.elsa.screens.helper;

import java.util.List;

import us.brinonex.elsa.firebase.model.InviteFriendPaywallContent;
import us.brinonex.elsa.screens.level.LocalLessonEntry;
import us.brinonex.elsa.screens.level.SubModuleEntry;
import us.brinonex.elsa.utils.StringUtils;

public class LevelsScreenHelper {
    private final InviteFriendHelper inviteFriendHelper;

    public LevelsScreenHelper(InviteFriendHelper inviteFriendHelper) {
        this.inviteFriendHelper = inviteFriendHelper;
    }

    public InviteFriendHelper getInviteFriendHelper() {
        return inviteFriendHelper;
    }

    public boolean isPaywallEnabled() {
        return inviteFriendHelper != null && inviteFriendHelper.isPaywallEnabled();
    }

    public InviteFriendPaywallContent getPaywallContent() {
        return inviteFriendHelper != null ? inviteFriendHelper.getFriendPaywallContent() : null;
    }

    /**
     * The claim button replaces a locked sub-module's list while referral credits are left.
     */
    public boolean showClaimButton(boolean isFullyUnlocked) {
        // When isFullyUnlocked is true, the invite helper is not consulted at all.
        return !isFullyUnlocked && inviteFriendHelper != null && inviteFriendHelper.canShowClaimButton();
    }

    /**
     * Null lists, null entries and entries without a local lesson are skipped, so the count runs
     * from 0 to the list size.
     */
    public int getLessonsFinishedCount(List<LocalLessonEntry> lessons) {
        int count = 0;
        if (lessons != null) {
            for (LocalLessonEntry entry : lessons) {
                if (entry != null && entry.getLocalLesson() != null && entry.getLocalLesson().isPlayed()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the index of the first match. For example, ids [a, b, b] searched for "b" give 1. A
     * null list, empty id or no match gives -1.
     */
    public int getSubmodulePositionFromId(List<SubModuleEntry> entries, String submoduleId) {
        if (entries == null || StringUtils.isNullOrEmpty(submoduleId)) {
            return -1;
        }
        for (int i = 0; i < entries.size(); i++) {
            SubModuleEntry entry = entries.get(i);
            if (entry != null && entry.getSubModule() != null && submoduleId.equals(entry.getSubModule().getSubmoduleId())) {
                return i;
            }
        }
        return -1;
    }
}
