/*
 * On click, calls InviteFriendHelper.onClaimClicked with the enabled flag and dialog fixed at
 * construction plus the clicked view, so the helper alone decides what a disabled claim does.
 */
package us.brinonex.elsa.screens.helper;

import android.app.Dialog;
import android.view.View;

public final class InviteFriendOptionClickListener implements View.OnClickListener {
	private final boolean enabled;
	private final Dialog dialog;
	private final InviteFriendHelper inviteFriendHelper;

	public InviteFriendOptionClickListener(InviteFriendHelper inviteFriendHelper, boolean enabled,
	                                       Dialog dialog) {
		this.inviteFriendHelper = inviteFriendHelper;
		this.enabled = enabled;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		inviteFriendHelper.onClaimClicked(enabled, dialog, view);
	}
}
