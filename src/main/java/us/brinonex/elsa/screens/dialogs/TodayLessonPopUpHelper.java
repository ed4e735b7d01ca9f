package us.brinonex.elsa.screens.dialogs;

import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;

/**
 * Whether the today's lesson popup may show on the practice screen; sign-up and sign-in turn it on.
 */
public class TodayLessonPopUpHelper {
    private final Preference preference;

    public TodayLessonPopUpHelper() {
        this.preference = GlobalContext.get(GlobalContext.PREFS);
    }

    public boolean isEnablePopup() {
        return preference != null && preference.isEnableTodayLessonPopup();
    }

    public void setEnablePopup(boolean enable) {
        if (preference != null) {
            preference.setEnableTodayLessonPopup(enable);
        }
    }
}
