/*
 * Relays a view click, together with the dialog captured at construction, to
 * InviteFriendHelper.onReferralPopupCancel, so the helper receives both the popup and the clicked
 * view.
 */
package us.brinonex.elsa.screens.helper;

import android.app.Dialog;
import android.view.View;

public final class InviteDialogClickListener implements View.OnClickListener {
	private final Dialog dialog;
	private final InviteFriendHelper inviteFriendHelper;

	public InviteDialogClickListener(InviteFriendHelper inviteFriendHelper, Dialog dialog) {
		this.inviteFriendHelper = inviteFriendHelper;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		inviteFriendHelper.onReferralPopupCancel(dialog, view);
	}
}
