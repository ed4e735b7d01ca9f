/*
 * Click listener that captures an event name, screen name, source and popup model when it is built
 * and, on each click, hands them with the clicked view to the owning PopupConfirmUnlockPro's
 * onConfirmUnlockProClick.
 */
package us.brinonex.elsa.screens.dialogs;

import android.view.View;

import us.brinonex.elsa.firebase.model.Key1V3PopupModel;

public final class ConfirmUnlockProClickListener implements View.OnClickListener {
    private final PopupConfirmUnlockPro owner;
    private final String eventName;
    private final String screenName;
    private final String source;
    private final Key1V3PopupModel popupModel;

    public ConfirmUnlockProClickListener(PopupConfirmUnlockPro owner, String eventName, String screenName, String source, Key1V3PopupModel popupModel) {
        this.owner = owner;
        this.eventName = eventName;
        this.screenName = screenName;
        this.source = source;
        this.popupModel = popupModel;
    }

    @Override
    public final void onClick(View view) {
        // All handling lives in the owner; this class only carries the values fixed at
        // construction.
        this.owner.onConfirmUnlockProClick(this.eventName, this.screenName, this.source, this.popupModel, view);
    }
}
